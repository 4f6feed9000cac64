// Stand-in for Gluon Glisten's MobileApplication: only what this project calls, plus view registration for the start.
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * One window: the app bar on top, the shown view below it, and a glass layer
 * over both holding the drawer and the layers.
 */
public abstract class MobileApplication extends Application {

    private static MobileApplication instance;

    private final Map<String, Supplier<View>> viewFactories = new LinkedHashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Supplier<SidePopupView>> layerFactories = new HashMap<>();
    private final Map<String, SidePopupView> layers = new HashMap<>();
    private final AppBar appBar = new AppBar();
    private final NavigationDrawer drawer = new NavigationDrawer();
    private final BorderPane content = new BorderPane();
    private final StackPane glassPane = new StackPane(drawer);
    private View view;

    protected MobileApplication() {
        instance = this;
    }

    /** @return the running application */
    public static MobileApplication getInstance() {
        return instance;
    }

    /** Registers a view, created on its first switch; the first registered is shown at start. */
    protected final void addViewFactory(String name, Supplier<View> factory) {
        viewFactories.put(name, factory);
    }

    @Override
    public void start(Stage stage) {
        content.setTop(appBar);
        glassPane.setPickOnBounds(false);
        stage.setScene(new Scene(new StackPane(content, glassPane), 1000, 700));
        viewFactories.keySet().stream().findFirst().ifPresent(this::switchView);
        stage.show();
        postInit(stage.getScene());
    }

    /** Called once the window shows. */
    public void postInit(Scene scene) {
    }

    /** @return the view shown, empty when no view has that name or it is already shown */
    public final Optional<View> switchView(String name) {
        final Optional<View> next = retrieveView(name);
        if (next.isEmpty() || next.get() == view) {
            return Optional.empty();
        }
        appBar.getActionItems().clear();
        if (view != null) {
            view.showingProperty().set(false);
        }
        view = next.get();
        content.setCenter(view);
        view.showingProperty().set(true);
        return next;
    }

    public final View getView() {
        return view;
    }

    public final Optional<View> retrieveView(String name) {
        final Supplier<View> factory = viewFactories.get(name);
        return factory == null ? Optional.empty() : Optional.of(views.computeIfAbsent(name, n -> factory.get()));
    }

    public final NavigationDrawer getDrawer() {
        return drawer;
    }

    public final AppBar getAppBar() {
        return appBar;
    }

    /** The layer over the window that holds the drawer, the layers and the toasts. */
    public final StackPane getGlassPane() {
        return glassPane;
    }

    public final void addLayerFactory(String name, Supplier<SidePopupView> factory) {
        layerFactories.put(name, factory);
    }

    public final void showLayer(String name) {
        final Supplier<SidePopupView> factory = layerFactories.get(name);
        if (factory != null) {
            layers.computeIfAbsent(name, n -> {
                final SidePopupView layer = factory.get();
                glassPane.getChildren().add(layer);
                return layer;
            }).show();
        }
    }

    public final void hideLayer(String name) {
        Optional.ofNullable(layers.get(name)).ifPresent(SidePopupView::hide);
    }
}

// Stand-in for Gluon Glisten's Dialog: only what this project calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * A modal window over the main one (its scene root has style class "dialog"):
 * title on top, content in the centre, buttons at the bottom.
 * showAndWait blocks until hide() and answers the result set until then.
 */
public class Dialog<T> {

    private final boolean fullscreen;
    private final BorderPane root = new BorderPane();
    private final HBox buttons = new HBox(8);
    private EventHandler<WindowEvent> onShown;
    private Stage stage;
    private T result;

    public Dialog() {
        this(false);
    }

    /** @param fullscreen whether the dialog covers the whole main window */
    public Dialog(boolean fullscreen) {
        this.fullscreen = fullscreen;
        root.getStyleClass().add("dialog");
        root.setPadding(new Insets(12));
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(12, 0, 0, 0));
        root.setBottom(buttons);
    }

    public final void setTitle(Node title) {
        root.setTop(title);
    }

    public final Node getTitle() {
        return root.getTop();
    }

    public final void setContent(Node content) {
        root.setCenter(content);
    }

    public final ObservableList<Node> getButtons() {
        return buttons.getChildren();
    }

    public final void setResult(T result) {
        this.result = result;
    }

    public final void setOnShown(EventHandler<WindowEvent> handler) {
        onShown = handler;
    }

    public final void hide() {
        if (stage != null) {
            stage.hide();
        }
    }

    /** Shows the dialog and waits until it is hidden. */
    public final Optional<T> showAndWait() {
        // Each showAndWait here opens a separate modal Stage. Glisten's Dialog is instead shown as
        // a layer over the view, inside the main window.
        stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        final MobileApplication app = MobileApplication.getInstance();
        final Scene main = app == null ? null : app.getGlassPane().getScene();
        if (main != null && main.getWindow() != null) {
            stage.initOwner(main.getWindow());
            if (fullscreen) {
                root.setPrefSize(main.getWidth(), main.getHeight());
            }
        }
        stage.setScene(new Scene(root));
        stage.setOnShown(onShown);
        stage.showAndWait();
        return Optional.ofNullable(result);
    }
}

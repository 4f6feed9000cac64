// Stand-in for Gluon Glisten's NavigationDrawer: only what this project calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.layout.layer.SidePopupView;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The drawer: a panel over the window's left side (style class "navigation-drawer"),
 * shown by open(); a click on an item or outside the panel closes it.
 */
public class NavigationDrawer extends SidePopupView {

    private final BorderPane panel;
    private final VBox items = new VBox(4);

    public NavigationDrawer() {
        this(new BorderPane());
    }

    private NavigationDrawer(BorderPane panel) {
        super(panel, Side.LEFT, true);
        this.panel = panel;
        getStyleClass().add("navigation-drawer");
        panel.setCenter(items);
        panel.setPrefWidth(260);
        panel.setStyle("-fx-background-color: white; -fx-padding: 8");
        items.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> hide());
    }

    public final void setHeader(Header header) {
        panel.setTop(header);
    }

    public final ObservableList<Node> getItems() {
        return items.getChildren();
    }

    public final void open() {
        show();
    }

    /** Title and subtitle beside a graphic (style class "drawer-header"). */
    public static class Header extends HBox {
        public Header(String title, String subtitle, Node graphic) {
            super(8, graphic, new VBox(new Label(title), new Label(subtitle)));
            getStyleClass().add("drawer-header");
        }
    }

    /** An entry of the drawer (style class "drawer-item"); selected once clicked. */
    public static class Item extends Label {
        private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");

        public Item(String text, Node graphic) {
            super(text, graphic);
            getStyleClass().add("drawer-item");
            setMaxWidth(Double.MAX_VALUE);
            addEventFilter(MouseEvent.MOUSE_CLICKED, e -> selected.set(true));
        }

        public final BooleanProperty selectedProperty() {
            return selected;
        }
    }
}

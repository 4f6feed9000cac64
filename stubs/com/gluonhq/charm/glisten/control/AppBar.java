// Stand-in for Gluon Glisten's AppBar: only what this project calls.
package com.gluonhq.charm.glisten.control;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/** The bar on top of the window (style class "app-bar"): nav icon, title, then the shown view's action items. */
public class AppBar extends BorderPane {

    private final Label title = new Label();
    private final HBox actionItems = new HBox(4);

    public AppBar() {
        getStyleClass().add("app-bar");
        setStyle("-fx-background-color: #6A5ACD; -fx-padding: 4");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 14pt; -fx-padding: 0 8");
        setAlignment(title, Pos.CENTER_LEFT);
        setCenter(title);
        setRight(actionItems);
    }

    public final void setNavIcon(Node icon) {
        setLeft(icon);
    }

    public final void setTitleText(String text) {
        title.setText(text);
    }

    /** @return the shown view's action items; cleared when the view changes */
    public final ObservableList<Node> getActionItems() {
        return actionItems.getChildren();
    }
}

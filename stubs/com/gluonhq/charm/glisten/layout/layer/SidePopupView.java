// Stand-in for Gluon Glisten's SidePopupView: only what this project calls.
package com.gluonhq.charm.glisten.layout.layer;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * A panel at one side of the window, over the view (style class "side-popup");
 * MobileApplication.showLayer/hideLayer show and hide it. When modal, it covers
 * the window and a click outside the panel hides it.
 */
public class SidePopupView extends BorderPane {

    private EventHandler<Event> onShowing;

    public SidePopupView(Node content, Side side, boolean modal) {
        getStyleClass().add("side-popup");
        switch (side) {
            case TOP: setTop(content); break;
            case BOTTOM: setBottom(content); break;
            case LEFT: setLeft(content); break;
            default: setRight(content);
        }
        setVisible(false);
        setPickOnBounds(modal);
        if (modal) {
            setStyle("-fx-background-color: rgba(0, 0, 0, 0.3)");
            addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                if (e.getTarget() == this) {
                    hide();
                }
            });
        }
    }

    /** @param handler runs each time before the panel shows */
    public final void setOnShowing(EventHandler<Event> handler) {
        onShowing = handler;
    }

    public void show() {
        if (onShowing != null) {
            onShowing.handle(new Event(this, this, Event.ANY));
        }
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}

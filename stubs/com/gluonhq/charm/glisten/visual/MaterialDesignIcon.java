// Stand-in for Gluon Glisten's MaterialDesignIcon: the icons this project uses, drawn as a text symbol (no icon font).
package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public enum MaterialDesignIcon {
    ADD("+"), ASPECT_RATIO("\u2194"), BORDER_BOTTOM("\u2581"), COLLECTIONS("\u25A6"),
    CONTENT_COPY("\u2750"), CONTENT_PASTE("\u25A4"), DONE("\u2713"), EXIT_TO_APP("\u21E5"),
    FOLDER_OPEN("\u25B1"), HOME("\u2302"), IMPORT_EXPORT("\u21C5"),
    KEYBOARD_ARROW_DOWN("\u2193"), KEYBOARD_ARROW_LEFT("\u2190"), KEYBOARD_ARROW_RIGHT("\u2192"), KEYBOARD_ARROW_UP("\u2191"),
    MENU("\u2630"), REDO("\u21B7"), SAVE("\u25A3"), SUBDIRECTORY_ARROW_LEFT("\u21B5"), UNDO("\u21B6"),
    VERIFIED_USER("\u2714"), VIDEO_LIBRARY("\u25B6"), VISIBILITY("\u25C9");

    private final String symbol;

    MaterialDesignIcon(String symbol) {
        this.symbol = symbol;
    }

    public Node graphic() {
        final Label label = new Label(symbol);
        label.getStyleClass().add("icon");
        return label;
    }

    /** @return a button showing the icon, with style class "icon-" + the name in lower case with dashes, e.g. "icon-video-library" */
    public Button button() {
        final Button button = new Button(null, graphic());
        button.getStyleClass().add("icon-" + name().toLowerCase().replace('_', '-'));
        return button;
    }

    public Button button(EventHandler<ActionEvent> handler) {
        final Button button = button();
        button.setOnAction(handler);
        return button;
    }
}

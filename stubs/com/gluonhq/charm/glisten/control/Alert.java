// Stand-in for Gluon Glisten's Alert: only what this project calls.
package com.gluonhq.charm.glisten.control;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

/** A dialog with a message and OK (and Cancel for a confirmation); its result is the button chosen. */
public class Alert extends Dialog<ButtonType> {

    public Alert(AlertType type, String text) {
        final Label message = new Label(text);
        message.setWrapText(true);
        setContent(message);
        addButton(ButtonType.OK);
        if (type == AlertType.CONFIRMATION) {
            addButton(ButtonType.CANCEL);
        }
    }

    private void addButton(ButtonType type) {
        final Button button = new Button(type.getText());
        button.setOnAction(e -> {
            setResult(type);
            hide();
        });
        getButtons().add(button);
    }
}

// Stand-in for Gluon Glisten's Toast: only what this project calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * A short message shown for a few seconds (a Label with style class "toast") at the bottom of the window in front:
 * the dialog shown last, else the main window.
 */
public class Toast {

    private final String text;

    public Toast(String text) {
        this.text = text;
    }

    public final void show() {
        // at the next pulse, when a dialog that closes after its action is gone
        Platform.runLater(this::showInFront);
    }

    private void showInFront() {
        final MobileApplication app = MobileApplication.getInstance();
        if (app == null) {
            return;
        }
        // the windows are listed in the order shown: the last Stage is in front
        Window front = app.getGlassPane().getScene().getWindow();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage) {
                front = window;
            }
        }
        // above the toasts still shown
        final long shown = Window.getWindows().stream().filter(w -> w.getScene().getRoot().lookup(".toast") != null).count();
        final Label label = new Label(text);
        label.getStyleClass().add("toast");
        label.setStyle("-fx-background-color: rgba(0, 0, 0, 0.75); -fx-text-fill: white; -fx-padding: 8 16; -fx-background-radius: 16");
        label.setMouseTransparent(true);
        final Popup popup = new Popup();
        popup.getContent().add(label);
        popup.show(front);
        popup.setX(front.getX() + (front.getWidth() - popup.getWidth()) / 2);
        popup.setY(front.getY() + front.getHeight() - popup.getHeight() - 40 - 40 * shown);
        final PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> popup.hide());
        pause.play();
    }
}

// Stand-in for Gluon Glisten's Toast: only what this project calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/** A short message shown at the bottom of the window for a few seconds (a Label with style class "toast"). */
public class Toast {

    private final String text;

    public Toast(String text) {
        this.text = text;
    }

    public final void show() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::show);
            return;
        }
        final MobileApplication app = MobileApplication.getInstance();
        if (app == null) {
            return;
        }
        final StackPane glass = app.getGlassPane();
        final Label label = new Label(text);
        label.getStyleClass().add("toast");
        label.setStyle("-fx-background-color: rgba(0, 0, 0, 0.75); -fx-text-fill: white; -fx-padding: 8 16; -fx-background-radius: 16");
        label.setMouseTransparent(true);
        StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
        // above the toasts still shown
        StackPane.setMargin(label, new Insets(0, 0, 40 + 40 * glass.lookupAll(".toast").size(), 0));
        glass.getChildren().add(label);
        final PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> glass.getChildren().remove(label));
        pause.play();
    }
}

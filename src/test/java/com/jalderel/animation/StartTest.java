/*
 * Checks what the program shows once started: the head title as the window title, the create view,
 * one slide thumbnail, the visible drawing tool buttons, the drawer opened from the menu icon, and
 * the slide settings popup opened from the video-library icon.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalderel.animation.views.PrimaryPresenter;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

class StartTest extends AppHarness {

    @Test
    void startShowsTheCreateViewDrawerAndSlideSettings() {
        assertEquals(text("drawer.head.title"), fx(stage::getTitle));
        // The shown view must be the very instance registered as "create", compared by identity.
        assertTrue(fx(() -> app().getView() == app().retrieveView("create").get()));
        assertEquals(1, fx(() -> ((HBox) byId("slideContainer")).getChildren().size()));
        for (String id : new String[] {"textButton", "rectButton", "lineButton", "ovlButton", "pencButton", "deletButton", "picButton"}) {
            assertTrue(fx(() -> byId(id).isVisible()), id);
        }
        fx(() -> {
            ((Button) stage.getScene().lookup(".icon-menu")).fire();
            return null;
        });
        assertTrue(fx(() -> app().getDrawer().isVisible()));
        fx(() -> {
            app().getDrawer().hide();
            ((Button) stage.getScene().lookup(".icon-video-library")).fire();
            return null;
        });
        // The drawer also carries the side-popup class, so the settings popup is any visible
        // side-popup that is not the drawer.
        assertTrue(fx(() -> app().getGlassPane().lookupAll(".side-popup").stream()
                .anyMatch(n -> n.isVisible() && n != app().getDrawer())));
        // Hides the settings popup by its layer name so the test ends with it closed.
        fx(() -> {
            app().hideLayer("SlideSetting");
            return null;
        });
    }
}

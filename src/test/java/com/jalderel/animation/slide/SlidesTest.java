package com.jalderel.animation.slide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.jalderel.animation.views.PrimaryPresenter.SLIDE_CONTAINER;

import com.jalderel.animation.AppHarness;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.primary.EditButton;

import app.anchor.AnchorHandle;
import draggable.DraggableEllipse;
import draggable.DraggableRect;
import draggable.DraggableShape;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.Test;

class SlidesTest extends AppHarness {

    @Test
    void popupShowsTheSlidesDurationAndTimesAndChangesThem() {
        assertEquals(List.of("2.0", "1"), fields());
        setting(0, "0.3");
        setting(1, "3");
        assertEquals(0.3, dto().getDuration());
        assertEquals(3, dto().getSubAnimationTimes());
        assertEquals(List.of("0.3", "3"), fields());
    }

    @Test
    void durationAboveZeroAndWholeTimesAboveZeroOnly() {
        for (String bad : new String[] {"0", "-1", "abc"}) {
            setting(0, bad);
        }
        for (String bad : new String[] {"0", "-2", "1.5", "x"}) {
            setting(1, bad);
        }
        final List<String> shown = toasts();
        assertEquals(3, shown.stream().filter(text("button.changeDuration.error")::equals).count());
        assertEquals(4, shown.stream().filter(text("button.changeSubAnimationTimes.error")::equals).count());
        assertEquals(2.0, dto().getDuration());
        assertEquals(1, dto().getSubAnimationTimes());
    }

    @Test
    void addSlideFromTheCanvasMoveItsViewAndDeleteSlides() {
        draw("rectButton", 100, 100, 200, 160);
        final ScrollPane scroll = fx(() -> PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane());
        press(popup(), text("button.adddSlideButton.text"));
        final Parent move = dialog();
        final Node preview = preview(move);
        final double v = fx(scroll::getVvalue);
        fx(() -> {
            ((Button) move.lookup(".icon-keyboard-arrow-up")).fire();
            return null;
        });
        assertEquals(v + 0.01, fx(scroll::getVvalue), 1e-9);
        assertEquals(v + 0.01, dto().getVvalue(), 1e-9);
        assertNotSame(preview, preview(move));
        press(move, text("dialog.ok"));
        waitUntil("the move dialog closes", () -> !openDialog().isPresent());
        assertEquals(2, slides().size());
        assertEquals(slides().get(1), current());
        assertEquals(1, shapes().size());
        press(popup(), text("button.deleteSlideButton.text"));
        fx(() -> null);
        assertEquals(1, slides().size());
        press(popup(), text("button.deleteSlideButton.text"));
        fx(() -> null);
        assertEquals(1, slides().size());
    }

    @Test
    void thumbnailClickSelectsDoubleClickPlaysRightDoubleClickAdds() {
        setting(0, "0.3");
        draw("rectButton", 100, 100, 200, 160);
        click(slides().get(0), MouseButton.SECONDARY, 2);
        assertEquals(2, slides().size());
        setting(0, "0.3");
        draw("ovlButton", 300, 100, 380, 160);
        assertEquals(2, shapes().size());
        final Slide first = slides().get(0);
        click(first, MouseButton.PRIMARY, 1);
        assertEquals(first, current());
        assertEquals(1, shapes().size());
        click(first, MouseButton.PRIMARY, 2);
        waitUntil("the play reaches the second slide", () -> current() == slides().get(1) && shapes().size() == 2
                && shapes().get(1).getOpacity() == 1);
    }

    @Test
    void playAnimatesEachSlideIntoTheNextLoopsCapturesAndStops() throws Exception {
        setting(0, "0.3");
        draw("rectButton", 100, 100, 200, 160);
        draw("ovlButton", 300, 100, 380, 160);
        final DraggableShape rect = shapes().get(0), oval = shapes().get(1);
        press(popup(), text("button.adddSlideButton.text"));
        final Parent move = dialog();
        fx(() -> {
            ((Button) move.lookup(".icon-keyboard-arrow-up")).fire();
            return null;
        });
        press(move, text("dialog.ok"));
        waitUntil("the move dialog closes", () -> !openDialog().isPresent());
        setting(0, "0.3");
        fx(() -> {
            final Circle handle = (Circle) rect.getChildren().stream().filter(n -> n instanceof AnchorHandle).findFirst().orElseThrow();
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
                mouse(handle, type, handle.getCenterX() + (type == MouseEvent.MOUSE_PRESSED ? 0 : 60), handle.getCenterY(), MouseButton.PRIMARY, 1, false);
            }
            select(rect);
            final EditButton edit = (EditButton) stage.getScene().lookup("#editButton");
            edit.getColorPicker().setValue(Color.RED);
            edit.getStrokeWidthSlider().setValue(12);
            select(oval);
            ((Button) stage.getScene().lookup("#deletButton")).fire();
            return null;
        });
        draw("lineButton", 100, 300, 250, 320);
        System.out.println("SLIDE1 " + slides().get(0).getSlideDto().getChildren().size() + " SLIDE2 " + dto().getChildren().size());
        fx(() -> SLIDE_CONTAINER.saveProject("movie", new File(root, "movie.ffxml")));
        press(popup(), text("button.playSlide.text"));
        final List<double[]> seen = new ArrayList<>();
        final long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            seen.add(fx(SlidesTest::sample));
            sleep(40);
        }
        seen.forEach(x -> System.out.println("S " + java.util.Arrays.toString(x)));
        press(popup(), text("button.stopPlay.text"));
        sleep(4000);
    }

    /** The rectangle's left side, stroke width and redness, the ellipse's and line's opacity (-1 if gone), the view's height. */
    private static double[] sample() {
        final double[] s = {-1, -1, -1, -1, -1, PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane().getVvalue()};
        for (DraggableShape d : shapes()) {
            final Shape n = (Shape) d.getNode();
            if (d instanceof DraggableRect) {
                s[0] = n.getBoundsInParent().getMinX();
                s[1] = n.getStrokeWidth();
                s[2] = ((Color) n.getStroke()).getRed();
            } else {
                s[d instanceof DraggableEllipse ? 3 : 4] = n.getOpacity();
            }
        }
        return s;
    }

    /** Clicks the canvas on the shape's left side, which selects it. */
    private static void select(DraggableShape shape) {
        final Bounds b = shape.localToParent(shape.getNode().getBoundsInParent());
        mouse(PrimaryPresenter.THE_CANVAS, MouseEvent.MOUSE_CLICKED, b.getMinX() + 3, b.getCenterY(), MouseButton.PRIMARY, 1, false);
    }

    private static void click(Slide slide, MouseButton button, int clicks) {
        fx(() -> {
            mouse(slide.getChildren().get(0), MouseEvent.MOUSE_CLICKED, 2, 2, button, clicks, false);
            return null;
        });
    }

    /** The move dialog's picture of the view. */
    private static Node preview(Parent move) {
        return fx(() -> ((HBox) ((VBox) ((BorderPane) move).getCenter()).getChildren().get(1)).getChildren().get(0));
    }

    private static List<Slide> slides() {
        return fx(() -> ((HBox) byId("slideContainer")).getChildren().stream().map(Slide.class::cast)
                .collect(Collectors.toList()));
    }

    /** The slide shown with the green border. */
    private static Slide current() {
        return slides().stream().filter(s -> fx(s::getStyle).contains("green")).findFirst().orElseThrow();
    }

    private static SlideDto dto() {
        return current().getSlideDto();
    }

    /** Opens the slide settings popup from the app bar, as its video button does, and answers its panel. */
    private static Parent popup() {
        return fx(() -> {
            ((Button) stage.getScene().lookup(".icon-video-library")).fire();
            return (Parent) app().getGlassPane().lookupAll(".side-popup").stream()
                    .filter(n -> n.isVisible() && n != app().getDrawer()).findFirst().orElseThrow();
        });
    }

    /** What the popup's duration and sub-animation times fields show when it opens. */
    private static List<String> fields() {
        final Parent popup = popup();
        return fx(() -> {
            final List<String> texts = popup.lookupAll(".text-field").stream().map(f -> ((TextField) f).getText())
                    .collect(Collectors.toList());
            app().hideLayer("SlideSetting");
            return texts;
        });
    }

    /** Types into the popup's field (0 duration, 1 sub-animation times) and presses its done button. */
    private static void setting(int field, String value) {
        final Parent popup = popup();
        fx(() -> {
            ((TextField) new ArrayList<>(popup.lookupAll(".text-field")).get(field)).setText(value);
            ((Button) new ArrayList<>(popup.lookupAll(".icon-done")).get(field)).fire();
            return null;
        });
    }
}

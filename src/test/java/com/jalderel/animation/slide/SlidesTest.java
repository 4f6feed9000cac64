/*
 * Exercises the slide settings popup, the slide thumbnails, playback, and a slide's voice and
 * picture sources through the running program. Helpers open the popup from the app bar each time
 * it is needed. The current slide is found by its green border style, and its SlideDto is read to
 * see what was stored. Playback is watched by sampling shape properties and the scroll value into
 * six numbers while it runs, and by checking the frames it writes to a zip in root. Audio tests
 * write one second of silent WAV and expect it in root as the slide's voice, with the slide's
 * duration taken from its length.
 */
package com.jalderel.animation.slide;

import static com.jalderel.animation.views.PrimaryPresenter.PRIMARY_PRESENTER;
import static com.jalderel.animation.views.PrimaryPresenter.SLIDE_CONTAINER;
import static com.jalderel.animation.views.PrimaryPresenter.THE_CANVAS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.AppHarness;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.primary.EditButton;

import app.anchor.AnchorHandle;
import draggable.DraggableEllipse;
import draggable.DraggableRect;
import draggable.DraggableShape;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.concurrent.Worker;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import util.AudioFiles;

class SlidesTest extends AppHarness {

    /**
     * The popup opens with duration "2.0" and sub-animation times "1". After 0.3 and 3 are set,
     * the DTO holds them and a fresh popup shows them.
     */
    @Test
    void popupShowsTheSlidesDurationAndTimesAndChangesThem() {
        assertEquals(List.of("2.0", "1"), fields());
        setting(0, "0.3");
        setting(1, "3");
        assertEquals(0.3, dto().getDuration());
        assertEquals(3, dto().getSubAnimationTimes());
        assertEquals(List.of("0.3", "3"), fields());
    }

    /**
     * Each bad duration (zero, negative, not a number) and each bad times value (zero, negative, a
     * fraction, not a number) must raise its own error toast once. That makes 3 and 4 toasts, and
     * the DTO keeps 2.0 and 1.
     */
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
        // v is the scroll position before the move dialog. Its up arrow must raise the position by
        // 0.01, and the new slide's DTO must take the same value. The dialog's preview image must
        // be replaced by a new node.
        final double v = fx(() -> PRIMARY_PRESENTER.getScrollPane().getVvalue());
        addSlide(move -> {
            final Node preview = fx(() -> move.lookup(".image-view"));
            fire(move, ".icon-keyboard-arrow-up");
            assertEquals(v + 0.01, fx(() -> PRIMARY_PRESENTER.getScrollPane().getVvalue()), 1e-9);
            assertEquals(v + 0.01, dto().getVvalue(), 1e-9);
            assertNotSame(preview, fx(() -> move.lookup(".image-view")));
        });
        // After OK the new slide is current at index 1, and it shows and records the rectangle.
        assertEquals(slides().get(1), current());
        assertEquals(1, shapes().size());
        assertEquals(1, dto().getChildren().size());
        // The first delete takes the count from two slides to one. The second delete leaves that
        // one slide in place.
        popupPress("button.deleteSlideButton.text");
        assertEquals(1, slides().size());
        popupPress("button.deleteSlideButton.text");
        assertEquals(1, slides().size());
    }

    /**
     * A right double-click on the first thumbnail adds a slide, and a single primary click selects
     * the first slide with its one shape. A primary double-click plays, and the wait ends once the
     * second slide, with the rectangle and oval, is current. Both durations are 0.3 so the play is
     * quick.
     */
    @Test
    void thumbnailClickSelectsDoubleClickPlaysRightDoubleClickAdds() {
        setting(0, "0.3");
        draw("rectButton", 100, 100, 200, 160);
        click(slides().get(0), MouseButton.SECONDARY, 2);
        assertEquals(2, slides().size());
        setting(0, "0.3");
        draw("ovlButton", 300, 100, 380, 160);
        final Slide first = slides().get(0);
        click(first, MouseButton.PRIMARY, 1);
        assertEquals(first, current());
        assertEquals(1, shapes().size());
        click(first, MouseButton.PRIMARY, 2);
        waitUntil("the play reaches the second slide", () -> current() == slides().get(1) && shapes().size() == 2);
    }

    @Test
    void playAnimatesEachSlideIntoTheNextLoopsCapturesTheFirstRunAndStops() throws Exception {
        final EditButton edit = byId("editButton");
        fx(() -> {
            // draw with a blue 5 wide stroke, whatever earlier tests chose
            edit.getStrokeRadio().setSelected(true);
            edit.getColorPicker().setValue(Color.BLUE);
            edit.getStrokeWidthSlider().setValue(5);
            return null;
        });
        setting(0, "0.3");
        draw("rectButton", 100, 100, 200, 160);
        draw("ovlButton", 300, 100, 380, 160);
        final DraggableShape rect = shapes().get(0), oval = shapes().get(1);
        // from samples the first slide: the rectangle's left side, its width-5 blue stroke (red
        // 0), the oval shown, and no line (-1).
        final double[] from = fx(SlidesTest::sample);
        addSlide(move -> fire(move, ".icon-keyboard-arrow-up"));
        setting(0, "0.3");
        fx(() -> {
            // The rectangle's AnchorHandle is a Circle. It is pressed, dragged in two 30-pixel
            // steps and released 60 to the right of where it started.
            final Circle handle = (Circle) rect.getChildren().stream().filter(n -> n instanceof AnchorHandle).findFirst().orElseThrow();
            final double x = handle.getCenterX(), y = handle.getCenterY();
            mouse(handle, MouseEvent.MOUSE_PRESSED, x, y, MouseButton.PRIMARY, 1, false);
            for (int dx = 30; dx <= 60; dx += 30) {
                mouse(handle, MouseEvent.MOUSE_DRAGGED, x + dx, y, MouseButton.PRIMARY, 1, false);
            }
            mouse(handle, MouseEvent.MOUSE_RELEASED, x + 60, y, MouseButton.PRIMARY, 1, false);
            // The rectangle is selected before the red colour and width 12 are set, so they go to
            // it. The oval is selected afterwards so the delete button removes it.
            select(rect);
            edit.getColorPicker().setValue(Color.RED);
            edit.getStrokeWidthSlider().setValue(12);
            select(oval);
            return null;
        });
        fire(stage.getScene().getRoot(), "#deletButton");
        draw("lineButton", 100, 300, 250, 320);
        final double[] to = fx(SlidesTest::sample);
        // The project is saved under the name movie, and the frames checked later are read from
        // root/movie.zip.
        fx(() -> SLIDE_CONTAINER.saveProject("movie", new File(root, "movie.ffxml")));

        popupPress("button.stopPlay.text"); // a Stop with nothing playing leaves the next play alone
        popupPress("button.playSlide.text");
        final List<double[]> seen = new ArrayList<>();
        // Each poll appends one sample. A step counts when the rectangle's exact x equals the last
        // slide's value in one sample and differs in the next, which means the play left the last
        // slide. Two such steps mean two more rounds. For example, x values 130, 190, 190, 130,
        // 190, 130 with 190 as the last slide's value give two.
        waitUntil("two more runs", () -> seen.add(sample()) && IntStream.range(1, seen.size())
                .filter(k -> seen.get(k - 1)[0] == to[0] && seen.get(k)[0] != to[0]).count() >= 2);
        // midway the rectangle moves, widens, reddens, the ellipse fades out, the line in, the view scrolls
        assertTrue(seen.stream().anyMatch(s -> IntStream.of(0, 1, 2, 5).allMatch(k -> between(s[k], from[k], to[k]))
                && between(s[3], 0, 1) && between(s[4], 0, 1)));
        // Stop must leave the play on the last slide exactly, and the sample still equals to 2.5
        // seconds later, so nothing goes on animating.
        popupPress("button.stopPlay.text");
        waitUntil("the play stops on the last slide", () -> Arrays.equals(sample(), to));
        sleep(2500);
        assertArrayEquals(to, fx(SlidesTest::sample));
        // The zip must hold more than three entries, each one a readable image. Its first and last
        // entries must differ byte for byte.
        try (ZipFile zip = new ZipFile(new File(root, "movie.zip"))) {
            final List<? extends ZipEntry> frames = Collections.list(zip.entries());
            assertTrue(frames.size() > 3);
            for (ZipEntry frame : frames) {
                assertNotNull(ImageIO.read(zip.getInputStream(frame)), frame.getName());
            }
            assertFalse(Arrays.equals(zip.getInputStream(frames.get(0)).readAllBytes(),
                    zip.getInputStream(frames.get(frames.size() - 1)).readAllBytes()));
        }
    }

    /**
     * Writes 33 slides of 0.01 seconds by hand and loads them, then plays. The wait ends as soon
     * as an index below the highest one seen so far comes up, that is, once the play has wrapped.
     * After Stop, the current slide must stay the same across 300 ms.
     */
    @Test
    void aLoopPlayOfMoreThanThirtyOneSlidesGoesRoundUntilStopped() throws Exception {
        draw("rectButton", 100, 100, 200, 160);
        final List<SlideDto> list = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            // the rectangle comes and goes, so each slide animates
            final SlideDto slide = new SlideDto();
            slide.setDuration(0.01);
            // Even indexes carry the first slide's children and odd ones carry none, so each step
            // adds or removes the rectangle.
            slide.setChildren(i % 2 == 0 ? dto().getChildren() : List.of());
            list.add(slide);
        }
        final File file = new File(root, "long.ffxml");
        // The project file is built from the slide list alone through the MicroPaintDto
        // constructor.
        new ObjectMapper().writeValue(file, new MicroPaintDto(list));
        fx(() -> {
            SLIDE_CONTAINER.loadProject(file);
            return null;
        });
        popupPress("button.playSlide.text");
        final List<Integer> seen = new ArrayList<>();
        // it goes back to the first slides only from the last
        waitUntil("the play back at the first slides", () -> seen.add(slides().indexOf(current()))
                && seen.get(seen.size() - 1) < Collections.max(seen));
        popupPress("button.stopPlay.text");
        sleep(300);
        final Slide stopped = current();
        sleep(300);
        assertEquals(stopped, current());
    }

    /**
     * A Robot presses and holds the primary button over the popup's record button, at (20, 10) in
     * the button's own coordinates. While it is held, the slide's voice name must become digits
     * followed by .wav, and the literal toast must appear. Releasing the button must close the
     * popup.
     */
    @Test
    void holdingRecordVoiceNamesTheSlidesVoiceAndReportsTheMissingMicrophone() {
        final Parent popup = popup();
        final Robot robot = fx(() -> {
            final Robot r = new Robot();
            // The root is laid out first so that the button's screen position is current before
            // localToScreen.
            stage.getScene().getRoot().layout();
            r.mouseMove(popup.lookupAll(".button").stream().filter(b -> text("button.recordVoiceButton.text")
                    .equals(((Button) b).getText())).findFirst().orElseThrow().localToScreen(20, 10));
            r.mousePress(MouseButton.PRIMARY);
            return r;
        });
        waitUntil("the voice named <millis>.wav", () -> String.valueOf(dto().getVoiceFileName()).matches("\\d+\\.wav"));
        waitForToast("录音失败");
        fx(() -> {
            robot.mouseRelease(MouseButton.PRIMARY);
            return null;
        });
        waitUntil("the popup closes", () -> !popup.isVisible());
    }

    /**
     * A temporary WAV is served at /a/song.wav, together with a page whose audio tag points to an
     * address ending in that path. The sound dialog's web view must finish loading before the
     * fromweb button is pressed. The voice must then be song.wav with the same bytes.
     */
    @Test
    void soundFromAWebPageIsDownloadedIntoTheRootAsTheSlidesVoice() throws Exception {
        final byte[] song = wav(File.createTempFile("song", ".wav"));
        page("/", "text/html", "<html><body><audio src='http://www.yisell.com/a/song.wav'></audio></body></html>".getBytes());
        page("/a/song.wav", "audio/wav", song);
        popupPress("button.soundButton.text");
        final Parent sound = dialog();
        waitUntil("the page loads", () -> page(sound) == Worker.State.SUCCEEDED);
        press(sound, text("dialog.audioselect.fromweb"));
        waitUntil("the dialog closes", () -> !openDialog().isPresent());
        assertVoice("song.wav", song);
    }

    @Test
    void soundFromALocalFileIsCopiedIntoTheRootAsTheSlidesVoice() throws Exception {
        final File local = File.createTempFile("local", ".wav");
        final byte[] song = wav(local);
        // the native file chooser throws headless: run what its action does with the chosen file
        fx(() -> {
            // AudioFiles.fromLocal is given the chosen file and its result goes to loadVoice,
            // which is the chooser's path after a choice. The voice keeps the local file's name.
            SLIDE_CONTAINER.loadVoice(AudioFiles.fromLocal(local));
            return null;
        });
        assertVoice(local.getName(), song);
    }

    @Test
    void pagesGiveTheirFirstAudioAndTheirPicturesAddresses() throws Exception {
        assertEquals("http://a.com/x.mp3", AudioFiles.findAudioSrc("<p><audio controls src=\"http://a.com/x.mp3\"></audio>"));
        assertEquals("song.wav", AudioFiles.findAudioSrc("<audio src=song.wav><audio src='http://a.com/y.wav'>"));
        assertEquals("https://b.org/s.wav?id=1&k=2", AudioFiles.findAudioSrc("play('https://b.org/s.wav?id=1&amp;k=2')"));
        assertNull(AudioFiles.findAudioSrc("<audio src=''></audio><a href='x.mp3'>x.mp3</a>"));
        assertEquals(List.of("http://c.com/1.png", "https://c.com/2.jpg"), AudioFiles.parseImageSources(
                "<img src='http://c.com/1.png'><IMG alt=x SRC=\"https://c.com/2.jpg\"><img src=rel.png><img src='http://c.com/1.png'>"));
        assertEquals(List.of(), AudioFiles.parseImageSources("<p>no pictures</p>"));
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<html><body><img src='a/1.png'/><img src='/2.gif'/><img src='http://d.com/3.jpg'/><img src=''/></body></html>")));
        doc.setDocumentURI("http://c.com/dir/page.html");
        assertEquals(List.of("http://c.com/dir/a/1.png", "http://c.com/2.gif", "http://d.com/3.jpg"), AudioFiles.extractImageSources(doc));
    }

    @Test
    void aLocalPictureIsListedToChooseFrom() throws Exception {
        final File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        // drawPic is private, so it is reached by reflection. It runs through later, and the list
        // dialog it opens is then picked up with dialog().
        final Method drawPic = PrimaryPresenter.class.getDeclaredMethod("drawPic", List.class);
        drawPic.setAccessible(true);
        // the native file chooser throws headless: show the list its result goes to
        later(() -> {
            try {
                drawPic.invoke(PRIMARY_PRESENTER, List.of(picture.toURI().toString()));
            } catch (ReflectiveOperationException e) {
                // A failed reflective call becomes an AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
        final Parent list = dialog();
        assertEquals(List.of(picture.toURI().toString()), fx(() -> new ArrayList<>(((ListView<?>) list.lookup(".list-view")).getItems())));
        press(list, text("dialog.register.cancelbutton"));
    }

    @Test
    void aPageWithoutPicturesSaysSo() {
        // The picture button is fired through later, and its dialog's page must reach FAILED.
        // Pressing fromweb must then show the not-found toast with the dialog still open. The test
        // closes the dialog itself.
        later(() -> ((Button) stage.getScene().lookup("#picButton")).fire());
        final Parent pictures = dialog();
        waitUntil("the page fails", () -> page(pictures) == Worker.State.FAILED);
        press(pictures, text("dialog.imageselect.fromweb"));
        waitForToast(text("dialog.imageselect.notfound"));
        assertTrue(dialogOpen());
        press(pictures, text("dialog.close"));
    }

    /** The sound is in the root folder as the slide's voice, its length the slide's duration. */
    private static void assertVoice(String name, byte[] song) throws Exception {
        // The duration check is an exact comparison with 1.0, which the one-second file from wav
        // gives.
        assertEquals(name, fx(() -> dto().getVoiceFileName()));
        assertArrayEquals(song, Files.readAllBytes(new File(root, name).toPath()));
        waitUntil("its length is the slide's duration", () -> dto().getDuration() == 1.0);
    }

    /** Writes one second of silence as a WAV file and answers its bytes. */
    private static byte[] wav(File file) throws Exception {
        // 8000 zero bytes at 8000 Hz, 8-bit signed mono, make 8000 one-byte frames. That is one
        // second of silence written as WAVE.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000f, 8, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, file);
        return Files.readAllBytes(file.toPath());
    }

    private static boolean between(double v, double a, double b) {
        // Strict at both ends and in either order, so a value resting exactly on from or to does
        // not count as between them.
        return Math.min(a, b) < v && v < Math.max(a, b);
    }

    /** The rectangle's left side, stroke width and redness, the ellipse's and line's opacity (-1 if gone), the view's height. */
    private static double[] sample() {
        // Index 5 is the scroll value. The other slots stay -1 when no shape of that kind is on
        // the current slide. Any shape that is neither a rectangle nor an ellipse writes slot 4,
        // and if two rectangles are shown the later one wins.
        final double[] s = {-1, -1, -1, -1, -1, PRIMARY_PRESENTER.getScrollPane().getVvalue()};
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
        // The node's parent bounds are in the shape's own coordinates, and localToParent moves
        // them to the shape's parent. The click lands 3 pixels inside the left edge at mid-height.
        final Bounds b = shape.localToParent(shape.getNode().getBoundsInParent());
        mouse(THE_CANVAS, MouseEvent.MOUSE_CLICKED, b.getMinX() + 3, b.getCenterY(), MouseButton.PRIMARY, 1, false);
    }

    private static void click(Slide slide, MouseButton button, int clicks) {
        fx(() -> {
            // Mouse events go to the thumbnail's first child at (2, 2).
            mouse(slide.getChildren().get(0), MouseEvent.MOUSE_CLICKED, 2, 2, button, clicks, false);
            return null;
        });
    }

    /** Adds a slide with the popup's button, works the move dialog, then presses its OK. */
    private static void addSlide(Consumer<Parent> work) {
        // The key is used as it stands. The consumer works the move dialog before OK is pressed.
        popupPress("button.adddSlideButton.text");
        final Parent move = dialog();
        work.accept(move);
        press(move, text("dialog.ok"));
        waitUntil("the move dialog closes", () -> !dialogOpen());
    }

    private static void fire(Parent parent, String selector) {
        fx(() -> {
            ((Button) parent.lookup(selector)).fire();
            return null;
        });
    }

    /** Presses the popup's button of that text key and waits for its action (or its dialog). */
    private static void popupPress(String key) {
        press(popup(), text(key));
        fx(() -> null);
    }

    /** How far the dialog's web page has loaded. */
    private static Worker.State page(Parent dialog) {
        // Reads the state of the load worker of the first web view in the dialog.
        return ((WebView) dialog.lookup(".web-view")).getEngine().getLoadWorker().getState();
    }

    private static List<Slide> slides() {
        return fx(() -> ((HBox) byId("slideContainer")).getChildren().stream().map(Slide.class::cast)
                .collect(Collectors.toList()));
    }

    /** The slide shown with the green border. */
    private static Slide current() {
        // Fails through orElseThrow when no slide's style contains "green".
        return slides().stream().filter(s -> fx(s::getStyle).contains("green")).findFirst().orElseThrow();
    }

    private static SlideDto dto() {
        // Looks up the current slide again on each call, so the result follows whichever slide is
        // current at that moment.
        return current().getSlideDto();
    }

    /** Opens the slide settings popup from the app bar, as its video button does, and answers its panel. */
    private static Parent popup() {
        // Fires the video-library icon each time and answers the first visible side-popup that is
        // not the drawer.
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
            // The texts come back in lookupAll order, which the first test expects as duration
            // then times. The popup is hidden afterwards by its layer name.
            final List<String> texts = popup.lookupAll(".text-field").stream().map(f -> ((TextField) f).getText())
                    .collect(Collectors.toList());
            app().hideLayer("SlideSetting");
            return texts;
        });
    }

    /** Types into the popup's field (0 duration, 1 sub-animation times) and presses its done button. */
    private static void setting(int field, String value) {
        final Parent popup = popup();
        // The same index picks the nth text field and the nth done button, so field 0 is paired
        // with the first done button.
        fx(() -> {
            ((TextField) new ArrayList<>(popup.lookupAll(".text-field")).get(field)).setText(value);
            ((Button) new ArrayList<>(popup.lookupAll(".icon-done")).get(field)).fire();
            return null;
        });
    }
}

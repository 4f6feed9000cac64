/*
 * Tests drive the drawing app through its UI and check what reaches the server: saves, pictures,
 * sounds, voice downloads on playback, and exports of captured runs. Each test acts through
 * AppHarness helpers, then compares local files in root byte for byte with the copies in the
 * server's storage folder, which kept locates. Private app state such as the current slide,
 * playback flag and capture path is read by reflection through field. offline points the
 * animation.server property at a port with no listener for one action, then restores the old
 * address.
 */
package network;

import static com.jalderel.animation.views.PrimaryPresenter.PRIMARY_PRESENTER;
import static com.jalderel.animation.views.PrimaryPresenter.SLIDE_CONTAINER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalderel.animation.AppHarness;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.slide.Slide;

import draggable.AnchorLink;
import draggable.DraggableImage;
import draggable.DraggableShape;
import draggable.ShapeGroup;
import util.AudioFiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class OnlineServiceTest extends AppHarness {

    @Test
    void saveUploadsTheAnimationAndItsThumbnailOrSaysThereWasNoAnswer() throws Exception {
        draw("rectButton", 100, 100, 200, 160);
        save("netsave");
        waitForToast(text("response.success.saveanimation"));
        // The project file written to root must equal, byte for byte, what the server stored under
        // animations.
        assertArrayEquals(Files.readAllBytes(new File(root, "netsave.ffxml").toPath()),
                Files.readAllBytes(kept("animations", "netsave").toPath()));
        // ImageIO.read answers null when no reader understands the file, so a non-null result
        // means the stored thumbnail decodes as an image.
        assertNotNull(ImageIO.read(kept("animations", "netsave.png")));

        // Passing null skips the name dialog and reuses the name given above; with no server
        // listening, the save must end in the no-answer toast.
        offline(() -> save(null));
    }

    @Test
    void pictureFromALocalFileKeptAsItIs() throws Exception {
        final File png = pictureDialog("dialog.imageselect.orginButton");
        waitForToast("图片已上传：" + png.getName());
        assertTrue(shapes().stream().anyMatch(s -> s instanceof DraggableImage));
        // The root copy that pictureDialog returns must equal the upload kept under pictures.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(kept("pictures", png.getName()).toPath()));
    }

    @Test
    void pictureFromALocalFileTracedIntoOneGroupOfPaths() throws Exception {
        pictureDialog("dialog.imageselect.drawButton");
        // The traced group appears some time after the dialog closes, so this polls rather than
        // reading at once.
        waitUntil("the traced group", () -> !shapes().isEmpty());
        final List<DraggableShape> shapes = shapes();
        assertEquals(1, shapes.size());
        final List<Node> paths = fx(() -> ((ShapeGroup) shapes.get(0)).getMembers());
        assertTrue(paths.size() > 1);
        assertTrue(paths.stream().allMatch(p -> p instanceof AnchorLink));
        // the two strokes lie far apart across the picture (scaled to 300 wide)
        assertTrue(fx(() -> shapes.get(0).getBoundsInParent().getHeight() > 100 && shapes.get(0).getBoundsInParent().getWidth() > 200));
        // the slide records the group, as Save and a slide switch keep it
        final List<DraggableObjectDto> recorded = fx(() -> ((Slide) field(SLIDE_CONTAINER, "currentSlide")).getSlideDto().getChildren());
        // The slide model holds exactly one entry for the traced picture: a composition, not one
        // entry per path.
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0) instanceof DraggableCompositionDto);
    }

    @Test
    void localSoundsLengthMeasuredByTheServerBecomesTheSlidesDuration() throws Exception {
        // The rejected sound must leave the duration at its 2.0 default; only a sound the server
        // accepts changes it.
        loadJunk();
        assertEquals(2.0, fx(SLIDE_CONTAINER::getDuration));

        // At 8000 one-byte samples a second, 1.5 s gives 12000 bytes of PCM.
        final File wav = wav("local.wav", 1.5);
        loadSound(wav);
        // The duration is compared exactly, so the server's measured length must be exactly 1.5.
        waitUntil("the measured length", () -> SLIDE_CONTAINER.getDuration() == 1.5);
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(kept("voices", "local.wav").toPath()));
    }

    @Test
    void aMissingVoiceIsDownloadedWhenTheSlidesPlay() throws Exception {
        // loadSound answers the copy AudioFiles.fromLocal made, which the later checks expect to
        // reappear in root once deleted.
        final File wav = loadSound(wav("fetched.wav", 0.5));
        waitUntil("the voice uploaded", () -> kept("voices", "fetched.wav").exists());
        final byte[] voice = Files.readAllBytes(wav.toPath());
        // With the local copy gone, playing the slide can only get the voice back from the server.
        Files.delete(wav.toPath());
        // Playback left running from an earlier step would keep the double click below from
        // starting a fresh run.
        waitUntil("no playback left from before", OnlineServiceTest::idle);
        fx(() -> {
            final Node thumbnail = ((Parent) ((HBox) byId("slideContainer")).getChildren().get(0)).getChildrenUnmodifiable().get(0);
            // A primary-button click with count 2 on the first slide thumbnail starts playback.
            mouse(thumbnail, MouseEvent.MOUSE_CLICKED, 5, 5, MouseButton.PRIMARY, 2, false);
            return null;
        });
        // File.length is 0 for a missing file, so this waits until the full voice has been written
        // back.
        waitUntil("the voice back in root", () -> wav.length() == voice.length);
        assertArrayEquals(voice, Files.readAllBytes(wav.toPath()));
        // Waiting for playback to finish leaves the app idle for whatever runs next.
        waitUntil("playback over", OnlineServiceTest::idle);
    }

    @Test
    void exportHandsTheCaptureOverOnlyForAnUploadedAnimation() throws Exception {
        // a new project: never saved nor captured
        drawer("drawer.exportItem.title");
        final Parent alert = dialog();
        assertTrue(fx(() -> alert.lookupAll(".label").stream()
                .anyMatch(l -> text("dialog.export.noimages").equals(((Label) l).getText()))));
        press(alert, ButtonType.OK.getText());
        // The second half of the test needs the alert gone before the drawer is opened again.
        waitUntil("the alert closed", () -> !dialogOpen());

        draw("rectButton", 100, 100, 200, 160);
        // Saving offline names the project and writes it locally, but the server never receives
        // the animation.
        offline(() -> save("netfilm"));
        final File capture = new File(root, "netfilm.zip");
        waitUntil("no playback left from before", OnlineServiceTest::idle);
        fx(() -> {
            ((Button) stage.getScene().lookup(".icon-video-library")).fire();
            app().getGlassPane().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> text("button.playSlide.text").equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        // The run counts as captured once the container's filePath points at the zip and playback
        // has stopped.
        waitUntil("the captured run", () -> capture.getPath().equals(field(SLIDE_CONTAINER, "filePath")) && idle());
        // The capture exists, but the animation was never uploaded, so export is refused.
        export("导出失败，您不能导出别人的动画");

        save(null);
        waitForToast(text("response.success.saveanimation"));
        export("导出成功，请到首页下载视频");
        // After a successful save, export sends the zip unchanged to the server's captures folder.
        assertArrayEquals(Files.readAllBytes(capture.toPath()), Files.readAllBytes(kept("captures", "netfilm").toPath()));

        // a capture over 4 MB goes from its file as a stream
        final byte[] big = new byte[5 * 1024 * 1024];
        // 5 × 1024 × 1024 = 5242880 bytes, past the 4 MB mark; the uniform fill of 7 tells this
        // upload apart from the earlier zip.
        Arrays.fill(big, (byte) 7);
        Files.write(capture.toPath(), big);
        export("导出成功，请到首页下载视频");
        assertArrayEquals(big, Files.readAllBytes(kept("captures", "netfilm").toPath()));

        // a voice the server could not take is not stored there
        loadJunk();
        export("导出失败，请重试");

        // another animation, never played, has no capture of its own
        drawer("drawer.newFileItem.titile");
        draw("rectButton", 100, 100, 200, 160);
        save("netfilm2");
        waitForToast(text("response.success.saveanimation"));
        drawer("drawer.exportItem.title");
        final Parent none = dialog();
        assertTrue(fx(() -> none.lookupAll(".label").stream()
                .anyMatch(l -> text("dialog.export.noimages").equals(((Label) l).getText()))));
        press(none, ButtonType.OK.getText());
        // Since netfilm2 was never played, no capture for it reaches the server.
        assertFalse(kept("captures", "netfilm2").exists());
    }

    /** Drawer Save: names the project when asked (name not null). */
    private static void save(String name) {
        drawer("drawer.saveFileItem.title");
        // A null name means the project already has one, so no name dialog is expected.
        if (name != null) {
            final Parent dialog = dialog();
            fx(() -> {
                ((TextField) dialog.lookup(".text-field")).setText(name);
                return null;
            });
            press(dialog, text("dialog.save.okbutton"));
        }
    }

    private static void export(String toast) {
        // A toast with the same text left over from an earlier export would otherwise satisfy the
        // wait at once.
        clearToasts();
        drawer("drawer.exportItem.title");
        waitForToast(toast);
    }

    /** Runs the action with the server unreachable; it must say there was no answer. */
    private static void offline(Runnable action) throws IOException {
        // The current address is kept so the finally block can put it back.
        final String server = System.getProperty("animation.server");
        // Port 0 makes the system pick a free port; closing the socket at the end of the try
        // leaves nothing listening there, so connections to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("animation.server", "http://localhost:" + closed.getLocalPort());
        }
        // The finally block restores the address even when the action or the toast wait throws.
        try {
            action.run();
            waitForToast(text("response.fail.null"));
        } finally {
            System.setProperty("animation.server", server);
            NetworkClient.init();
        }
    }

    /**
     * A picture with two dark strokes, chosen from a local file. The file chooser throws under Monocle:
     * this calls drawPic with the chosen file's URI, as the chooser's action does, then picks it with that button.
     * Answers the picture saved in root.
     */
    private static File pictureDialog(String buttonKey) throws Exception {
        // A 40 × 30 white image with black strokes along rows 4–5 and 24–25 from x 5 to 34; scaled
        // to 300 wide (×7.5), they span about 225 × 165, past the 200 × 100 bounds the tracing
        // test checks.
        final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.BLACK);
        g.fillRect(5, 4, 30, 2);
        g.fillRect(5, 24, 30, 2);
        final File png = Files.createTempFile("picture", ".png").toFile();
        ImageIO.write(image, "png", png);
        // Names in root before the choice let the new png be found by difference afterwards.
        final Set<String> before = Set.of(root.list());
        // drawPic is private, so it is looked up on the presenter's own class and opened by
        // reflection.
        final Method drawPic = PRIMARY_PRESENTER.getClass().getDeclaredMethod("drawPic", List.class);
        drawPic.setAccessible(true);
        // drawPic runs through later, so this thread goes on to find the dialog it opens.
        later(() -> {
            try {
                drawPic.invoke(PRIMARY_PRESENTER, List.of(png.toURI().toString()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final Parent dialog = dialog();
        fx(() -> {
            ((ListView<?>) dialog.lookup(".list-view")).getSelectionModel().select(0);
            return null;
        });
        press(dialog, text(buttonKey));
        // Both conditions matter: the dialog closing alone does not mean the copy has been written
        // to root.
        waitUntil("the picture saved in root", () -> !dialogOpen()
                && Arrays.stream(root.list()).anyMatch(f -> f.endsWith(".png") && !before.contains(f)));
        return Arrays.stream(root.listFiles()).filter(f -> f.getName().endsWith(".png") && !before.contains(f.getName()))
                .findFirst().get();
    }

    /** Slide settings → sound → local file: the chooser throws under Monocle, so this runs what its action runs after. */
    private static File loadSound(File chosen) {
        return fx(() -> {
            final File file = AudioFiles.fromLocal(chosen);
            SLIDE_CONTAINER.loadVoice(file);
            return file;
        });
    }

    /** Chooses a "WAV" file the server can't read: it says so. */
    private static void loadJunk() throws IOException {
        clearToasts();
        // A file of 100 zero bytes named .wav is fed to loadSound as a sound file; the server
        // rejects it.
        loadSound(Files.write(Files.createTempDirectory("sound").resolve("junk.wav"), new byte[100]).toFile());
        waitForToast("无法识别的语音格式");
    }

    private static void clearToasts() {
        fx(() -> {
            // Matching windows are collected first, because hiding a window removes it from the
            // list being streamed.
            Window.getWindows().stream().filter(w -> w.getScene().getRoot().lookup(".toast") != null).collect(Collectors.toList()).forEach(Window::hide);
            return null;
        });
    }

    /** A silent 8 kHz mono WAV of that length, outside root. */
    private static File wav(String name, double seconds) throws IOException {
        // One byte per sample at 8 kHz; the cast truncates any fraction of a sample.
        final byte[] pcm = new byte[(int) (8000 * seconds)];
        final File file = Files.createTempDirectory("sound").resolve(name).toFile();
        // 8-bit signed samples of zero are silence; the frame count equals the byte count for mono
        // 8-bit.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private static boolean idle() {
        // Unboxing the playing flag throws if the field holds null.
        return !(Boolean) field(SLIDE_CONTAINER, "playing");
    }

    /** The file the server stand-in kept, in its storage folder. */
    private static File kept(String kind, String name) {
        // The server object's folder field holds its storage root, with one subfolder per kind
        // such as animations or voices.
        return new File(new File((File) field(server, "folder"), kind), name);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, so a field declared in a
            // superclass ends in the AssertionError below.
            final Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Drives the drawer's New, Save, Open and Quit items through the running program and checks what
 * reaches the stage title, the slide thumbnails and the project files in root. Tests draw with the
 * harness, bind anchors on SLIDE_CONTAINER, fire drawer items, then read the slideContainer HBox
 * and the saved file. Jackson parses the saved file into MicroPaintDto. Drawn and saved shapes are
 * compared as JSON text through json, which first turns each live shape into its DTO. Quit is
 * checked in a child JVM, because it ends the process it runs in.
 */
package com.jalderel.animation;

import static com.jalderel.animation.views.PrimaryPresenter.SLIDE_CONTAINER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.slide.Slide;

import app.anchor.AnchorType;
import draggable.DraggableShape;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

class DrawerFilesTest extends AppHarness {

    /**
     * One mapper serves reading project files, mapping JSON trees to MicroPaintDto, and writing
     * the JSON text that comparisons use.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Fills each part that New must clear: a shape, a second slide, an anchor binding and a file
     * title. The binding is made straight on SLIDE_CONTAINER with the labels "a" and "b", since
     * only its removal is checked.
     */
    @Test
    void newGoesBackToOneEmptySlide() {
        draw("rectButton", 100, 100, 200, 160);
        addSlide();
        fx(() -> {
            SLIDE_CONTAINER.bindAnchors("a", AnchorType.START, "b", AnchorType.END);
            stage.setTitle("film.ffxml");
            return null;
        });
        drawer("drawer.newFileItem.titile");
        waitUntil("title reset", () -> text("drawer.head.title").equals(stage.getTitle()));
        // New leaves a single thumbnail that reports no children, an empty canvas and no anchor
        // bindings.
        assertEquals(1, thumbnails().size());
        assertFalse(fx(() -> thumbnails().get(0).hasChildren()));
        assertTrue(shapes().isEmpty());
        assertTrue(fx(() -> SLIDE_CONTAINER.getAnchorBindings().isEmpty()));
    }

    /**
     * The first Save opens a name dialog, and an empty name is refused with a message while the
     * dialog stays open. The name "film" is saved as root/film.ffxml, with a scale of 1 at the top
     * level and one slide whose children match the drawn shapes. The binding is stored as an
     * AnchorBindDto with the type names as strings.
     */
    @Test
    void saveAsksForANameOnceThenReusesIt() throws Exception {
        draw("rectButton", 100, 100, 200, 160);
        draw("ovlButton", 300, 100, 380, 160);
        final List<DraggableShape> drawn = shapes();
        fx(() -> {
            // Joins the rectangle's START anchor to the oval's END anchor by the shapes' labels.
            // The AnchorBindDto expected further down carries the same labels, with the enum names
            // written as "START" and "END".
            SLIDE_CONTAINER.bindAnchors(drawn.get(0).getLabel(), AnchorType.START, drawn.get(1).getLabel(), AnchorType.END);
            return null;
        });
        drawer("drawer.saveFileItem.title");
        final Parent dialog = dialog();
        // OK is pressed while the text field is still empty.
        press(dialog, text("dialog.save.okbutton"));
        waitUntil("empty name refused", () -> shows(dialog, "dialog.save.invalidFileName"));
        assertTrue(dialogOpen());

        // Only "film" is typed, and the file is then looked for as root/film.ffxml.
        fx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText("film");
            return null;
        });
        press(dialog, text("dialog.save.okbutton"));
        final File file = new File(root, "film.ffxml");
        waitUntil("film.ffxml written", () -> !dialogOpen() && file.exists());
        // scaleX and scaleY are read from the raw tree as top-level fields, and the same tree is
        // then mapped to MicroPaintDto for the slides and bindings.
        final JsonNode tree = JSON.readTree(file);
        assertEquals(1.0, tree.get("scaleX").asDouble());
        assertEquals(1.0, tree.get("scaleY").asDouble());
        final MicroPaintDto saved = JSON.treeToValue(tree, MicroPaintDto.class);
        assertEquals(1, saved.getSlides().size());
        // The live shapes go through toDto inside json, and the saved children are already DTOs,
        // so both sides end up as the same kind of JSON text.
        assertEquals(json(drawn), json(saved.getSlides().get(0).getChildren()));
        assertEquals(Set.of(new AnchorBindDto(drawn.get(0).getLabel(), "START", drawn.get(1).getLabel(), "END")),
                saved.getBindings());
        // After saving, the title is the file name, " - ", and the head title.
        assertEquals("film.ffxml - " + text("drawer.head.title"), fx(stage::getTitle));

        // a later Save writes the same file again without asking
        draw("lineButton", 100, 300, 250, 320);
        drawer("drawer.saveFileItem.title");
        // Three children means the rectangle and oval from before plus the new line. The file is
        // read again on each poll until the rewrite shows.
        waitUntil("film.ffxml rewritten", () -> read(file).getSlides().get(0).getChildren().size() == 3);
        assertFalse(dialogOpen());
    }

    /**
     * Two slides are saved directly under the name "story", and a notes.txt is written beside the
     * file. newProject then empties the program before Open is tried. Open must list only project
     * names, refuse OK with nothing chosen, and bring both slides back.
     */
    @Test
    void openListsTheFilesAndBringsTheSlidesBack() throws Exception {
        draw("rectButton", 100, 100, 200, 160);
        // shapes() gives what the canvas shows for the current slide. first therefore holds the
        // rectangle alone, and second, taken after addSlide, holds what the second slide shows.
        final String first = json(shapes());
        addSlide();
        draw("ovlButton", 300, 100, 380, 160);
        final String second = json(shapes());
        fx(() -> SLIDE_CONTAINER.saveProject("story", new File(root, "story.ffxml")));
        Files.writeString(new File(root, "notes.txt").toPath(), "not a project");
        fx(() -> {
            SLIDE_CONTAINER.newProject();
            return null;
        });

        drawer("drawer.openFileItem.title");
        final Parent dialog = dialog();
        final ListView<String> list = fx(() -> (ListView<String>) dialog.lookup(".list-view"));
        // The expected list is every .ffxml name in root with its extension removed, sorted. It is
        // built from the folder, so any other project file there is expected too, and notes.txt is
        // left out.
        assertEquals(Arrays.stream(root.list()).filter(n -> n.endsWith(".ffxml")).map(n -> n.replace(".ffxml", ""))
                .sorted().collect(Collectors.toList()), fx(() -> list.getItems().sorted()));
        press(dialog, text("dialog.open.okbutton"));
        waitUntil("no choice refused", () -> shows(dialog, "dialog.open.invalidFileName"));
        assertTrue(dialogOpen());

        fx(() -> {
            list.getSelectionModel().select("story");
            return null;
        });
        press(dialog, text("dialog.open.okbutton"));
        waitUntil("dialog closed", () -> !dialogOpen());
        // Once opened, the canvas shows the last slide. A primary single click at (5, 5) on the
        // first thumbnail's first child makes that slide current, and its shapes must match first.
        assertEquals(2, thumbnails().size());
        assertEquals("story.ffxml - " + text("drawer.head.title"), fx(stage::getTitle));
        assertEquals(second, json(shapes()));
        fx(() -> {
            mouse(thumbnails().get(0).getChildren().get(0), MouseEvent.MOUSE_CLICKED, 5, 5, MouseButton.PRIMARY, 1, false);
            return null;
        });
        assertEquals(first, json(shapes()));
    }

    /**
     * Starts QuitProgram in a child JVM that uses the same java binary and classpath, with
     * headless Monocle and software rendering. The child must end within 30 seconds with exit code
     * 0. The finally block kills the child if it is still running, so a failed wait leaves no
     * process behind.
     */
    @Test
    void quitEndsTheProgram() throws Exception {
        final Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless", "-Dprism.order=sw", "-Djava.awt.headless=true",
                QuitProgram.class.getName()).inheritIO().start();
        try {
            assertTrue(child.waitFor(30, TimeUnit.SECONDS), "the program still runs after Quit");
            assertEquals(0, child.exitValue());
        } finally {
            child.destroyForcibly();
        }
    }

    /** The program as the harness starts it, in its own JVM, then the drawer's Quit item. */
    static class QuitProgram {
        /**
         * Started by class name from the parent test, so the class stays static and nested with a
         * public main. Nothing runs after the Quit item.
         */
        public static void main(String[] args) throws Exception {
            startProgram();
            drawer("drawer.quitItem.title");
        }
    }

    /** Adds a slide after the current one as a user does: a right double-click on the slide's thumbnail. */
    private static void addSlide() {
        // Uses the last thumbnail rather than a chosen one, so with a single slide the new slide
        // comes second. The two SECONDARY clicks go to the thumbnail's first child at (5, 5).
        fx(() -> {
            final Slide last = thumbnails().get(thumbnails().size() - 1);
            mouse(last.getChildren().get(0), MouseEvent.MOUSE_CLICKED, 5, 5, MouseButton.SECONDARY, 2, false);
            return null;
        });
    }

    private static List<Slide> thumbnails() {
        // The cast assumes the slideContainer HBox holds only Slide nodes, and the list keeps
        // their display order.
        return fx(() -> ((HBox) byId("slideContainer")).getChildren().stream().map(Slide.class::cast)
                .collect(Collectors.toList()));
    }

    private static boolean shows(Parent dialog, String key) {
        // True when any node with the .label style class in the dialog has exactly the translated
        // text of key.
        return dialog.lookupAll(".label").stream().anyMatch(l -> text(key).equals(((Label) l).getText()));
    }

    private static MicroPaintDto read(File file) {
        return fx(() -> JSON.readValue(file, MicroPaintDto.class));
    }

    /** The shapes or their saved forms as JSON, to compare what is drawn with what is saved. */
    private static String json(List<?> shapesOrDtos) throws Exception {
        // A Node element is taken as a DraggableShape and turned into its DTO, and any other
        // element is written as it is. The mapping runs inside fx because toDto reads the live
        // nodes.
        return JSON.writeValueAsString(fx(() -> shapesOrDtos.stream()
                .map(s -> s instanceof Node ? ((DraggableShape) s).toDto() : s).collect(Collectors.toList())));
    }
}

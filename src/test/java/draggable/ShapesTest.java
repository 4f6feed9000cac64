/*
 * Draws, selects and edits shapes on the create view's canvas using the program's own controls and
 * events. Each check covers both the JavaFX nodes and the records in the first slide's SlideDto.
 * Helpers fire menu items by their label, set move modes through the moveModel combo box, and send
 * mouse and scroll events to handles, anchors and the canvas, mostly inside ui. Private presenter
 * members are reached by reflection where a chooser or picture loader would be needed. After each
 * test restoreTools puts the move mode, size, scale, check boxes, single select and the blue
 * 5-wide stroke back.
 */
package draggable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.glisten.control.Dialog;
import com.jalderel.animation.AppHarness;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.Slide;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.ToolButton;

import app.anchor.AnchorCircle;
import app.anchor.AnchorType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drawing, selecting and editing shapes on the create view's canvas. */
class ShapesTest extends AppHarness {

    /**
     * The move mode and size go back through the same menus a user would work. The scale is reset
     * directly on SLIDE_CONTAINER.
     */
    @AfterEach
    void restoreTools() {
        mode("button.moveModel.text");
        menu("toolButton", text("button.init.size"));
        final ToolButton tools = byId("toolButton");
        ui(() -> {
            PrimaryPresenter.SLIDE_CONTAINER.setScale(1, 1);
            // The three check boxes are set false directly rather than fired, so none of their
            // actions run. Single select is then fired as an item.
            for (String key : new String[] {"anchor.bind.text", "button.record.path", "button.record.rotate"}) {
                ((CheckBox) control(tools, text(key))).setSelected(false);
            }
            control(tools, text("button.singleSelect.txt")).fire();
            final EditButton edit = byId("editButton");
            edit.getStrokeRadio().fire();
            edit.getColorPicker().setValue(Color.BLUE);
            edit.getStrokeWidthSlider().setValue(5);
        });
    }

    /**
     * Red, width 3 and fill mode give a red-filled rectangle recorded with stroke 0. Stroke mode
     * then gives a red ellipse outline of width 3 on a transparent fill, recorded with stroke 1.
     * The line is red, the pencil makes an AnchorLink, and a zero-size drag with the text tool
     * makes a DraggableText.
     */
    @Test
    void eachToolDrawsItsShapeWhereDraggedInTheChosenStyleSelectedAndRecorded() {
        final EditButton edit = byId("editButton");
        ui(() -> {
            pick(edit, Color.RED);
            edit.getStrokeWidthSlider().setValue(3);
            edit.getFillRadio().fire();
        });
        final Rectangle rect = (Rectangle) drawn("rectButton", 50, 40, 150, 110, DraggableRect.class).getNode();
        assertEquals(Color.RED, rect.getFill());
        // The record is found by the id of the node's parent, which is the draggable shape.
        assertEquals(0, record(slide(), rect.getParent().getId()).getStroke());
        ui(() -> edit.getStrokeRadio().fire());
        final Ellipse ellipse = (Ellipse) drawn("ovlButton", 200, 40, 300, 110, DraggableEllipse.class).getNode();
        assertEquals(Color.RED, ellipse.getStroke());
        assertEquals(Color.TRANSPARENT, ellipse.getFill());
        assertEquals(3, ellipse.getStrokeWidth());
        assertEquals(Color.RED, ((Line) drawn("lineButton", 50, 200, 150, 260, DraggableLine.class).getNode()).getStroke());
        drawn("pencButton", 200, 200, 300, 260, AnchorLink.class);
        final DraggableShape text = drawn("textButton", 400, 100, 400, 100, DraggableText.class);
        assertEquals(1, record(slide(), ellipse.getParent().getId()).getStroke());

        // double-click the text to edit it, Enter keeps it
        final TextField editor = (TextField) text.lookup(".text-field");
        // The double-click goes to the text node's centre and must show its editor. After Enter
        // the editor is hidden and the record's txt is "Hi".
        ui(() -> {
            final Bounds b = text.getNode().getBoundsInLocal();
            mouse(text.getNode(), MouseEvent.MOUSE_CLICKED, b.getCenterX(), b.getCenterY(), MouseButton.PRIMARY, 2, false);
            assertTrue(editor.isVisible());
            editor.setText("Hi");
            editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        assertFalse(editor.isVisible());
        assertEquals("Hi", ((DraggableTextDto) record(slide(), text.getId())).getTxt());
    }

    /**
     * A plain click selects only that shape, a shift-click adds to the selection, and a plain
     * click on a goes back to a alone. In multi-select mode a plain click adds. assertSelected
     * also checks that a's centre handle is visible.
     */
    @Test
    void clickSelectsAShapeShiftClickOrMultiSelectModeAdds() {
        final DraggableShape a = drawn("rectButton", 50, 40, 150, 110, DraggableRect.class);
        final DraggableShape b = drawn("rectButton", 250, 40, 350, 110, DraggableRect.class);
        click(a, false);
        assertSelected(true, false, a, b);
        click(b, true);
        assertSelected(true, true, a, b);
        click(a, false);
        assertSelected(true, false, a, b);
        menu("toolButton", text("button.multiSelect.text"));
        click(b, false);
        assertSelected(true, true, a, b);
    }

    @Test
    void centreHandleMovesRotatesSheersFlipsAndShowsAlignmentGuides() {
        // Path and rotation recording are turned on first, so the first path point and the rotate
        // value are stored. The far rectangle is kept only for the guide check at the end.
        menu("toolButton", text("button.record.path"));
        menu("toolButton", text("button.record.rotate"));
        final DraggableShape guide = drawn("rectButton", 400, 300, 450, 350, DraggableRect.class);
        final DraggableShape line = drawn("lineButton", 100, 100, 200, 160, DraggableLine.class);
        final Circle h = line.centerHandle;
        double[] ends = ends(line);
        dragHandle(line, 30, 20);
        assertEnds(line, ends[0] + 30, ends[1] + 20, ends[2] + 30, ends[3] + 20);
        final XYDto path = record(slide(), line.getId()).getPaths().get(0);
        // The first recorded path point must equal the handle's centre after the move.
        assertEquals(List.of(h.getCenterX(), h.getCenterY()), List.of(path.getX(), path.getY()));

        // clockwise by the angle asked: a blank or non-number answer keeps asking
        mode("button.rotateModel.clockwise");
        ends = ends(line);
        final double cx = line.centerXProperty.get();
        final double cy = line.centerYProperty.get();
        Parent dialog = rotateDialog(line);
        for (String answer : new String[] {" ", "ten"}) {
            answer(dialog, answer);
            // A blank or non-number answer puts the invalid message in the dialog's top and keeps
            // it open.
            waitUntil("invalid angle", () -> text("button.rotate.invalid")
                    .equals(((Labeled) ((BorderPane) dialog).getTop()).getText()));
            assertTrue(dialogOpen());
        }
        answer(dialog, "90");
        final double[] before = ends;
        // Clockwise 90 degrees about (cx, cy) sends (x, y) to (cx - (y - cy), cy + (x - cx)). With
        // centre (150, 130), the end (100, 100) goes to (180, 80).
        waitUntil("rotated", () -> Math.abs(ends(line)[0] - (cx - (before[1] - cy))) < 0.5);
        assertEnds(line, cx - (before[1] - cy), cy + (before[0] - cx), cx - (before[3] - cy), cy + (before[2] - cx));
        mode("button.rotateModel.anticlockwise");
        answer(rotateDialog(line), "30");
        // 90 clockwise and then 30 anticlockwise must give a stored rotation of 60.
        waitUntil("rotation recorded", () -> record(slide(), line.getId()).getRotate() == 60);

        mode("button.sheerModel.text");
        ends = ends(line);
        dragHandle(line, 10, 0);
        // For this line, a shear drag of 10 to the right moves both ends 10 in x and leaves their
        // y values unchanged.
        assertEnds(line, ends[0] + 10, ends[1], ends[2] + 10, ends[3]);

        // first-commit dragTo flips on every drag event: one event, one flip
        mode("button.flipModel.updown.text");
        // drag with one point presses, drags and releases in the same place. Up-down mirrors each
        // y about my (y' = 2my - y), and left-right then mirrors each x about mx while keeping the
        // earlier y flip.
        ends = ends(line);
        final double my = line.centerYProperty.get();
        drag(h, h.getCenterX(), h.getCenterY());
        assertEnds(line, ends[0], 2 * my - ends[1], ends[2], 2 * my - ends[3]);
        mode("button.flipModel.leftright.text");
        final double mx = line.centerXProperty.get();
        drag(h, h.getCenterX(), h.getCenterY());
        assertEnds(line, 2 * mx - ends[0], 2 * my - ends[1], 2 * mx - ends[2], 2 * my - ends[3]);

        // dragging the handle in line with another shape's anchor shows the dashed guides
        mode("button.moveModel.text");
        final AnchorCircle start = guide.getAnchor(AnchorType.START.name());
        ui(() -> {
            // The target is 80 above the guide rectangle's START anchor, expressed in the handle's
            // coordinates, so its x is the same. The dashed visible Line must exist before the
            // release.
            final Point2D to = h.sceneToLocal(start.localToScene(start.getCenterX(), start.getCenterY())).add(0, -80);
            at(h, MouseEvent.MOUSE_PRESSED, h.getCenterX(), h.getCenterY());
            at(h, MouseEvent.MOUSE_DRAGGED, to.getX(), to.getY());
            assertTrue(PrimaryPresenter.THE_CANVAS.getChildren().stream().anyMatch(n -> n instanceof Line
                    && n.isVisible() && !((Line) n).getStrokeDashArray().isEmpty()), "guide shown");
            at(h, MouseEvent.MOUSE_RELEASED, to.getX(), to.getY());
        });
    }

    /**
     * Drawing leaves the rectangle selected, so green, width 8 and fill go to it. With
     * lastOneSelected set to null by reflection, yellow goes to the canvas style as #ffff00, and
     * the rectangle's fill stays green.
     */
    @Test
    void styleAppliesToTheSelectedShapeElseToTheCanvasBackground() throws Exception {
        final EditButton edit = byId("editButton");
        final Rectangle rect = (Rectangle) drawn("rectButton", 50, 40, 150, 110, DraggableRect.class).getNode();
        ui(() -> {
            pick(edit, Color.GREEN);
            assertEquals(Color.GREEN, rect.getStroke());
            edit.getStrokeWidthSlider().setValue(8);
            assertEquals(8, rect.getStrokeWidth());
            edit.getFillRadio().fire();
            assertEquals(Color.GREEN, rect.getFill());
        });
        // nothing selected, as when the program starts
        final Field selected = PrimaryPresenter.class.getDeclaredField("lastOneSelected");
        selected.setAccessible(true);
        // A null on the private presenter field stands for the start state with nothing selected.
        selected.set(PrimaryPresenter.PRIMARY_PRESENTER, null);
        ui(() -> pick(edit, Color.YELLOW));
        assertTrue(fx(() -> PrimaryPresenter.THE_CANVAS.getStyle().contains("#ffff00")));
        assertEquals(Color.GREEN, rect.getFill());
    }

    /**
     * Undo must remove both the shape and its record, and redo must bring the same id back. A
     * paste gets a new id and a record, and each corner is offset by 10. A second paste of the
     * same copy reports failure. The send-to-back item is found by its literal label and must put
     * the copy first on the canvas and in the slide.
     */
    @Test
    void editMenuUndoesRedoesCopiesPastesAndSendsToBack() {
        final String id = drawn("rectButton", 50, 40, 150, 110, DraggableRect.class).getId();
        menu("editButton", text("button.undoButton.text"));
        assertTrue(shapes().isEmpty());
        assertTrue(slide().getChildren().isEmpty());
        menu("editButton", text("button.redoButton.text"));
        final DraggableShape a = shapes().get(0);
        assertEquals(id, a.getId());

        click(a, false);
        menu("editButton", text("button.copyButton.text"));
        menu("editButton", text("button.pasteButton.text"));
        waitForToast(text("button.pasteButton.success"));
        final DraggableShape copy = shapes().get(1);
        assertNotEquals(id, copy.getId());
        record(slide(), copy.getId());
        final double[] corners = ((DraggableRect) a).corners();
        final double[] pasted = ((DraggableRect) copy).corners();
        for (int i = 0; i < 4; i++) {
            assertEquals(corners[i] + 10, pasted[i]);
        }
        menu("editButton", text("button.pasteButton.text"));
        waitForToast(text("button.pasteButton.failed"));

        click(copy, false);
        menu("editButton", "放置底层");
        assertEquals(copy, shapes().get(0));
        assertEquals(copy.getId(), slide().getChildren().get(0).getId());
    }

    @Test
    void toolMenuGroupsUngroupsHidesShowsAndRecoversThePath() {
        final DraggableShape a = drawn("rectButton", 50, 40, 150, 110, DraggableRect.class);
        final DraggableShape b = drawn("rectButton", 250, 40, 350, 110, DraggableRect.class);
        // The group keeps a and b in order and shows as one shape. It is recorded as one
        // composition with two members. Composing again with the group selected splits it back
        // into a and b.
        final ShapeGroup group = group(a, b);
        assertEquals(List.of(a, b), group.getMembers());
        assertEquals(1, shapes().size());
        assertEquals(2, ((DraggableCompositionDto) slide().getChildren().get(0)).getMembers().size());
        click(group, false);
        menu("toolButton", text("button.composeButton.text"));
        assertEquals(List.of(a, b), shapes());

        click(a, false);
        // The show item toggles only the selected shape's visibility.
        menu("toolButton", text("button.showButton.text"));
        assertFalse(a.isVisible());
        assertTrue(b.isVisible());
        menu("toolButton", text("button.showButton.text"));
        assertTrue(a.isVisible());

        // path recovery: back to where the recorded path began
        menu("toolButton", text("button.record.path"));
        dragHandle(a, 30, 0);
        // x and y are the centre after the first drag. Recovery must put the record's centre back
        // there and empty its paths.
        final double x = a.centerXProperty.get();
        final double y = a.centerYProperty.get();
        dragHandle(a, 0, 40);
        menu("toolButton", text("button.pathRecoveryButton.text"));
        final DraggableObjectDto back = record(slide(), a.getId());
        assertEquals(List.of(x, y), List.of(back.getCenterMeX(), back.getCenterMeY()));
        assertTrue(back.getPaths().isEmpty());
    }

    /**
     * The binding is stored as a's END to b's START. Dragging a's end anchor by (40, 30) must
     * bring b's start anchor to the same point, and b's polyline begins at that anchor.
     */
    @Test
    void anchorBindingAsksAndBoundAnchorsMoveTogether() {
        final AnchorLink a = (AnchorLink) drawn("pencButton", 50, 40, 150, 110, AnchorLink.class);
        final AnchorLink b = (AnchorLink) drawn("pencButton", 250, 140, 350, 210, AnchorLink.class);
        bind(a, b);
        assertTrue(PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings().contains(
                new AnchorBindDto(a.getId(), AnchorType.END.name(), b.getId(), AnchorType.START.name())));
        click(a, false);
        final AnchorCircle end = a.getAnchor(AnchorType.END.name());
        drag(end, end.getCenterX(), end.getCenterY(), end.getCenterX() + 40, end.getCenterY() + 30);
        final AnchorCircle start = b.getAnchor(AnchorType.START.name());
        assertEquals(List.of(end.getCenterX(), end.getCenterY()), List.of(start.getCenterX(), start.getCenterY()));
        assertEquals(List.of(start.getCenterX(), start.getCenterY()),
                fx(() -> ((Polyline) b.getNode()).getPoints().subList(0, 2)));
    }

    /**
     * A shift-scroll of 40 zooms the canvas to 1.05, and a right double-click resets it to 1,
     * which is then saved. Scrolling again and then choosing the initial size resets scaleY to 1.
     */
    @Test
    void zoomWithShiftScrollRightDoubleClickAndResetSize() throws Exception {
        final Node canvas = PrimaryPresenter.THE_CANVAS;
        scroll();
        assertEquals(1.05, fx(canvas::getScaleX), 1e-9);
        ui(() -> mouse(canvas, MouseEvent.MOUSE_CLICKED, 1500, 900, MouseButton.SECONDARY, 2, false));
        assertEquals(1, fx(canvas::getScaleX));
        final File file = new File(root, "zoom.ffxml");
        fx(() -> PrimaryPresenter.SLIDE_CONTAINER.saveProject("zoom", file));
        assertEquals(1, new ObjectMapper().readTree(file).get("scaleX").asDouble(), "zoom saved");
        scroll();
        menu("toolButton", text("button.init.size"));
        assertEquals(1, fx(canvas::getScaleY));
    }

    /**
     * Deleting with the line and the group selected removes the line and splits the group into a
     * and b, each with its own record. Double-clicking a's START anchor deletes a.
     */
    @Test
    void eraserDeletesSelectedShapesUngroupsAGroupAndDoubleClickingAnAnchorDeletes() {
        final DraggableShape a = drawn("rectButton", 50, 40, 150, 110, DraggableRect.class);
        final DraggableShape b = drawn("rectButton", 250, 40, 350, 110, DraggableRect.class);
        final DraggableShape c = drawn("lineButton", 50, 200, 150, 260, DraggableLine.class);
        final ShapeGroup group = group(a, b);
        click(c, false);
        click(group, true);
        ui(() -> ((ButtonBase) byId("deletButton")).fire());
        assertEquals(List.of(a, b), shapes());
        assertEquals(2, slide().getChildren().size());

        final AnchorCircle anchor = a.getAnchor(AnchorType.START.name());
        ui(() -> mouse(anchor, MouseEvent.MOUSE_CLICKED, anchor.getCenterX(), anchor.getCenterY(),
                MouseButton.PRIMARY, 2, false));
        assertEquals(List.of(b), shapes());
        assertEquals(b.getId(), slide().getChildren().get(0).getId());
    }

    /**
     * Eight shapes: rectangle, ellipse, line, text, two links, one group counted as a single
     * shape, and the picture. The slide's records and the bindings must come back as the same JSON
     * after newProject and loadProject.
     */
    @Test
    void everyKindAGroupAndABindingComeBackTheSameAfterSaveAndOpen() throws Exception {
        drawn("rectButton", 50, 40, 150, 110, DraggableRect.class);
        drawn("ovlButton", 200, 40, 300, 110, DraggableEllipse.class);
        drawn("lineButton", 50, 200, 150, 260, DraggableLine.class);
        drawn("textButton", 400, 100, 400, 100, DraggableText.class);
        final AnchorLink a = (AnchorLink) drawn("pencButton", 500, 40, 600, 110, AnchorLink.class);
        final AnchorLink b = (AnchorLink) drawn("pencButton", 700, 140, 800, 210, AnchorLink.class);
        bind(a, b);
        group(drawn("rectButton", 50, 300, 100, 350, DraggableRect.class),
                drawn("ovlButton", 150, 300, 200, 350, DraggableEllipse.class));
        picture();

        final ObjectMapper json = new ObjectMapper();
        final String saved = json.writeValueAsString(slide().getChildren());
        final String bindings = json.writeValueAsString(PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings());
        final File file = new File(root, "shapes.ffxml");
        assertTrue(fx(() -> PrimaryPresenter.SLIDE_CONTAINER.saveProject("shapes", file)));
        ui(() -> {
            PrimaryPresenter.SLIDE_CONTAINER.newProject();
            PrimaryPresenter.SLIDE_CONTAINER.loadProject(file);
        });
        assertEquals(saved, json.writeValueAsString(slide().getChildren()));
        assertEquals(bindings, json.writeValueAsString(PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings()));
        assertEquals(8, shapes().size());
    }

    /** Draws with the tool and answers the new shape: of that kind, selected, where dragged, recorded. */
    private static DraggableShape drawn(String tool, double x1, double y1, double x2, double y2, Class<?> kind) {
        // The new shape is the one missing from before. Its class must match exactly, and it must
        // be selected.
        final List<DraggableShape> before = shapes();
        draw(tool, x1, y1, x2, y2);
        final DraggableShape shape = shapes().stream().filter(s -> !before.contains(s)).findFirst().get();
        assertEquals(kind, shape.getClass());
        assertTrue(shape.isEditable());
        ui(() -> {
            final Bounds b = shape.getNode().localToScene(shape.getNode().getBoundsInLocal());
            final Point2D from = byId("canvasGo").localToScene(x1, y1);
            final Point2D to = byId("canvasGo").localToScene(x2, y2);
            // For non-text shapes, the centre must sit within 2 pixels of the drag's midpoint and
            // the width must match the drag within 2 * stroke + 2. A width-3 stroke gives 8. Text
            // is only placed by its left edge. Drag points are given in canvasGo coordinates.
            final double slack = 2 * shape.getStrokeWidth() + 2;
            if (shape instanceof DraggableText) {
                assertEquals(from.getX(), b.getMinX(), slack);
            } else {
                assertEquals((from.getX() + to.getX()) / 2, b.getCenterX(), 2);
                assertEquals((from.getY() + to.getY()) / 2, b.getCenterY(), 2);
                assertEquals(to.getX() - from.getX(), b.getWidth(), slack);
            }
        });
        record(slide(), shape.getId());
        return shape;
    }

    private static SlideDto slide() {
        // Always reads the first thumbnail's slide.
        return fx(() -> ((Slide) ((HBox) byId("slideContainer")).getChildren().get(0)).getSlideDto());
    }

    private static DraggableObjectDto record(SlideDto slide, String id) {
        return slide.getChildren().stream().filter(d -> d.getId().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("no record of " + id));
    }

    private static void assertSelected(boolean a, boolean b, DraggableShape sa, DraggableShape sb) {
        assertEquals(List.of(a, b), List.of(sa.isEditable(), sb.isEditable()));
        assertEquals(a, sa.centerHandle.isVisible());
    }

    /** Selects the two shapes and groups them with the tool menu. */
    private static ShapeGroup group(DraggableShape a, DraggableShape b) {
        click(a, false);
        click(b, true);
        menu("toolButton", text("button.composeButton.text"));
        return (ShapeGroup) shapes().stream().filter(s -> s instanceof ShapeGroup).findFirst().get();
    }

    /** Clicks the canvas on the shape. */
    private static void click(DraggableShape shape, boolean shift) {
        ui(() -> {
            final Node node = shape instanceof ShapeGroup
                    ? ((DraggableShape) ((ShapeGroup) shape).getMembers().get(0)).getNode() : shape.getNode();
            final Bounds b = node.localToScene(node.getBoundsInLocal());
            final Point2D p = PrimaryPresenter.THE_CANVAS.sceneToLocal(b.getCenterX(), b.getMinY() + 3);
            mouse(PrimaryPresenter.THE_CANVAS, MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), MouseButton.PRIMARY, 1, shift);
        });
    }

    /** Fires the menu's item of that label, or its radio or check box. */
    private static void menu(String menu, String label) {
        final MenuButton button = byId(menu);
        ui(() -> {
            final ButtonBase control = control(button, label);
            if (control != null) {
                control.fire();
            } else {
                // Without a matching button, the first item whose content holds a Labeled with
                // that text is fired. Otherwise it fails with the missing label.
                button.getItems().stream().map(CustomMenuItem.class::cast).filter(i -> labelled(i.getContent(), label))
                        .findFirst().orElseThrow(() -> new AssertionError("no item " + label)).fire();
            }
        });
    }

    private static ButtonBase control(MenuButton button, String label) {
        // An HBox holding a single child is looked through to that child. Returns null when no
        // button, radio or check box has the text.
        return button.getItems().stream().map(i -> ((CustomMenuItem) i).getContent())
                .map(c -> c instanceof HBox && ((HBox) c).getChildren().size() == 1 ? ((HBox) c).getChildren().get(0) : c)
                .filter(c -> c instanceof ButtonBase && label.equals(((ButtonBase) c).getText()))
                .map(ButtonBase.class::cast).findFirst().orElse(null);
    }

    private static boolean labelled(Node node, String label) {
        // && binds tighter than ||, so this is a node with that text, or a parent with any
        // descendant that has it, searched depth first.
        return node instanceof Labeled && label.equals(((Labeled) node).getText()) || node instanceof Parent
                && ((Parent) node).getChildrenUnmodifiable().stream().anyMatch(c -> labelled(c, label));
    }

    /** Picks a colour as the picker does: its value, then its action. */
    private static void pick(EditButton edit, Color color) {
        // Setting the value alone runs no action, so an ActionEvent is fired at the picker as
        // well.
        edit.getColorPicker().setValue(color);
        edit.getColorPicker().fireEvent(new ActionEvent());
    }

    /** Picks a move mode as a user does: the combo box's value, which fires its action. */
    private static void mode(String key) {
        final ComboBox<String> box = byId("moveModel");
        ui(() -> box.setValue(text(key)));
    }

    private static void ui(Runnable action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    private static void at(Node node, javafx.event.EventType<MouseEvent> type, double x, double y) {
        mouse(node, type, x, y, MouseButton.PRIMARY, 1, false);
    }

    private static void dragHandle(DraggableShape shape, double dx, double dy) {
        final double x = shape.centerHandle.getCenterX();
        final double y = shape.centerHandle.getCenterY();
        drag(shape.centerHandle, x, y, x + dx, y + dy);
    }

    /** Presses on the circle, fires a drag event at each point (x, y...) and lets go there. */
    private static void drag(Circle circle, double... xy) {
        // last is the index of the final x. Every pair, the first included, is fired as a drag.
        // drag(c, 0, 0, 40, 30) presses at (0, 0), drags at (0, 0) and (40, 30), and releases at
        // (40, 30).
        final int last = xy.length - 2;
        ui(() -> {
            at(circle, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
            for (int i = 0; i <= last; i += 2) {
                at(circle, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
            }
            at(circle, MouseEvent.MOUSE_RELEASED, xy[last], xy[last + 1]);
        });
    }

    /** Presses and lets go of the handle in a rotation mode: the angle is asked. */
    private static Parent rotateDialog(DraggableShape shape) {
        final double x = shape.centerHandle.getCenterX();
        final double y = shape.centerHandle.getCenterY();
        // The press runs and completes inside ui. The release goes through later, and the angle
        // dialog it brings up is then found with dialog().
        ui(() -> at(shape.centerHandle, MouseEvent.MOUSE_PRESSED, x, y));
        later(() -> at(shape.centerHandle, MouseEvent.MOUSE_RELEASED, x, y));
        return dialog();
    }

    private static void answer(Parent dialog, String angle) {
        ui(() -> ((TextField) dialog.lookup(".text-field")).setText(angle));
        press(dialog, text("button.rotate.start"));
        sleep(100);
    }

    private static double[] ends(DraggableShape line) {
        // corners gives x1, y1, x2, y2, so indexes 0 and 2 are x and indexes 1 and 3 are y.
        return fx(() -> ((DraggableLine) line).corners());
    }

    private static void assertEnds(DraggableShape line, double... expected) {
        final double[] ends = ends(line);
        for (int i = 0; i < 4; i++) {
            // Each coordinate may differ by up to 0.5.
            assertEquals(expected[i], ends[i], 0.5, "end coordinate " + i);
        }
    }

    /** Drags a's end anchor onto b's start anchor with anchor binding on, and says OK. */
    private static void bind(AnchorLink a, AnchorLink b) {
        // Binding mode is turned on and a is selected. b's start is mapped into the coordinates of
        // a's end anchor. The drag runs through later, and its dialog is answered OK before the
        // release. Binding mode is turned off again at the end.
        menu("toolButton", text("anchor.bind.text"));
        click(a, false);
        final AnchorCircle end = a.getAnchor(AnchorType.END.name());
        final AnchorCircle start = b.getAnchor(AnchorType.START.name());
        final Point2D to = fx(() -> end.sceneToLocal(start.localToScene(start.getCenterX(), start.getCenterY())));
        final double x0 = end.getCenterX();
        final double y0 = end.getCenterY();
        ui(() -> at(end, MouseEvent.MOUSE_PRESSED, x0, y0));
        later(() -> at(end, MouseEvent.MOUSE_DRAGGED, to.getX(), to.getY()));
        press(dialog(), ButtonType.OK.getText());
        waitUntil("bound", () -> !dialogOpen());
        ui(() -> at(end, MouseEvent.MOUSE_RELEASED, to.getX(), to.getY()));
        menu("toolButton", text("anchor.bind.text"));
    }

    private static void scroll() {
        final Node canvas = PrimaryPresenter.THE_CANVAS;
        ui(() -> {
            final Point2D p = canvas.localToScene(1500, 900);
            // A scroll at canvas point (1500, 900) with shift held and a delta of 40 on both axes,
            // with no text units.
            canvas.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, p.getX(), p.getY(),
                    p.getX(), p.getY(), true, false, false, false, false, false, 0, 40, 0, 40,
                    ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
        });
    }

    /** A picture of the root folder put on the canvas: what runs once a picture is chosen and loaded. */
    private static void picture() throws Exception {
        final Method origin = PrimaryPresenter.class.getDeclaredMethod("originPic", Dialog.class, ImageView.class);
        origin.setAccessible(true);
        // originPic is given a fresh Dialog and a blank 20 by 20 image. The wait ends once a
        // DraggableImage is on the canvas.
        fx(() -> origin.invoke(PrimaryPresenter.PRIMARY_PRESENTER, new Dialog<>(), new ImageView(new WritableImage(20, 20))));
        waitUntil("picture", () -> shapes().stream().anyMatch(s -> s instanceof DraggableImage));
    }
}

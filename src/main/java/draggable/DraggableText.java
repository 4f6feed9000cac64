/*
 * Shows editable text on the canvas, placed by two shared DoubleProperty objects that drive the
 * Text node, a hidden TextField editor and the center handle together. A primary double-click on
 * the text opens the editor. Pressing Enter, or a mouse event the superclass does not handle,
 * closes it, registers the object with the canvas handler as TEXT and re-applies the stored paint
 * and width. For playback, createAnimations compares a saved DraggableTextDto with the current
 * state and returns fill, layout, position, path or rotation, and font-size animations.
 * onAnimationEnd then sets the state directly to the saved start point.
 */
package draggable;

import com.jalderel.animation.FontSizeTransition;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.anchor.AnchorCircle;
import app.anchor.AnchorHandle;
import app.paint.ops.PaintOp;
import canvas.CanvasHandler;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

/** A draggable text. */
public final class DraggableText extends DraggableShape {

    private final Text textNode;
    /**
     * Weight and posture are fixed so that applyStyle and the FontSizeTransition build the same
     * font face.
     */
    private final FontWeight fontWeight = FontWeight.BOLD;
    private final FontPosture fontPosture = FontPosture.REGULAR;
    /**
     * The references are kept as given, not copied, so whoever owns them moves the text, the
     * editor and the center handle by setting them.
     */
    private final DoubleProperty xProperty;
    private final DoubleProperty yProperty;
    private final TextField editor;

    /**
     * These hold the last values passed to applyStyle, so closing the editor can re-apply the same
     * style.
     */
    private Paint textPaint;
    private double strokeWidth;

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param startX the x-coordinate property for the text
     * @param startY the y-coordinate property for the text
     */
    public DraggableText(final CanvasHandler handler,
                         final DoubleProperty startX, final DoubleProperty startY) {
        super();
        this.handler = handler;
        this.xProperty = startX;
        this.yProperty = startY;

        // The handle starts at the text's start point and is visible only while the object is
        // selected.
        this.centerHandle = new AnchorHandle(this, Color.LIGHTYELLOW, xProperty.get(), yProperty.get());
        this.centerHandle.visibleProperty().bind(selectedProperty);

        textNode = new Text();
        textNode.setX(xProperty.get());
        textNode.setY(yProperty.get());

        editor = new TextField("");
        editor.setText(bundle.getString("draggableText.text.defaultString"));

        // The displayed text follows the editor. Because the property is bound, calling setText on
        // it directly would throw, which is why createAnimations checks isBound first.
        textNode.textProperty().bind(editor.textProperty());

        // The listeners fire only on change, so the editor is also placed once by hand below.
        xProperty.addListener((observable, oldValue, newValue)
                -> editor.setLayoutX(xProperty.get()));

        yProperty.addListener((observable, oldValue, newValue)
                -> editor.setLayoutY(yProperty.get()));

        editor.setLayoutX(xProperty.get());
        editor.setLayoutY(yProperty.get());
        // Enter commits the edit. Consuming the event keeps it from reaching other handlers.
        editor.setOnKeyPressed(ke -> {
            if(ke.getCode().equals(KeyCode.ENTER)) {
                editor.setVisible(false);

                handler.registerObject(this.getId(), PaintOp.TEXT);
                // re-apply the current style
                applyStyle(this.textPaint, this.strokeWidth);
                ke.consume();
            }
        });
        editor.setVisible(false);

        // this will animate the x and y
        // The text view location reflects the current panel location
        textNode.xProperty().bind(xProperty);
        // Once bound, the Text coordinates can change only through xProperty and yProperty, which
        // is how moveBy and the animations move the text.
        textNode.yProperty().bind(yProperty);

        centerYProperty.bind(yProperty);
        centerXProperty.bind(xProperty);

        getChildren().addAll(textNode, centerHandle, editor);

        // This must run after textNode exists, because the override installs a click handler on
        // it.
        onReady();

        this.linkedNode = this;
        // The random UUID becomes the ID that is passed to registerObject when an edit ends.
        this.setId(UUID.randomUUID().toString());
    }

    @Override
    protected void onReady() {
        super.onReady();
        // Only a primary-button double-click opens the editor. Single clicks pass through to the
        // normal drag and selection handling.
        textNode.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                // show the editor component
                editor.setVisible(true);
                editor.requestFocus();
                editor.selectAll();
                event.consume();
            }
        });
    }

    @Override
    public boolean handleMouse(MouseEvent event, Point2D localCoords) {
        // A mouse event the superclass leaves unhandled, such as a click elsewhere, commits an
        // open edit the same way Enter does.
        boolean handled = super.handleMouse(event, localCoords);
        if(!handled) {
            if (editor.isVisible()) {
                editor.setVisible(false);
                textNode.setVisible(true);
                this.handler.registerObject(this.getId(), PaintOp.TEXT);
                // re-apply the current style
                applyStyle(this.textPaint, this.strokeWidth);
            }
        }
        return handled;
    }

    @Override
    public void applyStyle(Paint value, double width) {
        super.applyStyle(value, width);
        textNode.setFill(value);
        // The font size is four times the width, so a width of 5 gives a 20-point font.
        // createAnimations relies on the same rule.
        textNode.setFont(Font.font("Microsoft YaHei", fontWeight, fontPosture, width * 4));
        this.textPaint = value;
        this.strokeWidth = width;
    }

    @Override
    public AnchorCircle getAnchor(String type) {
        // Text has no anchor points. This returns null, and setAnchor ignores its arguments.
        return null;
    }

    @Override
    public void setAnchor(String type, AnchorCircle anchor) {
    }

    @Override
    public void applyFill(Paint value, double width) {
        // For text, fill and style are the same operation.
        applyStyle(value, width);
    }

    @Override
    public Node getNode() {
        // This returns the Text node itself, not the group that also holds the handle and the
        // editor.
        return this.textNode;
    }

    //////////////// Saving /////////////////

    /**
     * Returns the current state of the text (including the draggable
     * shape state).
     *
     * @return a data transfer object containing the current state of the text
     */
    @Override
    public DraggableObjectDto toDto() {
        // The DTO records the start point and the shown text. writeTo adds the shared shape state.
        DraggableTextDto dto = new DraggableTextDto(xProperty.get(), this.yProperty.get(), textNode.getText());
        writeTo(dto);
        return dto;
    }

    @Override
    public List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> animations = new ArrayList<>();

        // Any other DTO type produces no animations.
        if(!(dto instanceof DraggableTextDto)) {
            return animations;
        }

        // construct animations of stroke color changing and shape changing if exists
        Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildTransitions(dto, time, subTimes);
        List<KeyValue> keyValueList = base.getKey().getKey();
        if(base.getKey().getValue() != null) {
            animations.addAll(base.getKey().getValue());
        }

        PathTransition pathTransition = base.getValue().getKey();
        Timeline rotateTransition = base.getValue().getValue();

        DraggableTextDto tdto = (DraggableTextDto) dto;

        // construct animation for position and style changing
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // Position key values are added only when the saved start point differs from the current
        // one.
        if(xProperty.get() != tdto.getStartX() || yProperty.get() != tdto.getStartY()) {
            keyValuePosList.add(new KeyValue(xProperty, tdto.getStartX()));
            keyValuePosList.add(new KeyValue(yProperty, tdto.getStartY()));
        }

        // if a path transition exists, it is used instead of the position key values;
        // otherwise, unless a rotation timeline exists, the position changes are merged into the key values
        if(pathTransition == null) {
            if(rotateTransition != null) {
                animations.add(rotateTransition);
            } else {
                keyValueList.addAll(keyValuePosList);
            }
        } else {
            animations.add(pathTransition);
        }

        // A single key frame at the scaled time animates the collected values. When it is reached,
        // its handler also sets the saved style and text.
        if(keyValueList.size() > 0) {
            Timeline animation = new Timeline(new KeyFrame(scaledTime(time, subTimes), actionEvent -> {
                if(dto.getStroke() == 1) {
                    this.applyStyle(Paint.valueOf(dto.getPaint()), dto.getWidth());
                } else {
                    applyStyle(Paint.valueOf(dto.getPaint()), dto.getWidth());
                }

                // the text node follows the editor while bound to it
                if(!textNode.textProperty().isBound()) {
                    textNode.setText(tdto.getTxt());
                }
                // Setting the editor's text also updates textNode through the binding.
                editor.setText(tdto.getTxt());

            }, keyValueList.toArray(new KeyValue[0])));
            // The number of repeats comes from scaledCycles for the given subTimes value.
            animation.setCycleCount(scaledCycles(subTimes));
            animations.add(animation);
        }

        // For example, a current size of 20 and a saved width of 6 give a transition from 20 to 24
        // over the given time. Both sizes are truncated to int, so 22.5 becomes 22.
        if(textNode.getFont().getSize() != dto.getWidth() * 4) {
            FontSizeTransition sizeTransition = new FontSizeTransition("Microsoft YaHei", fontWeight, fontPosture,
                textNode, (int) textNode.getFont().getSize(),
                (int) (dto.getWidth() * 4), time);
            animations.add(sizeTransition);
        }

        return animations;
    }

    ///////////////// Animation ////////////////
    @Override
    protected void onAnimationEnd(DraggableObjectDto dto) {
        super.onAnimationEnd(dto);

        if(!(dto instanceof DraggableTextDto)) {
            return;
        }

        DraggableTextDto tdto = (DraggableTextDto) dto;
        // This removes the offsets and transforms left by path or rotation animations before
        // setting the position properties, so the final position is not applied twice.
        textNode.setTranslateX(0);
        textNode.setTranslateY(0);
        textNode.getTransforms().clear();
        xProperty.set(tdto.getStartX());
        yProperty.set(tdto.getStartY());
    }

    @Override
    protected void setGroup(Group group) {
        // The text's point is first mapped to parent coordinates. If a group is given, the group's
        // mapping is used instead. The result is then applied as if an animation had ended there.
        Point2D orbit = textNode.localToParent(xProperty.get(), yProperty.get());

        if(group != null) {
            orbit = group.localToParent(xProperty.get(), yProperty.get());
        }

        DraggableObjectDto dto = new DraggableTextDto(orbit.getX(), orbit.getY(), textNode.getText());
        onAnimationEnd(dto);
    }

    @Override
    protected Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline> >
    buildTransitions(DraggableObjectDto dto, Duration time, int subTimes) {
        List<KeyValue> keyValueList = new ArrayList<>();
        List<Transition> transitionList = new ArrayList<>();
        PathTransition transition = null;
        Timeline timeline = null;
        // Layout key values are created only when the saved panel position differs from the
        // current layout.
        if(dto.getPanelX() != this.getLayoutX() || dto.getPanelY() != this.getLayoutY()) {
            keyValueList.add(new KeyValue(layoutXProperty(), dto.getPanelX()));
            keyValueList.add(new KeyValue(layoutYProperty(), dto.getPanelY()));
        }

        // Text is a Shape, so this branch runs and the fill, path and rotation steps are built.
        if(textNode instanceof Shape) {
            Shape shape = textNode;

            // A fill transition is built only when the current fill is a Color whose string form
            // differs from the saved paint string.
            if(shape.getFill() != null && !shape.getFill().toString().equals(dto.getPaint()) && shape.getFill() instanceof Color) {
                FillTransition fillTransition = new FillTransition(time, shape);
                fillTransition.setFromValue((Color) shape.getFill());
                fillTransition.setToValue(Color.valueOf(dto.getPaint()));
                fillTransition.setCycleCount(1);
                transitionList.add(fillTransition);
            }

            // The superclass helpers build these. Either may be null, and createAnimations handles
            // a null value.
            transition = buildPathTransition(dto, time, subTimes);
            timeline = buildRotateTimeline(dto, time, subTimes);
        }


        // Animation requests
        return new Pair<>(new Pair<>(keyValueList, transitionList), new Pair<>(transition, timeline));
    }

    //////////////// Loading/importing //////////
    /**
     * Create a draggable text from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the text
     * @return the created draggable text
     */
    public static DraggableText create(final CanvasHandler handler, DraggableTextDto dto) {
        // The DTO's own properties are passed in, so the new text and the DTO share one position.
        // Setting the editor's text then sets the displayed text.
        DraggableText draggableText = new DraggableText(handler,
            dto.getStartXProperty(),
            dto.getStartYProperty());
        draggableText.editor.setText(dto.getTxt());
        draggableText.readFrom(dto);

        return draggableText;
    }

    @Override
    public void moveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // Only the deltas are used. The center coordinates and the flag are ignored.
        this.xProperty.set(this.xProperty.get() + changeX);
        this.yProperty.set(this.yProperty.get() + changeY);
    }

    @Override
    public boolean canMoveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // A move is refused if x or y would drop below zero. For example, x = 3 with changeX = -5
        // gives -2, so the result is false.
        if(this.textNode.getX() + changeX < 0 || this.textNode.getY() + changeY < 0) {
            return false;
        }
        return true;
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        // The text's anchor point is converted to scene coordinates and aligned. The result holds
        // no anchor, or is null when alignPoint finds nothing to align to.
        XYDto xy = alignPoint(this.textNode.localToScene(this.textNode.getX(), this.textNode.getY()), sceneX, sceneY);
        if(xy != null) {
            return new Pair<>(xy, null);
        }
        return null;
    }
}

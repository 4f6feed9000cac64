package canvas;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;

import app.anchor.AnchorCircle;
import app.paint.ops.TransformOp;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

/** A draggable entity (on the panel). */
public interface Draggable {

    /**
     * Return a label describing this draggable.
     *
     * @return this draggable's label
     */
    String getLabel();

    /**
     * Change the visual highlighting for this object.
     *
     * @param on if true then be highlighted, otherwise not highlighted
     */
    void setHighlighted(boolean on);

    /**
     * Return whether this object can be edited.
     *
     * @return true if this draggable is editable
     */
    boolean isEditable();

    /**
     * Handle the mouse event.
     *
     * @param event  the mouse event
     * @param panelCoordinates the location of the screen coordinates relative to
     *                         the panel's coordinate space
     * @return true if this event was handled
     */
    boolean handleMouse(MouseEvent event, Point2D panelCoordinates);

    //////////////////// Saving to a file ///////////

    /**
     * Returns the current state of the draggable as a dto.
     *
     * @return a data transfer object containing the current state of the draggable
     */
    DraggableObjectDto toDto();

    ////////////// Presenting ////////////
    List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes);

    /** Show this draggable with a fade in.
     *
     * @return the fade
     */
    FadeTransition fadeIn(Duration duration);

    /** Hide this draggable with a fade out.
     *
     * @return the fade
     */
    FadeTransition fadeOut(Duration duration);

    ////////////////// Initializing ////////////////////

    void setMode(TransformOp mode);

    //////////////// Dragging ///////////////

    /** Return the scene graph node. */
    Node getNode();

    /**
     * Moves this draggable by some delta.
     *
     * @param deltaX1             the changing in location in x
     * @param deltaY              the changing in location in y
     * @param anchorX             the x-coordinate of the anchor
     * @param anchorY             the y-coordinate of the anchor
     * @param rotatePressedHandle an additional flag for the move
     */
    void moveBy(final int deltaX1, final int deltaY,
                final int anchorX, final int anchorY,
                final boolean rotatePressedHandle);

    /**
     * Determines if a draggable can be moved by the planned delta.
     *
     * @param deltaX1             the changing in location in x
     * @param deltaY              the changing in location in y
     * @param anchorX             the x-coordinate of the anchor
     * @param anchorY             the y-coordinate of the anchor
     * @param rotatePressedHandle an additional flag for the move
     * @return true if this draggable can be moved
     */
    boolean canMoveBy(final int deltaX1, final int deltaY,
                      final int anchorX, final int anchorY,
                      final boolean rotatePressedHandle);

    //////////////////// Selection ///////////////////

    /**
     * Tells whether this draggable is drawn as a stroke (not filled).
     *
     * @return true if the draggable is stroked
     */
    boolean isStroked();

    //////////////////// Various properties /////////////////

    Color getColor ();

    /**
     * The stroke width also sets text size: DraggableText draws its font at four times this width.
     */
    double getStrokeWidth();

    /**
     * Returns the mode last given to setMode.
     */
    TransformOp getMode();

    /**
     * For a text this does the same as applyStyle.
     */
    void applyFill(Paint fillPaint, double strokeWidth);

    /**
     * Implementations keep the paint and width so that they can be applied again later, for
     * example after a text edit ends.
     */
    void applyStyle(Paint fillPaint, double strokeWidth);

    /**
     * Returns this draggable to its initial state.
     */
    void reset();

    /**
     * May return null; a text has no anchors and always returns null for every position.
     */
    AnchorCircle getAnchor(String position);

    /**
     * Implementations without anchors may ignore this call, as the text does.
     */
    void setAnchor(String position, AnchorCircle anchor);
    /**
     * Sets the display scale of this draggable.
     */
    void setScale(double scale);
}

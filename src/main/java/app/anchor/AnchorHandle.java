/*
 * A round handle of radius 10, filled with the given colour at half opacity, that turns mouse
 * events into drags of its owner shape. A press stores the offset from the press point to the
 * circle's centre. Each drag moves the circle with the mouse, keeping that offset. A release ends
 * the drag through the owner. The cursor shows HAND on hover, MOVE while pressed and DEFAULT on
 * leaving.
 */
package app.anchor;

import com.jalderel.animation.views.PrimaryPresenter;
import draggable.DraggableShape;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

/** The centre handle of a shape: dragging it moves the shape, or sets its pivot, as the shape's mode says. */
public final class AnchorHandle extends Circle {

    public AnchorHandle(final DraggableShape owner, final Color color, final double x, final double y) {
        super(x, y, 10);

        setFill(color.deriveColor(1, 1, 1, 0.5));
        setStroke(color);
        setStrokeWidth(2);
        setStrokeType(StrokeType.OUTSIDE);

        // Shared by the press and drag handlers; it is an array so the lambdas can write to it.
        final double[] offset = new double[2];
        setOnMousePressed(evt -> {
            // record a delta distance for the drag and drop operation.
            offset[0] = getCenterX() - evt.getX();
            offset[1] = getCenterY() - evt.getY();
            getScene().setCursor(Cursor.MOVE);
            evt.consume();
        });
        setOnMouseReleased(evt -> {
            getScene().setCursor(Cursor.HAND);
            owner.finishDrag(true);
            evt.consume();
        });
        setOnMouseDragged((MouseEvent evt) -> {
            double newX = evt.getX() + offset[0];
            double newY = evt.getY() + offset[1];
            // Refuses any move that would let the circle touch or cross the canvas's preferred
            // size: with radius 10, newX 8 gives -2 and the move is dropped.
            if (newX - getRadius() <= 0 || newX + getRadius() >= PrimaryPresenter.THE_CANVAS.getPrefWidth()
                    || newY - getRadius() <= 0 || newY + getRadius() >= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
                evt.consume();
                return;
            }
            setCenterX(newX);
            setCenterY(newY);
            // The owner is given scene coordinates, while the circle itself is placed in its local
            // ones.
            owner.dragTo(evt.getSceneX(), evt.getSceneY());
            evt.consume();
        });
        setOnMouseEntered((MouseEvent evt) -> {
            // While the button is held, the cursor that the press set is left as it is.
            if (evt.isPrimaryButtonDown()) {
                return;
            }
            getScene().setCursor(Cursor.HAND);
            evt.consume();
        });
        setOnMouseExited((MouseEvent evt) -> {
            if (evt.isPrimaryButtonDown()) {
                return;
            }
            getScene().setCursor(Cursor.DEFAULT);
            evt.consume();
        });
    }
}

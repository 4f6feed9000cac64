/*
 * A draggable, half-transparent circle marks an anchor point on the canvas and pushes its centre
 * into the caller's x and y properties. Mouse handlers move it inside the canvas bounds and ask
 * the controller for a nearby anchor owned by another controller. If sticking is enabled and the
 * two nearly overlap, the user is asked to confirm before they are bound. Releasing ends the drag
 * through the controller, and a primary double click asks the controller to delete the circle.
 */
package app.anchor;

import i18n.Messages;
import canvas.AnchorController;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Alert;
import draggable.AnchorLink;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

public final class AnchorCircle extends Circle {

    private ResourceBundle resources = Messages.getBundle();
    
    private final AnchorController handler;
    private final AnchorType type;

    class DragDelta {
        double offsetX, offsetY;
    }

    public AnchorCircle(final AnchorType type, final AnchorController handler, final Color color, final DoubleProperty x, final DoubleProperty y) {
        super(x.get(), y.get(), 10);

        this.handler = handler;
        this.type = type;
        
        setFill(color.deriveColor(1, 1, 1, 0.5));
        setStroke(color);
        setStrokeWidth(2);
        setStrokeType(StrokeType.OUTSIDE);

        // From here x and y are one-way bound to the centre, so they follow every move and callers
        // can no longer set them directly.
        x.bind(centerXProperty());
        y.bind(centerYProperty());

        final DragDelta dragDelta = new DragDelta();
        // The offset keeps the grab point under the pointer: with the centre at 100 and a press at
        // 96 the offset is 4, so dragging to 150 puts the centre at 154.
        setOnMousePressed(evt -> {
            // record a delta distance for the drag and drop operation.
            dragDelta.offsetX = getCenterX() - evt.getX();
            dragDelta.offsetY = getCenterY() - evt.getY();
            getScene().setCursor(Cursor.MOVE);
            evt.consume();
        });
        setOnMouseReleased(evt -> {
            getScene().setCursor(Cursor.HAND);
            this.handler.finishDrag(false);
            evt.consume();
        });
        setOnMouseDragged((MouseEvent evt) -> {
            //按住鼠标并拖动才会被调用
            double newX = evt.getX() + dragDelta.offsetX;
            // With radius 10 and a canvas 800 wide, newX must lie strictly between 10 and 790;
            // otherwise the whole move is dropped, the Y part included.
            if (newX - getRadius() <= 0 || newX + getRadius() >= PrimaryPresenter.THE_CANVAS.getPrefWidth()) {
                evt.consume();
                return;
            }

            double newY = evt.getY() + dragDelta.offsetY;
            if (newY - getRadius() <= 0 || newY + getRadius() >= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
                evt.consume();
                return;
            }

            setCenterX(newX);
            setCenterY(newY);
            final AnchorCircle target = this.handler.findAnchor(this, newX, newY, evt.getSceneX(), evt.getSceneY());

            // An anchor found on the same controller is never offered for binding.
            if (target == null || target.handler == handler) {
                evt.consume();
                return;
            }

            if (!PrimaryPresenter.PRIMARY_PRESENTER.getStickOption()) {
                // With sticking off the circle still moves, but this path returns without
                // consuming the event.
                return;
            }

            // A bound centre means this anchor is already attached, so no second binding is
            // offered.
            if (centerXProperty().isBound()) {
                return;
            }

            // offer to bind the two anchors when they almost overlap
            if (Math.abs(getCenterX() - target.getCenterX()) < 5 && Math.abs(getCenterY() - target.getCenterY()) < 5) {
                // Both axes must differ by under 5 pixels; showAndWait blocks the drag handler
                // until the user answers, and only OK binds.
                final Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION, resources.getString("anchor.bind.tip"));
                final Optional<ButtonType> rs = alert.showAndWait();
                if (rs.isPresent() && rs.get().equals(ButtonType.OK)) {
                    // Two links bind through bindTo; otherwise the centres are bound both ways and
                    // the controller records the pair by label and anchor type.
                    if (this.handler instanceof AnchorLink && target.handler instanceof AnchorLink) {
                        ((AnchorLink) this.handler).bindTo((AnchorLink) target.handler, this, target);
                    } else {
                        target.centerXProperty().bindBidirectional(centerXProperty());
                        target.centerYProperty().bindBidirectional(centerYProperty());
                        this.handler.bindAnchors(this.handler.getLabel(), this.type, target.handler.getLabel(), target.type);
                    }
                }
            }
            evt.consume();
        });
        // While the primary button is held, entering and exiting leave the cursor alone, so the
        // MOVE cursor set on press survives the drag.
        setOnMouseEntered((MouseEvent evt) -> {
            //进入
            if (evt.isPrimaryButtonDown()) {
                return;
            }
            getScene().setCursor(Cursor.HAND);
            evt.consume();
        });
        setOnMouseExited((MouseEvent evt) -> {
            //离开，恢复光标样式
            if (evt.isPrimaryButtonDown()) {
                return;
            }
            getScene().setCursor(Cursor.DEFAULT);
            evt.consume();
        });

        setOnMouseClicked(t -> {
            if (t.getButton().equals(MouseButton.PRIMARY)) {
                // Single clicks fall through unconsumed.
                if (t.getClickCount() == 2) {
                    this.handler.delete(this);
                    t.consume();
                }
            }
        });

    }

    /**
     * Same two-way centre binding as the confirmed drag, but the controller is not told about the
     * pair.
     */
    public final void bindCenterTo(AnchorCircle target) {
        target.centerXProperty().bindBidirectional(centerXProperty());
        target.centerYProperty().bindBidirectional(centerYProperty());
    }
}

package canvas;

import app.anchor.AnchorCircle;
import app.anchor.AnchorType;

/** The owner of anchors and handles: what an anchor or handle asks of its shape. */
public interface AnchorController {

    /**
     * @return the label (id) of the owner
     */
    String getLabel();

    /**
     * Drags the owner's handle to the given scene point.
     *
     * @return true if the owner was moved
     */
    boolean dragTo(double sceneX, double sceneY);

    /**
     * Ends a drag.
     *
     * @param isPivot true if the centre handle was dragged, false for an anchor
     */
    void finishDrag(boolean isPivot);

    /** Deletes the owner; called when one of its anchors is double-clicked. */
    void delete(AnchorCircle anchor);

    /** Finds another shape's anchor lined up with the dragged anchor. */
    AnchorCircle findAnchor(Object source, double newCenterX, double newCenterY, double sceneX, double sceneY);

    void bindAnchors(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType);

    /** Asks the rotation angle and rotates the owner. */
    void promptRotate();
}

package draggable;

import com.jalderel.animation.paint.dto.DraggableBoxDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.Arrays;

import app.anchor.AnchorCircle;
import canvas.CanvasHandler;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.util.Pair;

/** A draggable shape drawn in the box between two corners: the rectangle, the ellipse, the line and the picture. */
abstract class DraggableBox extends AnchoredShape {

    protected final DoubleBinding left;
    protected final DoubleBinding top;
    protected final DoubleBinding width;
    protected final DoubleBinding height;

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param startX the x-coordinate property of the start corner
     * @param startY the y-coordinate property of the start corner
     * @param endX the x-coordinate property of the end corner
     * @param endY the y-coordinate property of the end corner
     * @param node the node drawn in the box
     * @param anchored whether an anchor at each corner reshapes the box
     */
    DraggableBox(final CanvasHandler handler,
                 final DoubleProperty startX, final DoubleProperty startY,
                 final DoubleProperty endX, final DoubleProperty endY,
                 final Node node, final boolean anchored) {
        super(handler, node, Arrays.asList(startX, startY, endX, endY), anchored);
        // the corners of the box: the anchors' centres when the box has anchors
        DoubleProperty x1 = coordinates.get(0);
        DoubleProperty y1 = coordinates.get(1);
        DoubleProperty x2 = coordinates.get(2);
        DoubleProperty y2 = coordinates.get(3);

        // the box is the same whichever way it was dragged
        left = Bindings.createDoubleBinding(() -> Math.min(x1.get(), x2.get()), x1, x2);
        top = Bindings.createDoubleBinding(() -> Math.min(y1.get(), y2.get()), y1, y2);
        width = Bindings.createDoubleBinding(() -> Math.abs(x2.get() - x1.get()), x1, x2);
        height = Bindings.createDoubleBinding(() -> Math.abs(y2.get() - y1.get()), y1, y2);
        centerXProperty.bind(x1.add(x2).divide(2));
        centerYProperty.bind(y1.add(y2).divide(2));

        addHandle();
        // the handle follows the centre when the shape moves
        centerXProperty.addListener((observable, oldValue, newValue)
                -> centerHandle.setCenterX(newValue.doubleValue()));
        centerYProperty.addListener((observable, oldValue, newValue)
                -> centerHandle.setCenterY(newValue.doubleValue()));
    }

    static double[] corners(DraggableBoxDto dto) {
        return new double[] {dto.getStartX(), dto.getStartY(), dto.getEndX(), dto.getEndY()};
    }

    /** @return the corners {startX, startY, endX, endY} of the box */
    final double[] corners() {
        return coordinates.stream().mapToDouble(DoubleProperty::get).toArray();
    }

    @Override
    Transform nodeTransform() {
        // the node's translation and transforms (not its scale: a picture mirrors itself by it)
        Node node = getNode();
        Transform transform = new Translate(node.getTranslateX(), node.getTranslateY());
        for (Transform t : node.getTransforms()) {
            transform = transform.createConcatenation(t);
        }
        return transform;
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        Pair<XYDto, AnchorCircle> pair;
        XYDto xy;
        if ((pair = super.alignTo(sceneX, sceneY)) == null
                && (xy = alignPoint(getNode().localToScene(centerXProperty.get(), centerYProperty.get()), sceneX, sceneY)) != null) {
            pair = new Pair<>(xy, null);
        }
        return pair;
    }
}

package draggable;

import com.jalderel.animation.paint.dto.DraggableBoxDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.anchor.AnchorCircle;
import app.anchor.AnchorHandle;
import app.anchor.AnchorType;
import canvas.CanvasHandler;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.util.Duration;
import javafx.util.Pair;

/** A draggable shape drawn in the box between two corners: the rectangle, the ellipse and the picture. */
abstract class DraggableBox extends DraggableShape {

    private final Node node;
    private final AnchorCircle startAnchor;
    private final AnchorCircle endAnchor;

    /** the corners of the box: the anchors' centres when the box has anchors */
    private final DoubleProperty x1;
    private final DoubleProperty y1;
    private final DoubleProperty x2;
    private final DoubleProperty y2;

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
        super();
        this.handler = handler;
        this.node = node;
        getChildren().add(node);

        if (anchored) {
            startAnchor = new AnchorCircle(AnchorType.START, this, Color.GOLD, startX, startY);
            endAnchor = new AnchorCircle(AnchorType.END, this, Color.GOLD, endX, endY);
            startAnchor.visibleProperty().bind(selectedProperty);
            endAnchor.visibleProperty().bind(selectedProperty);
            getChildren().addAll(startAnchor, endAnchor);
            x1 = startAnchor.centerXProperty();
            y1 = startAnchor.centerYProperty();
            x2 = endAnchor.centerXProperty();
            y2 = endAnchor.centerYProperty();
        } else {
            startAnchor = null;
            endAnchor = null;
            x1 = startX;
            y1 = startY;
            x2 = endX;
            y2 = endY;
        }

        // the box is the same whichever way it was dragged
        left = Bindings.createDoubleBinding(() -> Math.min(x1.get(), x2.get()), x1, x2);
        top = Bindings.createDoubleBinding(() -> Math.min(y1.get(), y2.get()), y1, y2);
        width = Bindings.createDoubleBinding(() -> Math.abs(x2.get() - x1.get()), x1, x2);
        height = Bindings.createDoubleBinding(() -> Math.abs(y2.get() - y1.get()), y1, y2);
        centerXProperty.bind(x1.add(x2).divide(2));
        centerYProperty.bind(y1.add(y2).divide(2));

        this.centerHandle = new AnchorHandle(this, Color.LIGHTYELLOW, centerXProperty.get(), centerYProperty.get());
        this.centerHandle.visibleProperty().bind(selectedProperty);
        // the handle follows the centre when the shape moves
        centerXProperty.addListener((observable, oldValue, newValue)
                -> centerHandle.setCenterX(newValue.doubleValue()));
        centerYProperty.addListener((observable, oldValue, newValue)
                -> centerHandle.setCenterY(newValue.doubleValue()));
        getChildren().add(centerHandle);

        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    /**
     * @param dto a record
     * @return the corners {startX, startY, endX, endY} the record holds, or null if it is not a record of this kind
     */
    abstract double[] cornersOf(DraggableObjectDto dto);

    static double[] corners(DraggableBoxDto dto) {
        return new double[] {dto.getStartX(), dto.getStartY(), dto.getEndX(), dto.getEndY()};
    }

    /** @return the corners {startX, startY, endX, endY} of the box */
    final double[] corners() {
        return new double[] {x1.get(), y1.get(), x2.get(), y2.get()};
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public AnchorCircle getAnchor(String type) {
        if (AnchorType.START.name().equals(type)) {
            return startAnchor;
        }
        if (AnchorType.END.name().equals(type)) {
            return endAnchor;
        }
        return null;
    }

    @Override
    public void setAnchor(String type, AnchorCircle anchor) {
        AnchorCircle own;
        if ((own = getAnchor(type)) != null) {
            own.bindCenterTo(anchor);
        }
    }

    @Override
    public List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> animations = new ArrayList<>();

        double[] corners;
        if ((corners = cornersOf(dto)) == null) {
            return animations;
        }

        // construct animations of stroke color changing and shape changing if exists
        Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base;
        List<KeyValue> keyValueList = (base = buildTransitions(dto, time, subTimes)).getKey().getKey();
        if (base.getKey().getValue() != null) {
            animations.addAll(base.getKey().getValue());
        }

        PathTransition pathTransition = base.getValue().getKey();
        Timeline rotateTransition = base.getValue().getValue();

        // construct animation for position and size changing
        List<KeyValue> keyValueBoxList = new ArrayList<>();
        DoubleProperty[] box = {x1, y1, x2, y2};
        for (int i = 0; i < box.length; i++) {
            if (box[i].get() != corners[i]) {
                keyValueBoxList.add(new KeyValue(box[i], corners[i]));
            }
        }

        // if a path transition exists, it is used instead of the box key values;
        // otherwise, unless a rotation timeline exists, the box changes are merged into the key values
        if (pathTransition == null) {
            if (rotateTransition != null) {
                animations.add(rotateTransition);
            } else {
                keyValueList.addAll(keyValueBoxList);
            }
        } else {
            animations.add(pathTransition);
        }

        if (keyValueList.size() > 0) {
            Timeline animation;
            (animation = new Timeline(new KeyFrame(scaledTime(time, subTimes), actionEvent -> {
                applyStyle(Paint.valueOf(dto.getStrokePaint()), dto.getWidth());
                if (dto.getStroke() != 1) {
                    refreshStyle(Paint.valueOf(dto.getPaint()), dto.getWidth());
                }
            }, keyValueList.toArray(new KeyValue[0])))).setCycleCount(scaledCycles(subTimes));
            animations.add(animation);
        }

        return animations;
    }

    @Override
    protected void onAnimationEnd(DraggableObjectDto dto) {
        super.onAnimationEnd(dto);

        double[] corners;
        if ((corners = cornersOf(dto)) != null) {
            settle(corners);
        }
    }

    // Puts the box between the given corners, the node's transforms cleared.
    private void settle(double... corners) {
        node.setTranslateX(0);
        node.setTranslateY(0);
        node.getTransforms().clear();
        x1.set(corners[0]);
        y1.set(corners[1]);
        x2.set(corners[2]);
        y2.set(corners[3]);
    }

    @Override
    protected void setGroup(Group group) {
        // the node's translation and transforms (not its scale: a picture mirrors itself by it)
        Transform transform = new Translate(node.getTranslateX(), node.getTranslateY());
        for (Transform t : node.getTransforms()) {
            transform = transform.createConcatenation(t);
        }
        if (group != null) {
            transform = group.getLocalToParentTransform();
        }
        Point2D start = transform.transform(x1.get(), y1.get());
        Point2D end = transform.transform(x2.get(), y2.get());
        settle(start.getX(), start.getY(), end.getX(), end.getY());
    }

    @Override
    public void moveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        x1.set(x1.get() + changeX);
        y1.set(y1.get() + changeY);
        x2.set(x2.get() + changeX);
        y2.set(y2.get() + changeY);
    }

    @Override
    public boolean canMoveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        return left.get() + changeX >= 0 && top.get() + changeY >= 0;
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        XYDto xy;
        for (AnchorCircle anchor : new AnchorCircle[] {startAnchor, endAnchor}) {
            if (anchor != null && (xy = alignPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY)) != null) {
                return new Pair<>(xy, anchor);
            }
        }
        if ((xy = alignPoint(node.localToScene(centerXProperty.get(), centerYProperty.get()), sceneX, sceneY)) != null) {
            return new Pair<>(xy, null);
        }
        return null;
    }
}

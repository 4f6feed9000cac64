package draggable;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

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
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;

/** A draggable shape through points, an anchor at the first and the last that reshapes it when it has anchors. */
abstract class AnchoredShape extends DraggableShape {

    private final Node node;
    private final AnchorCircle startAnchor;
    private final AnchorCircle endAnchor;

    /** the coordinates x0, y0, x1, y1... of the points: the anchors' centres at the ends when the shape has anchors */
    protected final List<DoubleProperty> coordinates;

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param node the node drawn
     * @param coordinates the coordinate properties x0, y0, x1, y1... of the points
     * @param anchored whether an anchor at each end reshapes the shape
     */
    AnchoredShape(final CanvasHandler handler, final Node node, final List<DoubleProperty> coordinates, final boolean anchored) {
        super();
        this.handler = handler;
        this.node = node;
        this.coordinates = coordinates;
        getChildren().add(node);

        if (anchored) {
            // This is the index of the last point's x. For a line with x0, y0, x1, y1 it is 2, so
            // the end anchor takes coordinates 2 and 3. With a single point, both anchors sit on
            // it.
            int last = coordinates.size() - 2;
            startAnchor = new AnchorCircle(AnchorType.START, this, Color.GOLD, coordinates.get(0), coordinates.get(1));
            endAnchor = new AnchorCircle(AnchorType.END, this, Color.GOLD, coordinates.get(last), coordinates.get(last + 1));
            // The anchors are shown only while the shape is selected.
            startAnchor.visibleProperty().bind(selectedProperty);
            endAnchor.visibleProperty().bind(selectedProperty);
            getChildren().addAll(startAnchor, endAnchor);
            // The list's ends are replaced by the anchors' own centre properties. Setting those
            // coordinates then moves the anchors, and dragging an anchor moves the point. The list
            // must accept set.
            coordinates.set(0, startAnchor.centerXProperty());
            coordinates.set(1, startAnchor.centerYProperty());
            coordinates.set(last, endAnchor.centerXProperty());
            coordinates.set(last + 1, endAnchor.centerYProperty());
        } else {
            startAnchor = null;
            endAnchor = null;
        }

        this.linkedNode = this;
        // Each shape made here gets a fresh random id.
        this.setId(UUID.randomUUID().toString());
    }

    /** Adds the centre handle at the centre, shown while the shape is selected. */
    protected final void addHandle() {
        // The handle takes the centre's values at this moment, not its properties.
        this.centerHandle = new AnchorHandle(this, Color.LIGHTYELLOW, centerXProperty.get(), centerYProperty.get());
        this.centerHandle.visibleProperty().bind(selectedProperty);
        getChildren().add(centerHandle);
    }

    /**
     * @param dto a record
     * @return the coordinates x0, y0, x1, y1... the record holds, or null if it is not a record of this kind
     */
    abstract double[] coordinatesOf(DraggableObjectDto dto);

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public AnchorCircle getAnchor(String type) {
        // The type is compared by the enum's name. An unknown type gives null, and so does either
        // type on a shape without anchors.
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
        AnchorCircle own = getAnchor(type);
        // A type this shape has no anchor for is ignored.
        if (own != null) {
            own.bindCenterTo(anchor);
        }
    }

    ///////////////// Animation ////////////////

    @Override
    public List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> animations = new ArrayList<>();

        double[] values = coordinatesOf(dto);
        // A record of another kind gives no animations at all.
        if (values == null) {
            return animations;
        }

        // construct animations of stroke color changing and shape changing if exists
        Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildTransitions(dto, time, subTimes);
        List<KeyValue> keyValueList = base.getKey().getKey();
        if (base.getKey().getValue() != null) {
            animations.addAll(base.getKey().getValue());
        }

        PathTransition pathTransition = base.getValue().getKey();
        Timeline rotateTransition = base.getValue().getValue();

        // if a path transition exists, it is used instead of the points moving;
        // otherwise, unless a rotation timeline exists, the points moving is merged into the key values
        if (pathTransition != null) {
            animations.add(pathTransition);
        } else if (rotateTransition != null) {
            animations.add(rotateTransition);
        } else {
            for (int i = 0; i < coordinates.size(); i++) {
                // Only coordinates that differ exactly from the record get a key value. The record
                // must hold at least as many values as the shape has coordinates.
                if (coordinates.get(i).get() != values[i]) {
                    keyValueList.add(new KeyValue(coordinates.get(i), values[i]));
                }
            }
        }

        if (keyValueList.size() > 0) {
            // The frame's action runs when the frame is reached, so the record's stroke is applied
            // after the points have moved. The fill is applied only when the record's stroke value
            // is not 1.
            Timeline animation = new Timeline(new KeyFrame(scaledTime(time, subTimes), actionEvent -> {
                applyStyle(Paint.valueOf(dto.getStrokePaint()), dto.getWidth());
                if (dto.getStroke() != 1) {
                    applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth());
                }
            }, keyValueList.toArray(new KeyValue[0])));
            animation.setCycleCount(scaledCycles(subTimes));
            animations.add(animation);
        }

        return animations;
    }

    @Override
    protected void onAnimationEnd(DraggableObjectDto dto) {
        // The base state is restored first, and then the points take the record's coordinates.
        super.onAnimationEnd(dto);

        double[] values = coordinatesOf(dto);
        if (values != null) {
            settle(values);
        }
    }

    // Puts the points at the given coordinates, the node's transforms cleared.
    void settle(double... values) {
        // The path or rotation transforms left by an animation are cleared before the points are
        // set. Without this the shape would stand offset from its coordinates. Fewer values than
        // coordinates throws; extra values are ignored.
        node.setTranslateX(0);
        node.setTranslateY(0);
        node.getTransforms().clear();
        for (int i = 0; i < coordinates.size(); i++) {
            coordinates.get(i).set(values[i]);
        }
    }

    /** @return the node's transform that goes into the points when the shape leaves no group */
    Transform nodeTransform() {
        return node.getLocalToParentTransform();
    }

    @Override
    protected void setGroup(Group group) {
        // Every point is mapped through the transform, and settle then clears the node's
        // transforms. The transform is baked into the coordinates. For example, a translate of
        // (10, 5) moves the point (3, 4) to (13, 9).
        Transform transform = group == null ? nodeTransform() : group.getLocalToParentTransform();
        double[] values = new double[coordinates.size()];
        // The coordinates are read in x, y pairs, so their count must be even.
        for (int i = 0; i < values.length; i += 2) {
            Point2D moved = transform.transform(coordinates.get(i).get(), coordinates.get(i + 1).get());
            values[i] = moved.getX();
            values[i + 1] = moved.getY();
        }
        settle(values);
    }

    @Override
    public void moveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        for (int i = 0; i < coordinates.size(); i++) {
            DoubleProperty coordinate = coordinates.get(i);
            // Even indices are x and odd indices are y.
            coordinate.set(coordinate.get() + (i % 2 == 0 ? changeX : changeY));
        }
    }

    @Override
    public boolean canMoveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // A move is allowed only while no point would go left of 0 or above 0. With a least x of
        // 4, a changeX of -5 gives -1 and is refused.
        return least(0) + changeX >= 0 && least(1) + changeY >= 0;
    }

    // The least x (axis 0) or y (axis 1) of the points.
    private double least(int axis) {
        // With no points the minimum is empty, and getAsDouble throws.
        return IntStream.range(0, coordinates.size() / 2).mapToDouble(i -> coordinates.get(2 * i + axis).get()).min().getAsDouble();
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        XYDto xy;
        // The start anchor is tried before the end anchor, and the first that aligns wins. A shape
        // without anchors never aligns.
        for (AnchorCircle anchor : new AnchorCircle[] {startAnchor, endAnchor}) {
            if (anchor != null && (xy = alignPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY)) != null) {
                return new Pair<>(xy, anchor);
            }
        }
        return null;
    }
}

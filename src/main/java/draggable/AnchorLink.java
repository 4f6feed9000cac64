package draggable;

import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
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
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polyline;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A draggable free-hand path through its points, an anchor at each end that reshapes it.
 * Paths traced from a picture have no anchors: they are drawn by the hundred and grouped.
 */
public final class AnchorLink extends DraggableShape {

    private final Polyline polyline = new Polyline();
    private final boolean traced;
    private final AnchorCircle startAnchor;
    private final AnchorCircle endAnchor;

    /** the coordinates x0, y0, x1, y1... of the points: the anchors' centres at the ends when the path has anchors */
    private final List<DoubleProperty> coordinates = new ArrayList<>();

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param points the points of the path
     * @param traced true for a path traced from a picture: no anchors at its ends
     */
    public AnchorLink(final CanvasHandler handler, final List<Point2D> points, final boolean traced) {
        super();
        this.handler = handler;
        this.traced = traced;
        for (Point2D point : points) {
            polyline.getPoints().addAll(point.getX(), point.getY());
            coordinates.add(new SimpleDoubleProperty(point.getX()));
            coordinates.add(new SimpleDoubleProperty(point.getY()));
        }
        getChildren().add(polyline);

        if (traced) {
            startAnchor = null;
            endAnchor = null;
        } else {
            int last = coordinates.size() - 2;
            startAnchor = new AnchorCircle(AnchorType.START, this, Color.GOLD, coordinates.get(0), coordinates.get(1));
            endAnchor = new AnchorCircle(AnchorType.END, this, Color.GOLD, coordinates.get(last), coordinates.get(last + 1));
            startAnchor.visibleProperty().bind(selectedProperty);
            endAnchor.visibleProperty().bind(selectedProperty);
            getChildren().addAll(startAnchor, endAnchor);
            coordinates.set(0, startAnchor.centerXProperty());
            coordinates.set(1, startAnchor.centerYProperty());
            coordinates.set(last, endAnchor.centerXProperty());
            coordinates.set(last + 1, endAnchor.centerYProperty());
        }
        for (int i = 0; i < coordinates.size(); i++) {
            final int index = i;
            coordinates.get(i).addListener((observable, oldValue, newValue)
                    -> polyline.getPoints().set(index, newValue.doubleValue()));
        }

        ObjectBinding<XYDto> center = Bindings.createObjectBinding(
            () -> new DraggableFreeDrawDto(points(), traced).findCenterXYDto(), polyline.getPoints());
        centerXProperty.bind(Bindings.createDoubleBinding(() -> center.get().getX(), center));
        centerYProperty.bind(Bindings.createDoubleBinding(() -> center.get().getY(), center));

        this.centerHandle = new AnchorHandle(this, Color.LIGHTYELLOW, centerXProperty.get(), centerYProperty.get());
        this.centerHandle.visibleProperty().bind(selectedProperty);
        getChildren().add(centerHandle);

        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    /** @return the points of the path */
    private List<XYDto> points() {
        List<XYDto> points = new ArrayList<>();
        for (int i = 0; i < coordinates.size(); i += 2) {
            points.add(new XYDto(coordinates.get(i).get(), coordinates.get(i + 1).get()));
        }
        return points;
    }

    /**
     * Joins this path to another at the anchors found overlapping: the other's anchor
     * follows this one, and the binding is recorded.
     *
     * @param other the other path
     * @param myAnchor the anchor of this path
     * @param otherAnchor the anchor of the other path
     */
    public void bindTo(AnchorLink other, AnchorCircle myAnchor, AnchorCircle otherAnchor) {
        myAnchor.bindCenterTo(otherAnchor);
        bindAnchors(getLabel(), typeOf(myAnchor), other.getLabel(), other.typeOf(otherAnchor));
    }

    private AnchorType typeOf(AnchorCircle anchor) {
        return anchor == startAnchor ? AnchorType.START : AnchorType.END;
    }

    @Override
    public Node getNode() {
        return polyline;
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

    //////////////// Saving /////////////////

    @Override
    public DraggableObjectDto toDto() {
        DraggableFreeDrawDto dto = new DraggableFreeDrawDto(points(), traced);
        writeTo(dto);
        return dto;
    }

    ///////////////// Animation ////////////////

    @Override
    public List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> animations = new ArrayList<>();

        if (!(dto instanceof DraggableFreeDrawDto)) {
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

        // construct animation for the points moving
        List<KeyValue> keyValuePointList = new ArrayList<>();
        List<XYDto> points = ((DraggableFreeDrawDto) dto).getPoints();
        for (int i = 0; i < coordinates.size(); i++) {
            double value = i % 2 == 0 ? points.get(i / 2).getX() : points.get(i / 2).getY();
            if (coordinates.get(i).get() != value) {
                keyValuePointList.add(new KeyValue(coordinates.get(i), value));
            }
        }

        // if a path transition exists, it is used instead of the point key values;
        // otherwise, unless a rotation timeline exists, the point changes are merged into the key values
        if (pathTransition == null) {
            if (rotateTransition != null) {
                animations.add(rotateTransition);
            } else {
                keyValueList.addAll(keyValuePointList);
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

        if (dto instanceof DraggableFreeDrawDto) {
            settle(((DraggableFreeDrawDto) dto).getPoints());
        }
    }

    // Puts the path through the given points, the polyline's transforms cleared and the handle at its centre.
    private void settle(List<XYDto> points) {
        polyline.setTranslateX(0);
        polyline.setTranslateY(0);
        polyline.getTransforms().clear();
        for (int i = 0; i < coordinates.size(); i++) {
            coordinates.get(i).set(i % 2 == 0 ? points.get(i / 2).getX() : points.get(i / 2).getY());
        }
        placeHandle();
    }

    private void placeHandle() {
        centerHandle.setCenterX(centerXProperty.get());
        centerHandle.setCenterY(centerYProperty.get());
    }

    @Override
    protected void setGroup(Group group) {
        Transform transform = group == null ? polyline.getLocalToParentTransform() : group.getLocalToParentTransform();
        List<XYDto> points = new ArrayList<>();
        for (XYDto point : points()) {
            Point2D moved = transform.transform(point.getX(), point.getY());
            points.add(new XYDto(moved.getX(), moved.getY()));
        }
        settle(points);
    }

    //////////////// Loading/importing //////////

    /**
     * Create a free-hand path from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the path
     * @return the created path
     */
    public static AnchorLink create(final CanvasHandler handler, final DraggableFreeDrawDto dto) {
        List<Point2D> points = new ArrayList<>();
        for (XYDto point : dto.getPoints()) {
            points.add(new Point2D(point.getX(), point.getY()));
        }
        AnchorLink link = new AnchorLink(handler, points, dto.isTraced());
        link.readFrom(dto);
        return link;
    }

    @Override
    public void moveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        for (int i = 0; i < coordinates.size(); i++) {
            DoubleProperty coordinate = coordinates.get(i);
            coordinate.set(coordinate.get() + (i % 2 == 0 ? changeX : changeY));
        }
        placeHandle();
    }

    @Override
    public boolean canMoveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        List<XYDto> points = points();
        return points.stream().mapToDouble(XYDto::getX).min().getAsDouble() + changeX >= 0
                && points.stream().mapToDouble(XYDto::getY).min().getAsDouble() + changeY >= 0;
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        XYDto xy;
        for (AnchorCircle anchor : new AnchorCircle[] {startAnchor, endAnchor}) {
            if (anchor != null && (xy = alignPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY)) != null) {
                return new Pair<>(xy, anchor);
            }
        }
        return null;
    }
}

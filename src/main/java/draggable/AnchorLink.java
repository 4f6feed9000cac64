package draggable;

import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;

import app.anchor.AnchorCircle;
import app.anchor.AnchorType;
import canvas.CanvasHandler;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.shape.Polyline;

/**
 * A draggable free-hand path through its points, an anchor at each end that reshapes it.
 * Paths traced from a picture have no anchors: they are drawn by the hundred and grouped.
 */
public final class AnchorLink extends AnchoredShape {

    private final boolean traced;

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param points the points of the path
     * @param traced true for a path traced from a picture: no anchors at its ends
     */
    public AnchorLink(final CanvasHandler handler, final List<Point2D> points, final boolean traced) {
        super(handler, new Polyline(), propertiesOf(points), !traced);
        this.traced = traced;
        Polyline polyline = (Polyline) getNode();
        for (int i = 0; i < coordinates.size(); i++) {
            final int index = i;
            polyline.getPoints().add(coordinates.get(i).get());
            coordinates.get(i).addListener((observable, oldValue, newValue)
                    -> polyline.getPoints().set(index, newValue.doubleValue()));
        }

        ObjectBinding<XYDto> center = Bindings.createObjectBinding(
            () -> new DraggableFreeDrawDto(points(), traced).findCenterXYDto(), polyline.getPoints());
        centerXProperty.bind(Bindings.createDoubleBinding(() -> center.get().getX(), center));
        centerYProperty.bind(Bindings.createDoubleBinding(() -> center.get().getY(), center));
        addHandle();
    }

    // The coordinate properties x0, y0, x1, y1... of the given points.
    private static List<DoubleProperty> propertiesOf(List<Point2D> points) {
        List<DoubleProperty> coordinates = new ArrayList<>();
        for (Point2D point : points) {
            coordinates.add(new SimpleDoubleProperty(point.getX()));
            coordinates.add(new SimpleDoubleProperty(point.getY()));
        }
        return coordinates;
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
        return anchor == getAnchor(AnchorType.START.name()) ? AnchorType.START : AnchorType.END;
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
    double[] coordinatesOf(DraggableObjectDto dto) {
        if (!(dto instanceof DraggableFreeDrawDto)) {
            return null;
        }
        List<XYDto> points = ((DraggableFreeDrawDto) dto).getPoints();
        double[] values = new double[points.size() * 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = i % 2 == 0 ? points.get(i / 2).getX() : points.get(i / 2).getY();
        }
        return values;
    }

    @Override
    void settle(double... values) {
        super.settle(values);
        placeHandle();
    }

    private void placeHandle() {
        centerHandle.setCenterX(centerXProperty.get());
        centerHandle.setCenterY(centerYProperty.get());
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
        super.moveBy(changeX, changeY, newCenterX, newCenterY, composite);
        placeHandle();
    }
}

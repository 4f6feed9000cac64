package draggable;

import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;

import canvas.CanvasHandler;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Ellipse;

/** A draggable ellipse. */
public final class DraggableEllipse extends DraggableBox {

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param centerX the x-coordinate of the centre
     * @param centerY the y-coordinate of the centre
     * @param radiusX the horizontal radius (its sign is ignored)
     * @param radiusY the vertical radius (its sign is ignored)
     */
    public DraggableEllipse(final CanvasHandler handler, final double centerX, final double centerY,
                            final double radiusX, final double radiusY) {
        super(handler,
            new SimpleDoubleProperty(centerX - Math.abs(radiusX)), new SimpleDoubleProperty(centerY - Math.abs(radiusY)),
            new SimpleDoubleProperty(centerX + Math.abs(radiusX)), new SimpleDoubleProperty(centerY + Math.abs(radiusY)),
            new Ellipse(), false);
        Ellipse ellipse = (Ellipse) getNode();
        ellipse.centerXProperty().bind(centerXProperty);
        ellipse.centerYProperty().bind(centerYProperty);
        ellipse.radiusXProperty().bind(width.divide(2));
        ellipse.radiusYProperty().bind(height.divide(2));
    }

    @Override
    double[] coordinatesOf(DraggableObjectDto dto) {
        if (!(dto instanceof DraggableEllipseDto)) {
            return null;
        }
        DraggableEllipseDto edto = (DraggableEllipseDto) dto;
        return new double[] {edto.getCenterX() - edto.getRadiusX(), edto.getCenterY() - edto.getRadiusY(),
            edto.getCenterX() + edto.getRadiusX(), edto.getCenterY() + edto.getRadiusY()};
    }

    @Override
    public DraggableObjectDto toDto() {
        DraggableEllipseDto dto = new DraggableEllipseDto(centerXProperty.get(), centerYProperty.get(),
            width.get() / 2, height.get() / 2);
        writeTo(dto);
        return dto;
    }

    /**
     * Create a draggable ellipse from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the ellipse
     * @return the created draggable ellipse
     */
    public static DraggableEllipse create(final CanvasHandler handler, final DraggableEllipseDto dto) {
        DraggableEllipse ellipse = new DraggableEllipse(handler, dto.getCenterX(), dto.getCenterY(),
            dto.getRadiusX(), dto.getRadiusY());
        ellipse.readFrom(dto);
        return ellipse;
    }
}

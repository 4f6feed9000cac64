package draggable;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;

import canvas.CanvasHandler;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Rectangle;

/** A draggable rectangle between two corners, an anchor at each corner. */
public final class DraggableRect extends DraggableBox {

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param startX the x-coordinate property of the start corner
     * @param startY the y-coordinate property of the start corner
     * @param endX the x-coordinate property of the end corner
     * @param endY the y-coordinate property of the end corner
     */
    public DraggableRect(final CanvasHandler handler,
                         final DoubleProperty startX, final DoubleProperty startY,
                         final DoubleProperty endX, final DoubleProperty endY) {
        super(handler, startX, startY, endX, endY, new Rectangle(), true);
        Rectangle rectangle = (Rectangle) getNode();
        rectangle.xProperty().bind(left);
        rectangle.yProperty().bind(top);
        rectangle.widthProperty().bind(width);
        rectangle.heightProperty().bind(height);
    }

    @Override
    double[] coordinatesOf(DraggableObjectDto dto) {
        return dto instanceof DraggableRectangleDto ? corners((DraggableRectangleDto) dto) : null;
    }

    @Override
    public DraggableObjectDto toDto() {
        double[] corners = corners();
        DraggableRectangleDto dto = new DraggableRectangleDto(corners[0], corners[1], corners[2], corners[3]);
        writeTo(dto);
        return dto;
    }

    /**
     * Create a draggable rectangle from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the rectangle
     * @return the created draggable rectangle
     */
    public static DraggableRect create(final CanvasHandler handler, final DraggableRectangleDto dto) {
        DraggableRect rect = new DraggableRect(handler,
            new SimpleDoubleProperty(dto.getStartX()), new SimpleDoubleProperty(dto.getStartY()),
            new SimpleDoubleProperty(dto.getEndX()), new SimpleDoubleProperty(dto.getEndY()));
        rect.readFrom(dto);
        return rect;
    }
}

package draggable;

import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;

import canvas.CanvasHandler;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Line;

/** A draggable line between two ends, an anchor at each end: the diagonal of its box. */
public final class DraggableLine extends DraggableBox {

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param startX the x-coordinate property of the start
     * @param startY the y-coordinate property of the start
     * @param endX the x-coordinate property of the end
     * @param endY the y-coordinate property of the end
     */
    public DraggableLine(final CanvasHandler handler,
                         final DoubleProperty startX, final DoubleProperty startY,
                         final DoubleProperty endX, final DoubleProperty endY) {
        super(handler, startX, startY, endX, endY, new Line(), true);
        // the anchors hold the ends: the properties follow them
        Line line = (Line) getNode();
        line.startXProperty().bind(startX);
        line.startYProperty().bind(startY);
        line.endXProperty().bind(endX);
        line.endYProperty().bind(endY);
    }

    @Override
    double[] coordinatesOf(DraggableObjectDto dto) {
        return dto instanceof DraggableLineDto ? corners((DraggableLineDto) dto) : null;
    }

    @Override
    public DraggableObjectDto toDto() {
        double[] ends = corners();
        DraggableLineDto dto = new DraggableLineDto(ends[0], ends[1], ends[2], ends[3]);
        writeTo(dto);
        return dto;
    }

    /**
     * Create a draggable line from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the line
     * @return the created draggable line
     */
    public static DraggableLine create(final CanvasHandler handler, final DraggableLineDto dto) {
        DraggableLine line = new DraggableLine(handler,
            new SimpleDoubleProperty(dto.getStartX()), new SimpleDoubleProperty(dto.getStartY()),
            new SimpleDoubleProperty(dto.getEndX()), new SimpleDoubleProperty(dto.getEndY()));
        line.readFrom(dto);
        return line;
    }
}

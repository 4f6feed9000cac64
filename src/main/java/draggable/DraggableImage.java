package draggable;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.io.File;

import canvas.CanvasHandler;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** A draggable picture of the root folder shown in the box between two corners, an anchor at each corner. */
public final class DraggableImage extends DraggableBox {

    private final String fileName;

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param startX the x-coordinate property of the start corner
     * @param startY the y-coordinate property of the start corner
     * @param endX the x-coordinate property of the end corner
     * @param endY the y-coordinate property of the end corner
     * @param fileName the name of the picture file in the root folder
     */
    public DraggableImage(final CanvasHandler handler,
                          final DoubleProperty startX, final DoubleProperty startY,
                          final DoubleProperty endX, final DoubleProperty endY,
                          final String fileName) {
        super(handler, startX, startY, endX, endY,
            new ImageView(new Image(new File(AnimationApplication.getRootDir(), fileName).toURI().toString())), true);
        this.fileName = fileName;
        ImageView imageView = (ImageView) getNode();
        imageView.xProperty().bind(left);
        imageView.yProperty().bind(top);
        imageView.fitWidthProperty().bind(width);
        imageView.fitHeightProperty().bind(height);
        // the picture is mirrored when its corners are crossed, e.g. by a flip
        imageView.scaleXProperty().bind(Bindings.when(endX.lessThan(startX)).then(-1).otherwise(1));
        imageView.scaleYProperty().bind(Bindings.when(endY.lessThan(startY)).then(-1).otherwise(1));
    }

    @Override
    double[] coordinatesOf(DraggableObjectDto dto) {
        return dto instanceof DraggableImageDto ? corners((DraggableImageDto) dto) : null;
    }

    @Override
    public DraggableObjectDto toDto() {
        double[] corners = corners();
        DraggableImageDto dto = new DraggableImageDto(corners[0], corners[1], corners[2], corners[3], fileName);
        writeTo(dto);
        return dto;
    }

    /**
     * Create a draggable picture from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the picture
     * @return the created draggable picture
     */
    public static DraggableImage create(final CanvasHandler handler, final DraggableImageDto dto) {
        DraggableImage image = new DraggableImage(handler,
            new SimpleDoubleProperty(dto.getStartX()), new SimpleDoubleProperty(dto.getStartY()),
            new SimpleDoubleProperty(dto.getEndX()), new SimpleDoubleProperty(dto.getEndY()),
            dto.getFileName());
        image.readFrom(dto);
        return image;
    }
}

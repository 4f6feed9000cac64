package canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;

import java.io.File;
import java.util.Set;

import app.anchor.AnchorType;
import app.paint.ops.PaintOp;
import com.jalderel.animation.slide.Slide;

/** The canvas handler exposes several canvas functions to its users. */
public interface CanvasHandler {

    /**
     * Registers the draggable object with the given ID.
     *
     * @param objectId the ID of the draggable object
     * @param classId  the kind of the object
     */
    void registerObject(String objectId, PaintOp classId);

    void bindAnchors(String label1, AnchorType type1, String label2, AnchorType type2);

    Set<AnchorBindDto> getAnchorBindings();

    /**
     * @return the current slide in the canvas
     */
    Slide getCurrentSlide();

    /** Deselect all graphics. */
    void deselectAll();

    /**
     * Shows the specified slide.
     * @param slide the slide to show
     */
    void showSlide(Slide slide);

    /**
     * Changes the zoom amount on the canvas to the specified amount
     *
     * @param zoom the zoom factor to set the canvas to
     */
    void setZoom(double zoom);

    void scrollTo(double h, double v);

    /** Get the present zoom value. */
    double getZoom();
    /**
     * Insert the given slide in the list of slides.
     *
     * @param s the slide to insert into the list
     * @param selectSlide if true then also select the slide
     */
    void insertSlide(Slide s, boolean selectSlide);

    void setToolbarState(boolean zoomEnabled, boolean undoable, boolean redoable);

    /** Undo the last operation on the present slide. */
    void undo();

    void setDirty(boolean dirty);

    /** Redo the last undone operation on the present slide. */
    void redo();

    /** Save the opened presentation. */
    void save();

    /** Clear all the slides from the presentation. */
    void clearAll();

    /** Update the UI after slides get modified. */
    void refresh();

    void setTitle2(String filename);

    /**
     * @param s the slide to be copied
     * @return the copied slide
     */
    Slide copySlide(Slide s);

    void loadFile(File presFile);

    /**
     * Select the slide at index 'nth'.
     *
     * @param nth the index for the slide to be selected in the list
     */
    void selectSlide(int nth);

    /** @return the number of slides in the presentation */
    int getSlideCount();
}

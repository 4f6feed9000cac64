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

    /**
     * Binds the anchor of the given type on the object labelled label1 to the anchor of the given
     * type on the object labelled label2.
     */
    void bindAnchors(String label1, AnchorType type1, String label2, AnchorType type2);

    /**
     * Returns the anchor bindings made through bindAnchors.
     */
    Set<AnchorBindDto> getAnchorBindings();

    /**
     * @return the new slide, now the current slide in the canvas
     */
    Slide addSlide();

    /** Delete the current slide. */
    void deleteCurrentSlide();

    /**
     * Deletes the specified slide.
     * @param slide the slide to delete
     */
    void deleteSlide(Slide slide);

    /**
     * Changes the play time of the current slide
     *
     * @param duration the play time in seconds
     */
    void setDuration(double duration);

    /**
     * Sets the canvas scroll position; v is the vertical value and h the horizontal one.
     */
    void setScrollPosition(double v, double h);

    /** Get the play time of the current slide. */
    double getDuration();
    /**
     * Make the given slide the current slide.
     *
     * @param s the slide to select
     * @param reload if true then also reload the slide's shapes
     */
    void selectSlide(Slide s, boolean reload);

    /**
     * Starts playing the slides; the three flags select starting from the first slide, looping and
     * screen capture.
     */
    void play(boolean first, boolean loop, boolean screencapture);

    /** Stop the play. */
    void stopPlay();

    /**
     * Plays the slide after the current one; first has the same meaning as in play.
     */
    void playNext(boolean first);

    /** Start recording a voice for the present slide. */
    void startRecord();

    /** Stop recording the voice. */
    void endRecord();

    /** Undo the last operation on the present slide. */
    void undo();

    /** Redo the last undone operation on the present slide. */
    void redo();

    /**
     * Restores the object with the given ID.
     */
    void recoverObject(String id);

    /**
     * @param s the slide after the wanted one
     * @return the previous slide
     */
    Slide getPreviousSlide(Slide s);

    /**
     * Loads a voice recording from the file for the present slide.
     */
    void loadVoice(File voiceFile);

    /**
     * Set how often the current slide's animations repeat.
     *
     * @param times the number of repeats
     */
    void setSubAnimationTimes(int times);

    /** @return the number of repeats of the current slide's animations */
    int getSubAnimationTimes();
}

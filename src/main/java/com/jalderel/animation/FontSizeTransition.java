/*
 * A Transition that, on each frame, gives the text a new font in the fixed family, weight and
 * posture, at a size between the two ends.
 */
package com.jalderel.animation;

import javafx.animation.Transition;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

/** Moves the font size of a text from one size to another. */
public class FontSizeTransition extends Transition {

    private final String family;
    private final FontWeight weight;
    private final FontPosture posture;
    private final Text text;
    private final int fromSize;
    private final int toSize;

    public FontSizeTransition(final String family, final FontWeight weight, final FontPosture posture,
                              final Text text, final int fromSize, final int toSize, final Duration duration) {
        this.family = family;
        this.weight = weight;
        this.posture = posture;
        this.text = text;
        this.fromSize = fromSize;
        this.toSize = toSize;
        setCycleDuration(duration);
    }

    @Override
    protected void interpolate(double frac) {
        // The size moves linearly as frac goes from 0 to 1: from 12 to 24, frac 0.5 gives 18.
        text.setFont(Font.font(family, weight, posture, fromSize + (toSize - fromSize) * frac));
    }
}

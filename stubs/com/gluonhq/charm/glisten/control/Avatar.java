// Stand-in for Gluon Glisten's Avatar: only what this project calls.
package com.gluonhq.charm.glisten.control;

import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;

/** An image in a circle. */
public class Avatar extends Circle {
    public Avatar(double radius, Image image) {
        super(radius, new ImagePattern(image));
    }
}

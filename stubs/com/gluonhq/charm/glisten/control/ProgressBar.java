// Stand-in for Gluon Glisten's ProgressBar: only what this project calls (JavaFX's own serves).
package com.gluonhq.charm.glisten.control;

public class ProgressBar extends javafx.scene.control.ProgressBar {
}

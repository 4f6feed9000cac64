// Stand-in for Gluon Glisten's View: only what this project calls.
package com.gluonhq.charm.glisten.mvc;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.BorderPane;

/** A screen of the application; MobileApplication.switchView shows it. */
public class View extends BorderPane {

    private final BooleanProperty showing = new SimpleBooleanProperty(this, "showing");

    /** @return true while this is the view shown */
    public final BooleanProperty showingProperty() {
        return showing;
    }
}

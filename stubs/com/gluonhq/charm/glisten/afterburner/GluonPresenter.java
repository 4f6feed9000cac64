// Stand-in for Gluon's glisten-afterburner GluonPresenter: only what this project calls.
package com.gluonhq.charm.glisten.afterburner;

import com.gluonhq.charm.glisten.application.MobileApplication;

public abstract class GluonPresenter<T extends MobileApplication> {

    /** @return the running application */
    @SuppressWarnings("unchecked")
    protected T getApp() {
        return (T) MobileApplication.getInstance();
    }
}

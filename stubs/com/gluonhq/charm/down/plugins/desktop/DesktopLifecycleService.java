// Stand-in for Charm Down's desktop lifecycle implementation, found by Services by this name on desktop.
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.LifecycleEvent;
import com.gluonhq.charm.down.plugins.LifecycleService;

public class DesktopLifecycleService implements LifecycleService {

    /** No pause or resume happens on desktop: the listeners would never run. */
    @Override
    public void addListener(LifecycleEvent event, Runnable listener) {
    }

    @Override
    public void removeListener(LifecycleEvent event, Runnable listener) {
    }

    /** Ends the program. */
    @Override
    public void shutdown() {
        javafx.application.Platform.exit();
        System.exit(0);
    }
}

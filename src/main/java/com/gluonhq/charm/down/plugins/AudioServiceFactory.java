package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Loaded by name by Services.get(AudioService.class); the platform's implementation is then
 * com.gluonhq.charm.down.plugins.&lt;platform&gt;.&lt;Platform&gt;AudioService (desktop: DesktopAudioService).
 */
public class AudioServiceFactory extends DefaultServiceFactory<AudioService> {

    public AudioServiceFactory() {
        super(AudioService.class);
    }
}

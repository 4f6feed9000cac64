package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.collections.ObservableList;

/**
 * The program's own Charm Down service: records the microphone into a WAV file and plays a slide's voice.
 * Found by Services.get(AudioService.class) through {@link AudioServiceFactory}.
 */
public interface AudioService {

    /**
     * Starts recording the microphone.
     * @param file the WAV file the recording is written to
     */
    void startRecord(File file);

    /** Ends the recording, writes its file and then adds the file's name to {@link #getAudioChunkFiles()}. */
    void endRecord();

    /** @return the names of the recorded files, added on the JavaFX thread */
    ObservableList<String> getAudioChunkFiles();

    /**
     * Plays a sound file (WAV or MP3), stopping the one playing.
     * @param file the sound file
     */
    void startPlay(File file);

    /** Stops the sound playing, if any. */
    void stopPlay();
}

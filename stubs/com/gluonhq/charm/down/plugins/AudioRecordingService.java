// Stand-in for Charm Down's audio-recording plugin interface: only what this project calls (phones only; no desktop implementation).
package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

public interface AudioRecordingService {

    void clearAudioFolder();

    /** @return the names of the recorded chunk files, in the audio folder */
    ObservableList<String> getAudioChunkFiles();

    File getAudioFolder();

    void startRecording(float sampleRate, int sampleSizeInBits, int channels, int chunkRecordTime);

    ReadOnlyBooleanProperty recordingProperty();

    void stopRecording();
}

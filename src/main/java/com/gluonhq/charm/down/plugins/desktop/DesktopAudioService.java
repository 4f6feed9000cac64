/*
 * Records the microphone into WAV files and plays sound files for the AudioService interface.
 * startRecord opens a capture line and starts a daemon thread that copies the line's bytes into
 * memory. endRecord closes the line, waits for that thread, writes the bytes as a WAV file and
 * then adds the file's name to the observable list on the JavaFX thread. The fields hold the
 * current recording and player. Failures are printed and shown as a toast.
 */
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Desktop audio: records the microphone (8 kHz, 16 bit, mono PCM) into WAV files and plays sound files
 * with a MediaPlayer. Without a sound device the failure is shown as a toast and nothing is recorded or played.
 */
public class DesktopAudioService implements AudioService {

    /**
     * Signed little-endian samples, so one frame is 2 bytes and one second is 16000 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

    private final ObservableList<String> audioChunkFiles = FXCollections.observableArrayList();

    private TargetDataLine line;
    private Thread recorder;
    private ByteArrayOutputStream recorded;
    private File recordFile;
    private MediaPlayer player;

    @Override
    public void startRecord(File file) {
        try {
            final TargetDataLine target = AudioSystem.getTargetDataLine(FORMAT);
            target.open(FORMAT);
            target.start();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            // reads until endRecord stops and closes the line
            recorder = new Thread(() -> {
                // 1600 bytes are 800 frames, a tenth of a second at 8 kHz.
                final byte[] buffer = new byte[1600];
                int n;
                while ((n = target.read(buffer, 0, buffer.length)) > 0) {
                    data.write(buffer, 0, n);
                }
            }, "audio-record");
            recorder.setDaemon(true);
            recorder.start();
            line = target;
            recorded = data;
            recordFile = file;
        } catch (Exception e) {
            report("录音失败: ", e);
        }
    }

    @Override
    public void endRecord() {
        // No line is open: no recording was started, or it has already ended.
        if (line == null) {
            return;
        }
        line.stop();
        line.close();
        line = null;
        try {
            // Waiting for the reader thread makes sure every byte it read is in the buffer before
            // the buffer is written out.
            recorder.join();
            final byte[] bytes = recorded.toByteArray();
            // The length is counted in frames: 16000 bytes give 8000 frames, which is one second.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT, bytes.length / FORMAT.getFrameSize()),
                    AudioFileFormat.Type.WAVE, recordFile);
            final String name = recordFile.getName();
            // The list is changed on the JavaFX thread so that its listeners may touch the scene.
            Platform.runLater(() -> audioChunkFiles.add(name));
        } catch (Exception e) {
            report("录音失败: ", e);
        }
    }

    @Override
    public ObservableList<String> getAudioChunkFiles() {
        return audioChunkFiles;
    }

    @Override
    public void startPlay(File file) {
        // Starting another sound first disposes the current player.
        stopPlay();
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer(new Media(file.toURI().toString()));
            mediaPlayer.setOnError(() -> report("播放失败: ", mediaPlayer.getError()));
            mediaPlayer.play();
            player = mediaPlayer;
        } catch (Exception e) {
            report("播放失败: ", e);
        }
    }

    @Override
    public void stopPlay() {
        if (player != null) {
            player.dispose();
            player = null;
        }
    }

    private static void report(String what, Exception e) {
        System.err.println(what + e);
        new Toast(what + e.getMessage()).show();
    }
}

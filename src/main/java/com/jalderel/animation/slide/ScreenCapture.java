/*
 * Records the visible part of a canvas as PNG frames in a zip file in the root folder. A Timeline
 * on the JavaFX thread takes each snapshot, and a single writer thread encodes it and appends it
 * as the next entry. stop ends the timeline, queues the closing of the zip behind any pending
 * frames and waits for the writer.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

/**
 * 录屏：回放时按固定频率截取画板在滚动面板可视范围内的画面，
 * 以PNG帧（frame00000.png, frame00001.png ...）写入根目录下的zip文件，由服务器合成影片
 */
public final class ScreenCapture {

    //截图间隔（毫秒）
    private static final double FRAME_MILLIS = 200;

    private Timeline timeline;
    //在后台线程编码并写入帧
    private ExecutorService writer;
    private ZipOutputStream zip;
    private File output;
    private int frameCount = 0;

    /**
     * 开始录屏
     * @param name 录屏文件名称（不含扩展名）
     * @param canvas 画板
     * @param scrollPane 画板的滚动面板
     */
    public void start(final String name, final AnchorPane canvas, final ScrollPane scrollPane) {
        final File file = new File(AnimationApplication.getRootDir(), name + ".zip");
        try {
            zip = new ZipOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            // If the file can't be opened, nothing starts, and a later stop returns at once.
            return;
        }
        output = file;
        writer = Executors.newSingleThreadExecutor();
        timeline = new Timeline(new KeyFrame(Duration.millis(FRAME_MILLIS), event -> capture(canvas, scrollPane)));
        timeline.setCycleCount(Animation.INDEFINITE);
        // The first frame is taken at once; later ones follow every 200 ms, five frames a second.
        capture(canvas, scrollPane);
        timeline.play();
    }

    /**
     * 截取一帧：画板在滚动面板可视范围内的部分
     */
    private void capture(final AnchorPane canvas, final ScrollPane scrollPane) {
        final Bounds view = scrollPane.getViewportBounds();
        // The viewport's left edge in canvas units is the width that can scroll times the scroll
        // fraction: a 2000-wide canvas in an 800-wide view at Hvalue 0.5 of 0..1 gives x = 600.
        final double x = Math.max(0, canvas.getLayoutBounds().getWidth() - view.getWidth())
                * (scrollPane.getHvalue() - scrollPane.getHmin()) / (scrollPane.getHmax() - scrollPane.getHmin());
        final double y = Math.max(0, canvas.getLayoutBounds().getHeight() - view.getHeight())
                * (scrollPane.getVvalue() - scrollPane.getVmin()) / (scrollPane.getVmax() - scrollPane.getVmin());
        final SnapshotParameters spa = new SnapshotParameters();
        spa.setViewport(new Rectangle2D(x, y, view.getWidth(), view.getHeight()));
        final WritableImage image = canvas.snapshot(spa, null);
        // Entry names count up in the order the frames are taken.
        final String entry = String.format("frame%05d.png", frameCount++);
        // Only the snapshot is taken here. Encoding and writing run on the single writer thread,
        // which keeps the entries in order and uses the zip from one thread.
        writer.execute(() -> {
            try {
                final byte[] png = new ImageEncoder(image, false).encode();
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(png);
                zip.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 停止录屏，写完剩余的帧并关闭文件
     */
    public void stop() {
        if (timeline == null) {
            return;
        }
        timeline.stop();
        timeline = null;
        // Queued after every pending frame, so the zip is closed only once those frames are
        // written.
        writer.execute(() -> {
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        writer.shutdown();
        try {
            // Blocks the caller for at most one minute while the queued work finishes.
            writer.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return 录屏文件的绝对路径，未录屏时为null
     */
    public String getOutputPath() {
        return output == null ? null : output.getAbsolutePath();
    }
}

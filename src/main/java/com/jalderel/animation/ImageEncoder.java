/*
 * Turns a JavaFX image into PNG bytes through an AWT copy and ImageIO, dropping the alpha channel
 * first when asked.
 */
package com.jalderel.animation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * 把JavaFX图片编码成PNG数据
 */
public class ImageEncoder {

    private final Image image;
    //是否保留透明通道
    private final boolean withAlpha;

    /**
     * @param image 要编码的图片
     * @param withAlpha true--保留透明通道  false--只保留RGB
     */
    public ImageEncoder(final Image image, final boolean withAlpha) {
        this.image = image;
        this.withAlpha = withAlpha;
    }

    /**
     * 编码图片
     * @return PNG格式的字节数据
     * @throws IOException 编码失败
     */
    public byte[] encode() throws IOException {
        BufferedImage argb = SwingFXUtils.fromFXImage(image, null);
        BufferedImage out = argb;
        if (!withAlpha) {
            //去掉透明通道
            int w = argb.getWidth(), h = argb.getHeight();
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // Copies the ARGB pixels into an RGB image, which keeps only the colour bits of each
            // pixel, so transparent areas come out opaque.
            out.setRGB(0, 0, w, h, argb.getRGB(0, 0, w, h, null, 0, w), 0, w);
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO writes the PNG into memory, so the whole file is held as one array.
        ImageIO.write(out, "png", baos);
        return baos.toByteArray();
    }
}

/*
 * Finds picture and sound addresses in web pages and copies sound files into the application's
 * root folder. Page text is scanned with regular expressions, while a parsed Document is read
 * through its img elements; both paths feed addAbsolute, which keeps only absolute, distinct URIs.
 * Copy failures are printed and returned as null.
 */
package util;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.WritableImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 声音和图片文件工具：从网页中找图片、声音地址，把声音文件复制到根目录，保存图片
 */
public final class AudioFiles {

    //属性值：双引号、单引号或不带引号
    private static final String VALUE = "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))";
    /**
     * Requiring whitespace before src keeps attributes such as data-src from matching.
     */
    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\ssrc" + VALUE, Pattern.CASE_INSENSITIVE);
    //<audio src=...> 或者 .mp3/.wav 的网址
    private static final Pattern AUDIO = Pattern.compile("<audio\\b[^>]*?\\ssrc" + VALUE
            + "|(https?://[^\\s\"'<>?#]+\\.(?:mp3|wav)(?![\\w.])(?:\\?[^\\s\"'<>#]*)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Applied separately to connecting and to each read in fromUrl.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private AudioFiles() {
    }

    /**
     * 从网页源码（或网页的错误输出）中找出img标签的图片地址，网页地址未知，只保留绝对地址
     * @param pageText 网页文本
     * @return 图片地址列表
     */
    public static List<String> parseImageSources(final String pageText) {
        final List<String> sources = new ArrayList<>();
        // Null text is scanned as empty, giving an empty list.
        final Matcher m = IMG.matcher(pageText == null ? "" : pageText);
        while (m.find()) {
            // With no base, a relative src such as img/a.png is dropped; &amp; is decoded first so
            // query strings keep their separators.
            addAbsolute(sources, null, value(m).replace("&amp;", "&"));
        }
        return sources;
    }

    /**
     * 从网页文档中找出img标签的图片地址，相对地址按文档地址转为绝对地址
     * @param doc 网页文档
     * @return 图片地址列表
     */
    public static List<String> extractImageSources(final Document doc) {
        final List<String> sources = new ArrayList<>();
        final NodeList images = doc.getElementsByTagName("img");
        for (int i = 0; i < images.getLength(); i++) {
            addAbsolute(sources, doc.getDocumentURI(), ((Element) images.item(i)).getAttribute("src"));
        }
        return sources;
    }

    /**
     * 找出网页中的第一个声音地址
     * @param pageText 网页文本
     * @return 声音地址，没有时为null
     */
    public static String findAudioSrc(final String pageText) {
        final Matcher m = AUDIO.matcher(pageText == null ? "" : pageText);
        while (m.find()) {
            // Group 4 is set only when a bare http(s) link ending in .mp3 or .wav matched; a blank
            // audio src is skipped and the search goes on.
            final String src = m.group(4) != null ? m.group(4) : value(m).trim();
            if (!src.isEmpty()) {
                return src.replace("&amp;", "&");
            }
        }
        return null;
    }

    /**
     * 下载网络声音文件到根目录（保留原文件名）
     * @param address 声音地址
     * @return 根目录中的文件，失败时为null
     */
    public static File fromUrl(final String address) {
        try {
            final URL url = new URL(address);
            // A path such as / gives an empty name, so a time-stamped .mp3 name is used instead.
            String name = new File(url.getPath()).getName();
            if (name.isEmpty()) {
                name = System.currentTimeMillis() + ".mp3";
            }
            final URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final File target = new File(AnimationApplication.getRootDir(), name);
            try (InputStream in = connection.getInputStream()) {
                // A file of the same name in the root folder is overwritten.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 复制本地声音文件到根目录（保留原文件名，已在根目录时不复制）
     * @param file 本地声音文件
     * @return 根目录中的文件，失败时为null
     */
    public static File fromLocal(final File file) {
        final File target = new File(AnimationApplication.getRootDir(), file.getName());
        try {
            // When the file already lies in the root folder, source and target are the same file,
            // and Files.copy returns without copying.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存图片为PNG文件
     * @param img 图片
     * @param file 目标文件
     * @throws IOException 写入失败
     */
    public static void saveImage(final WritableImage img, final File file) throws IOException {
        Files.write(file.toPath(), new ImageEncoder(img, true).encode());
    }

    //属性值所在的分组
    private static String value(final Matcher m) {
        // Only one of the double-quoted, single-quoted or bare value groups is set when an
        // attribute alternative matched.
        return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
    }

    //转为绝对地址后加入列表（去重），空地址和无法转为绝对地址的忽略
    private static void addAbsolute(final List<String> sources, final String base, final String src) {
        if (src == null || src.trim().isEmpty()) {
            return;
        }
        try {
            // Trimming first lets padded values parse; bad URI syntax throws and the address is
            // skipped.
            final URI uri = base == null ? new URI(src.trim()) : new URI(base).resolve(src.trim());
            // Duplicates are found by exact string, so the first occurrence keeps its place in the
            // list.
            if (uri.isAbsolute() && !sources.contains(uri.toString())) {
                sources.add(uri.toString());
            }
        } catch (Exception e) {
            //地址无效，忽略
        }
    }
}

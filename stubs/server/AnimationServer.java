// Stand-in for the product's own online service (the server the program uploads to): it keeps what it
// is sent in a folder, measures voices, traces pictures into lines and checks exports. It does not make
// the movie and has no sign-in. Start: main [port [folder]], by default 8080 and ./server-data.
package server;

import api.Response;
import api.ResponseCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.Coordinate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Answers {@code POST /<action>?name=..} (body: the file's bytes) and {@code GET /file?name=..}
 * with JSON {@code {code, message, data}}. Files are kept in the folder under animations/,
 * pictures/, voices/ and captures/.
 */
public final class AnimationServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer http;
    private final File folder;

    private AnimationServer(HttpServer http, File folder) {
        this.http = http;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        final AnimationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "server-data"));
        System.out.println("Animation server listening on http://localhost:" + server.getPort()
                + ", keeping files in " + server.folder.getAbsolutePath());
    }

    /** Starts a server on this machine only; port 0 takes a free port. */
    public static AnimationServer start(int port, File folder) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AnimationServer server = new AnimationServer(http, folder);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, List<String>> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] kv = pair.split("=", 2);
            query.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
        }
        final String name = query.getOrDefault("name", List.of("")).get(0);
        Response<?> response;
        try (InputStream in = exchange.getRequestBody()) {
            final String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/animation": {
                    final byte[] body = in.readAllBytes();
                    final int split = Integer.parseInt(query.get("ffxml").get(0));
                    Files.write(file("animations", name).toPath(), Arrays.copyOf(body, split));
                    Files.write(file("animations", name + ".png").toPath(), Arrays.copyOfRange(body, split, body.length));
                    response = ok("课件已保存：" + name);
                    break;
                }
                case "/export": {
                    Files.copy(in, file("captures", name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    String result = file("animations", name).exists() ? "1" : "-1";
                    for (String voice : query.getOrDefault("voice", List.of())) {
                        if ("1".equals(result) && !voice.matches("\\d+\\.zero") && !file("voices", voice).exists()) {
                            result = "0";
                        }
                    }
                    response = ok(result);
                    break;
                }
                case "/voice": {
                    final byte[] body = in.readAllBytes();
                    try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(body))) {
                        Files.write(file("voices", name).toPath(), body);
                        response = ok(String.valueOf(audio.getFrameLength() / audio.getFormat().getFrameRate()));
                    } catch (UnsupportedAudioFileException e) {
                        response = fail("无法识别的语音格式：" + name);
                    }
                    break;
                }
                case "/file": {
                    final File stored = file("voices", name);
                    response = stored.isFile() ? ok(Files.readAllBytes(stored.toPath())) : fail("没有这个文件：" + name);
                    break;
                }
                case "/picture":
                    Files.write(file("pictures", name).toPath(), in.readAllBytes());
                    response = ok("图片已上传：" + name);
                    break;
                case "/trace": {
                    final BufferedImage image = ImageIO.read(in);
                    response = image == null ? fail("无法识别的图片格式") : ok(trace(image));
                    break;
                }
                default:
                    response = fail("未知请求：" + path);
            }
        } catch (Exception e) {
            response = fail(e.toString());
        }
        final byte[] reply = MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Each row's run of dark pixels becomes a line: its first point (type 0) and its last (type 1). */
    private static List<Coordinate> trace(BufferedImage image) {
        final List<Coordinate> lines = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            int start = -1;
            for (int x = 0; x <= image.getWidth(); x++) {
                final boolean dark = x < image.getWidth() && isDark(image.getRGB(x, y));
                if (dark && start < 0) {
                    start = x;
                } else if (!dark && start >= 0) {
                    lines.add(new Coordinate(start, y, 0));
                    lines.add(new Coordinate(x - 1, y, 1));
                    start = -1;
                }
            }
        }
        return lines;
    }

    private static boolean isDark(int argb) {
        return (argb >>> 24) >= 128 && ((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff) < 3 * 128;
    }

    /** The file of that name in the folder's part for this kind, the part created if missing. */
    private File file(String kind, String name) {
        final File dir = new File(folder, kind);
        dir.mkdirs();
        return new File(dir, new File(name).getName());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static <T> Response<T> ok(T data) {
        return new Response<>(ResponseCode.SUCCESS, "OK", data);
    }

    private static Response<Object> fail(String message) {
        return new Response<>(ResponseCode.FAIL, message, null);
    }
}

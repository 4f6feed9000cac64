package network;

import api.Response;
import api.ResponseCallback;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.gluonhq.connect.GluonObservableList;
import net.Coordinate;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javafx.application.Platform;

/**
 * The client of the online service. Each call sends its request on the HTTP client's own
 * (daemon) threads and hands the answer to its callback on the JavaFX thread; the callback
 * gets null when the server can't be reached.
 * <p>
 * Protocol: {@code POST <server>/<action>?name=..} with the file's bytes as the body
 * ({@code GET /file?name=..} to fetch one); the answer is JSON {@code {code, message, data}}.
 */
public final class NetworkClient {

    private static final NetworkClient INSTANCE = new NetworkClient();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeFactory TYPES = MAPPER.getTypeFactory();
    private static final JavaType TEXT = TYPES.constructParametricType(Response.class, String.class);
    private static final JavaType BYTES = TYPES.constructParametricType(Response.class, byte[].class);
    private static final JavaType LINES = TYPES.constructParametricType(Response.class,
            TYPES.constructCollectionType(GluonObservableList.class, Coordinate.class));

    private static String server;

    private NetworkClient() {
    }

    /** Reads the server address: system property animation.server, by default this machine. */
    public static void init() {
        server = System.getProperty("animation.server", "http://localhost:8080");
    }

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /** Uploads a saved animation (.ffxml) with its thumbnail. */
    public static void upload(String name, byte[] ffxml, byte[] thumbnailPng, ResponseCallback<String> callback) {
        send("animation" + query(name, "ffxml", List.of(String.valueOf(ffxml.length))),
                BodyPublishers.concat(BodyPublishers.ofByteArray(ffxml), BodyPublishers.ofByteArray(thumbnailPng)),
                TEXT, callback);
    }

    /** Exports a captured run with the slides' voice names; answers "1", "-1" or another value. */
    public static void upload(String name, byte[] capture, List<String> voices, ResponseCallback<String> callback) {
        send("export" + query(name, "voice", voices), BodyPublishers.ofByteArray(capture), TEXT, callback);
    }

    /** As {@link #upload(String, byte[], List, ResponseCallback)}, streaming the capture from its file. */
    public static void upload(File capture, String name, List<String> voices, ResponseCallback<String> callback)
            throws FileNotFoundException {
        send("export" + query(name, "voice", voices), BodyPublishers.ofFile(capture.toPath()), TEXT, callback);
    }

    /** Stores a picture; answers a message. */
    public static void sendNamedImage(String name, byte[] bytes, ResponseCallback<String> callback) {
        send("picture" + query(name, "", List.of()), BodyPublishers.ofByteArray(bytes), TEXT, callback);
    }

    /** Traces a picture into lines. */
    public static void sendImage(byte[] bytes, ResponseCallback<GluonObservableList<Coordinate>> callback) {
        send("trace", BodyPublishers.ofByteArray(bytes), LINES, callback);
    }

    /** Stores a voice; answers its length in seconds, as text. */
    public void uploadVoice(String name, byte[] bytes, ResponseCallback<String> callback) {
        send("voice" + query(name, "", List.of()), BodyPublishers.ofByteArray(bytes), TEXT, callback);
    }

    /** Fetches a stored voice's bytes. */
    public void downloadFile(String name, ResponseCallback<byte[]> callback) {
        send("file" + query(name, "", List.of()), null, BYTES, callback);
    }

    private static String query(String name, String key, List<String> values) {
        final StringBuilder query = new StringBuilder("?name=").append(URLEncoder.encode(name, StandardCharsets.UTF_8));
        values.forEach(v -> query.append('&').append(key).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return query.toString();
    }

    /** Sends a request (a GET when body is null) and hands the parsed answer, or null, to the callback. */
    private static <T> void send(String action, BodyPublisher body, JavaType type, ResponseCallback<T> callback) {
        if (server == null) {
            init();
        }
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + "/" + action));
        HTTP.sendAsync((body == null ? request.GET() : request.POST(body)).build(), BodyHandlers.ofByteArray())
                .handle((reply, error) -> {
                    Response<T> response = null;
                    try {
                        if (reply != null) {
                            response = MAPPER.readValue(reply.body(), type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final Response<T> answer = response;
                    Platform.runLater(() -> callback.onResponse(answer));
                    return null;
                });
    }
}

/*
 * Starts the application once for headless UI tests. It puts the program's root folder and service
 * address in system properties, runs an AnimationServer on a free port, and sends outside HTTP
 * through a local proxy that serves registered pages. It then starts the JavaFX platform and runs
 * the application's init and start on a new Stage. Before each test, newProject stops playback,
 * resets scaling, hides other windows and starts a new project. The helpers go through fx, which
 * runs work on the JavaFX thread and waits; later posts work without waiting, and tests then poll
 * with waitUntil.
 */
package com.jalderel.animation;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.views.PrimaryPresenter;

import draggable.DraggableShape;
import i18n.Messages;
import server.AnimationServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts the program once, headless, through its real start, with the online service stand-in beside it. */
public abstract class AppHarness {

    /**
     * These static fields are shared by every subclass, so all test classes use the same program,
     * server and stage.
     */
    protected static File root;
    protected static AnimationServer server;
    protected static Stage stage;
    /**
     * Maps a URL path to its content type and body. It is concurrent because the proxy's threads
     * read it while tests write it.
     */
    private static final Map<String, Map.Entry<String, byte[]>> PAGES = new ConcurrentHashMap<>();

    @BeforeAll
    static void startProgram() throws Exception {
        // Each test class's @BeforeAll reaches this method, but only the first call starts
        // anything, because Platform.startup throws if the platform is already running.
        if (stage != null) {
            return;
        }
        root = Files.createTempDirectory("animation-root").toFile();
        // Both properties are set before the application starts so that its reads see them. The
        // service address is read lazily, on the first request.
        System.setProperty("animation.root", root.getPath());
        // Port 0 lets the server take any free port, and getPort reports the one it got.
        server = AnimationServer.start(0, Files.createTempDirectory("animation-server").toFile());
        System.setProperty("animation.server", "http://localhost:" + server.getPort());
        routeOutsideAddressesHere();
        final CountDownLatch started = new CountDownLatch(1);
        // Platform.startup runs the runnable on the JavaFX thread once the toolkit is ready, and
        // the latch holds this thread until then.
        Platform.startup(started::countDown);
        started.await();
        fx(() -> {
            final AnimationApplication app = new AnimationApplication();
            app.init();
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    /** The pages the code loads from outside (WebViews, downloads) come from a proxy on this machine. */
    private static void routeOutsideAddressesHere() throws Exception {
        // Port 0 again asks for a free port, and backlog 0 keeps the system default.
        final HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            final Map.Entry<String, byte[]> page = PAGES.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 means the reply has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", page.getKey());
                // The length is sent before the body so that it matches the bytes written next.
                exchange.sendResponseHeaders(200, page.getValue().length);
                exchange.getResponseBody().write(page.getValue());
            }
            exchange.close();
        });
        proxy.start();
        // The proxy properties are set only after the proxy has started, since its port is not
        // known before.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getAddress().getPort()));
        }
    }

    /** Serves this body at this path of any outside http address (https fails at once). */
    protected static void page(String urlPath, String contentType, byte[] body) {
        // A later call with the same path replaces the earlier page.
        PAGES.put(urlPath, Map.entry(contentType, body));
    }

    /** Each test starts from drawer New's state at normal size: one empty slide, nothing playing, no dialog, no toast. */
    @BeforeEach
    void newProject() {
        // A stop may not take effect at once, so the reset waits until the playing flag clears.
        if (playing()) {
            fx(() -> {
                PrimaryPresenter.SLIDE_CONTAINER.stopPlay();
                return null;
            });
            waitUntil("the playback to stop", () -> !playing());
        }
        fx(() -> {
            PrimaryPresenter.THE_CANVAS.setScaleX(1);
            PrimaryPresenter.THE_CANVAS.setScaleY(1);
            PrimaryPresenter.SLIDE_CONTAINER.setScale(1, 1);
            // The windows are copied into a list first, because hiding a window removes it from
            // Window.getWindows while that list is being streamed.
            Window.getWindows().stream().filter(w -> w != stage).collect(Collectors.toList()).forEach(Window::hide);
            PrimaryPresenter.SLIDE_CONTAINER.newProject();
            return null;
        });
    }

    protected static boolean playing() {
        return fx(() -> {
            // playing is a private field of SlideContainer, so it is read by reflection.
            final Field playing = SlideContainer.class.getDeclaredField("playing");
            playing.setAccessible(true);
            return playing.getBoolean(PrimaryPresenter.SLIDE_CONTAINER);
        });
    }

    protected static MobileApplication app() {
        return MobileApplication.getInstance();
    }

    /** Runs on the JavaFX thread and waits for the answer. */
    protected static <T> T fx(Callable<T> call) {
        // On the JavaFX thread the call runs directly. Posting it and waiting would deadlock,
        // because the posted task cannot run until this caller returns.
        if (Platform.isFxApplicationThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        final CompletableFuture<T> answer = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                answer.complete(call.call());
            } catch (Throwable e) {
                answer.completeExceptionally(e);
            }
        });
        try {
            // A failure inside the call, or no answer within 20 seconds, reaches the test as an
            // AssertionError.
            return answer.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs on the JavaFX thread without waiting: for actions that open a blocking dialog. */
    protected static void later(Runnable action) {
        Platform.runLater(action);
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked on the JavaFX thread every 50 ms for up to 15 seconds.
        final long end = System.currentTimeMillis() + 15000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(String key) {
        return Messages.getBundle().getString(key);
    }

    protected static <T extends Node> T byId(String id) {
        // The cast is unchecked, and a missing id gives null.
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    /** Waits for the dialog shown over the main window and answers its root. */
    protected static Parent dialog() {
        waitUntil("a dialog", () -> openDialog().isPresent());
        return fx(() -> openDialog().get());
    }

    protected static Optional<Parent> openDialog() {
        // Only a Stage other than the main one counts, and the first one found is taken.
        return Window.getWindows().stream().filter(w -> w != stage && w instanceof Stage)
                .map(w -> w.getScene().getRoot()).findFirst();
    }

    protected static boolean dialogOpen() {
        return fx(() -> openDialog().isPresent());
    }

    /** Presses the button of that text inside the given node. */
    protected static void press(Parent parent, String text) {
        // The button is fired through later, so a dialog it opens cannot block the test thread.
        later(() -> parent.lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst()
                .map(Button.class::cast).orElseThrow(() -> new AssertionError("no button " + text)).fire());
    }

    protected static List<String> toasts() {
        // Collects the text of every .toast label in every open window.
        return fx(() -> Window.getWindows().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".toast").stream())
                .map(n -> ((Label) n).getText()).collect(Collectors.toList()));
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> toasts().stream().anyMatch(t -> t.contains(text)));
    }

    /** Clicks a drawer item by its text, as a user would after opening the drawer. */
    protected static void drawer(String key) {
        // The click lands at (5, 5) in the item's own coordinates.
        later(() -> {
            app().getDrawer().open();
            final Node item = app().getDrawer().getItems().stream()
                    .filter(i -> text(key).equals(((Label) i).getText())).findFirst().orElseThrow();
            mouse(item, MouseEvent.MOUSE_CLICKED, 5, 5, MouseButton.PRIMARY, 1, false);
        });
    }

    /** Fires a mouse event at local coordinates of the node. */
    protected static void mouse(Node node, EventType<MouseEvent> type, double x, double y,
                                MouseButton button, int clicks, boolean shift) {
        // MouseEvent needs both scene and screen positions. The flags below mark the chosen button
        // as down, the event as synthesized and still since the press, and not a popup trigger,
        // with no pick result.
        final Point2D scene = node.localToScene(x, y);
        final Point2D screen = node.localToScreen(x, y);
        node.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(), button, clicks,
                shift, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, true, null));
    }

    /** Chooses a drawing tool and drags on the drawing layer from one point of the visible canvas to another. */
    protected static void draw(String toolId, double x1, double y1, double x2, double y2) {
        final Button tool = byId(toolId);
        final Node layer = byId("canvasGo");
        // The whole gesture runs in one JavaFX turn. For example, drawing from (10, 20) to (110,
        // 60) drags through the midpoint (60, 40) before it releases at the end point.
        fx(() -> {
            tool.fire();
            mouse(layer, MouseEvent.MOUSE_PRESSED, x1, y1, MouseButton.PRIMARY, 1, false);
            mouse(layer, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, MouseButton.PRIMARY, 1, false);
            mouse(layer, MouseEvent.MOUSE_DRAGGED, x2, y2, MouseButton.PRIMARY, 1, false);
            mouse(layer, MouseEvent.MOUSE_RELEASED, x2, y2, MouseButton.PRIMARY, 1, false);
            return null;
        });
    }

    protected static List<DraggableShape> shapes() {
        // Only direct children of the canvas are listed, so the members inside a group do not
        // appear on their own.
        return fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream().filter(n -> n instanceof DraggableShape)
                .map(DraggableShape.class::cast).collect(Collectors.toList()));
    }
}

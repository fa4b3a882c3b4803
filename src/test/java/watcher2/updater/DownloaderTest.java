/*
 * Tests the updater's Downloader against a small HTTP server on the local machine. The server
 * answers from the served map, which each test fills with a version, a file list and the listed
 * files. The local version.txt is reset before each test. Downloader is run on the test thread
 * with overridden success and failed callbacks that record which one ran. The checks then look at
 * what landed in the downloaded folder.
 */
package watcher2.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import watcher2.Fx;

class DownloaderTest {
    /**
     * Maps request paths, without the leading slash, to response bodies. It is static because the
     * server's handler reads it across tests.
     */
    private static final Map<String, String> served = new HashMap<>();
    private static HttpServer server;
    private String result;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. Tests read the port
        // back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path missing from the map gets a 404 with an empty body.
            String body = served.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = body == null ? new byte[0] : body.getBytes();
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void clear() throws Exception {
        Fx.clearWorkDir();
        // Served 1.3 must count as newer than this local 1.201, as the first test's result shows.
        Files.writeString(new File("version.txt").toPath(), "1.201");
        served.clear();
        served.put("version.txt", "1.3");
        served.put("list.txt", "CoH2Watcher.jar\nlang/en.ini");
        served.put("CoH2Watcher.jar", "jar");
        served.put("lang/en.ini", "Language Name=English");
    }

    private void update() throws Exception {
        // The message window is built on the FX thread, as JavaFX requires for a Stage.
        MessageStage box = Fx.call(() -> new MessageStage(new Stage(), null));
        // The base URL ends in a slash, so list entries are appended as relative paths.
        new Downloader("http://127.0.0.1:" + server.getAddress().getPort() + "/", box) {
            @Override
            public void success() {
                result = "success";
            }

            @Override
            public void failed() {
                result = "failed";
            }
        }.run();
    }

    @Test
    void higherVersionDownloadsEveryListedFile() throws Exception {
        update();
        assertEquals("success", result);
        // Files are saved under downloaded with their listed subpaths.
        assertEquals("jar", Files.readString(new File("downloaded/CoH2Watcher.jar").toPath()));
        assertEquals("Language Name=English", Files.readString(new File("downloaded/lang/en.ini").toPath()));
    }

    @Test
    void sameVersionDownloadsNothing() throws Exception {
        served.put("version.txt", "1.201");
        update();
        assertEquals("failed", result);
        // Equal versions end in failed before any folder is created.
        assertFalse(new File("downloaded").exists());
    }

    @Test
    void entryOutsideDownloadFolderFailsAndRemovesIt() throws Exception {
        // ../x would resolve to the working directory, outside the downloaded folder.
        served.put("list.txt", "CoH2Watcher.jar\n../x");
        // Served, so only the updater's own path check can stop it
        served.put("../x", "x");
        update();
        assertEquals("failed", result);
        // The partly filled downloaded folder is removed on failure.
        assertFalse(new File("downloaded").exists());
        assertFalse(new File("x").exists());
    }
}

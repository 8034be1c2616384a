/*
 * Tests the bootstrap end to end. Before all tests, one keytool-made store is set up as both the
 * key store and the trust store. Before each test, a fresh HTTPS server answers POSTs with the
 * preset answer and GETs from the served map, a loopback socket tunnels each CONNECT to that
 * server, and the bootstrap folder is removed. Each test then sets files and answers, runs the
 * bootstrap and checks what was posted, fetched, written or shown in a LogArea.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the bootstrap against a small HTTPS update server, which the HTTPS proxy
 * settings point the code's URLs at, with a key for launcher.example that the
 * trust store holds; a LogArea stands for the log window.
 */
class BootstrapTest {
    /**
     * Saved when the test instance is made, so that afterEach can put the console streams back.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final Path dir = Paths.get(GlobalSettings.bootstrapPath);
    /**
     * Body to send for each GET name; a name missing here gets a 404.
     */
    private final Map<String, String> served = new HashMap<>();
    /**
     * GET names in arrival order; staying empty means nothing was downloaded.
     */
    private final List<String> fetched = new ArrayList<>();
    /**
     * Body of every POST reply; while it is null, a POST gets a 404.
     */
    private String answer;
    private String posted;
    private HttpsServer server;
    private ServerSocket proxy;

    @BeforeAll
    static void makeTheServerKey() throws Exception {
        // Deleted first, because keytool refuses to generate a pair under an alias that the store
        // already holds.
        Path store = Paths.get("target/update-server.p12");
        Files.deleteIfExists(store);
        // waitFor blocks until the store is written, so the properties set below name a complete
        // file.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "launcher.example", "-dname", "CN=launcher.example",
                "-ext", "SAN=dns:launcher.example", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        // The server's default SSLContext reads the key store, and the client's connections read
        // the trust store; both properties must be set before the default context is first built.
        for (String kind : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + kind, store.toString());
            System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
        }
    }

    @BeforeEach
    void startServerAndRemoveBootstrapDir() throws Exception {
        // Port 0 lets the system pick a free port, which the tunnel later reads through
        // getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/bootstrap/", exchange -> {
            String body = answer;
            // For a GET, the path after /bootstrap/ is the key: GET /bootstrap/new.jar with served
            // holding "new" returns "new".
            if (exchange.getRequestMethod().equals("POST")) {
                posted = new String(exchange.getRequestBody().readAllBytes());
            } else {
                String name = exchange.getRequestURI().getPath().substring("/bootstrap/".length());
                fetched.add(name);
                body = served.get(name);
            }
            // The length is the char count, which equals the byte count for the ASCII bodies used
            // here.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body == null ? new byte[0] : body.getBytes());
            }
        });
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept blocks, so the loop runs on its own thread; it ends when afterEach closes the
        // proxy.
        new Thread(this::tunnelEachConnectToTheServer).start();
        // These route the client's HTTPS URL connections through the tunnel below.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

        // Reverse order puts children before their parents, so each folder is empty when it is
        // deleted; the folder itself goes too.
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Serves one client at a time: it reads the CONNECT header, opens a socket to the server,
     * replies 200, and leaves two pipe threads to copy the bytes.
     */
    private void tunnelEachConnectToTheServer() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                // last keeps the four most recent bytes, so it equals 0x0d0a0d0a right after the
                // CR LF CR LF that ends the header; end of stream also stops the loop.
                for (int b, last = 0; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                    // skips the CONNECT request up to its empty line
                }
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                // Sent only after the header is consumed, so the client's TLS handshake bytes
                // follow on a clean stream.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                pipe(in, target.getOutputStream());
                pipe(target.getInputStream(), client.getOutputStream());
            }
        } catch (IOException e) {
            // the test closed the proxy
        }
    }

    /**
     * Closing out when in ends passes the end of stream on to the other side.
     */
    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread(() -> {
            try (out) {
                in.transferTo(out);
            } catch (IOException e) {
                // the other side closed the tunnel
            }
        }).start();
    }

    @AfterEach
    void stopServerAndRestoreSystemStreams() throws IOException {
        server.stop(0);
        proxy.close();
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void showsWhatIsWrittenToSystemOutAndErrInTheLogArea() throws Exception {
        LogArea area = new LogArea(null);
        System.out.println("to out");
        System.err.print("to err");
        // Running an empty task on the event thread lets any updates queued there before it finish
        // first.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("to out" + System.lineSeparator() + "to err", area.getText());
    }

    @Test
    void makesTheMissingBootstrapDir() {
        new Bootstrap();
        assertTrue(Files.isDirectory(dir));
    }

    @Test
    void postsTheJarsThenDeletesAndDownloadsAsTheServerSays() throws IOException {
        Bootstrap bootstrap = new Bootstrap();
        // Written after the constructor, because beforeEach removed the folder and the constructor
        // makes it again.
        Files.writeString(dir.resolve("stale.jar"), "a");
        Files.writeString(dir.resolve("old.jar"), "b");
        Files.writeString(dir.resolve("notes.txt"), "c");
        served.put("stale.jar", "fresh");
        served.put("new.jar", "new");
        // Names before the colon are downloaded and names after it are deleted, both split by
        // semicolons.
        answer = "stale.jar;new.jar:old.jar";

        bootstrap.run();

        // Exactly two entries, so notes.txt is left out; the hashes are the MD5 of "a" and of "b".
        assertTrue(posted.matches("0=\\w+\\.jar:\\w{32}&1=\\w+\\.jar:\\w{32}"), posted);
        assertTrue(posted.contains("stale.jar:0cc175b9c0f1b6a831c399e269772661"), posted);
        assertTrue(posted.contains("old.jar:92eb5ffee6ae2fec3ad71c777531578f"), posted);
        assertFalse(Files.exists(dir.resolve("old.jar")));
        assertEquals("fresh", Files.readString(dir.resolve("stale.jar")));
        assertEquals("new", Files.readString(dir.resolve("new.jar")));
    }

    @Test
    void changesNothingOnAnUnusualAnswer() throws IOException {
        Bootstrap bootstrap = new Bootstrap();
        Files.writeString(dir.resolve("old.jar"), "b");
        served.put("new.jar", "new");
        // Three colon-separated parts must leave the folder untouched and fetch nothing.
        answer = "new.jar:old.jar:other.jar";

        bootstrap.run();

        assertTrue(fetched.isEmpty());
        assertTrue(Files.exists(dir.resolve("old.jar")));
    }

    @Test
    void skipsNamesOutsideTheFolderOrOffTheJarPattern() throws IOException {
        Bootstrap bootstrap = new Bootstrap();
        Path outside = Files.writeString(dir.resolveSibling("outside.jar"), "a");
        // One name climbs out of the folder and another has a space, so neither may be fetched,
        // and the outside file must survive.
        answer = "../x.jar;bad name.jar:../outside.jar";

        bootstrap.run();

        assertTrue(fetched.isEmpty());
        assertTrue(Files.exists(outside));
    }

    @Test
    void startsTheLauncherAndShowsItsOutput() throws Exception {
        LogArea area = new LogArea(null);
        Bootstrap bootstrap = new Bootstrap();
        Path classes = Files.createTempDirectory("launcher");
        ToolProvider.findFirst("javac").get().run(out, err,
                "-d", classes.toString(), "stubs/launcher/Main.java");
        ToolProvider.findFirst("jar").get().run(out, err, "--create",
                "--file", dir.resolve("launcher.jar").toString(), "-C", classes.toString(), ".");
        // Empty download and delete lists, so the run goes on to start launcher.jar.
        answer = ":";

        bootstrap.run();

        String expected = "Launcher stand-in started in " + dir.toFile().getAbsolutePath();
        // The output arrives asynchronously, so the loop polls for about ten seconds and flushes
        // the event thread on each pass.
        for (int i = 0; i < 100 && !area.getText().contains(expected); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(area.getText().contains(expected), area.getText());
    }
}

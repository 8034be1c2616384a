import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the update server. Serves the jars of one folder:
 * POST /bootstrap/bootstrap.php takes the client's "0=name:md5&1=name:md5..."
 * and answers "download;list:delete;list", GET /bootstrap/NAME sends that jar.
 * It speaks HTTPS with the key of javax.net.ssl.keyStore, and is reached as an
 * HTTPS proxy: each CONNECT to PORT is tunnelled to it.
 *
 * Run: java -Djavax.net.ssl.keyStore=STORE -Djavax.net.ssl.keyStorePassword=PASS
 *      stubs/UpdateServer.java PORT DIR
 */
public class UpdateServer {
    private final File dir;

    UpdateServer(final File dir) {
        this.dir = dir;
    }

    public static void main(final String[] args) throws Exception {
        UpdateServer updateServer = new UpdateServer(new File(args[1]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/bootstrap/", updateServer::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Serving " + updateServer.dir.getAbsolutePath() + " on 127.0.0.1:" + args[0]);
        while (true) {
            Socket client = proxy.accept();
            InputStream in = client.getInputStream();
            for (int b, last = 0; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                // skips the CONNECT request up to its empty line
            }
            Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            pipe(in, target.getOutputStream());
            pipe(target.getInputStream(), client.getOutputStream());
        }
    }

    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread(() -> {
            try (out) {
                in.transferTo(out);
            } catch (IOException e) {
                // the other side closed the tunnel
            }
        }).start();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(dir, name);
        byte[] body;
        int status = 200;
        if (exchange.getRequestMethod().equals("POST") && name.equals("bootstrap.php")) {
            body = delta(new String(exchange.getRequestBody().readAllBytes())).getBytes();
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = new byte[0];
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * @return the jars of the folder that the client lacks or holds with
     *         another MD5, then the client's jars that the folder lacks
     */
    private String delta(final String query) throws IOException {
        Map<String, String> clientMd5 = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] nameMd5 = pair.substring(pair.indexOf('=') + 1).split(":");
            if (nameMd5.length == 2) {
                clientMd5.put(nameMd5[0], nameMd5[1]);
            }
        }
        List<String> download = new ArrayList<>();
        String[] jars = dir.list((d, n) -> n.endsWith(".jar"));
        Arrays.sort(jars);
        for (String jar : jars) {
            if (!md5(new File(dir, jar)).equals(clientMd5.remove(jar))) {
                download.add(jar);
            }
        }
        return String.join(";", download) + ":" + String.join(";", clientMd5.keySet());
    }

    private static String md5(final File file) throws IOException {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}

/*
 * Stand-in for the product photo CDN that PhotoCache fetches from, which can't be reached here: a
 * loopback HTTP server that serves the files of one folder (404 for any other path), and a URL
 * handler, set once for the test JVM, that sends https URLs of the CDN's host to that server. There
 * is no network here, so https URLs of any other host fail as unreachable.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class ProductCdn {
    public static final String HOST = "cdnblob.marjane.ma";
    private static HttpServer server;
    private static boolean routed;

    public static synchronized void start(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        if (!routed) URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) throw new IOException("No network: " + url.getHost());
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        routed = true;
    }

    public static synchronized void stop() { server.stop(0); }
}

// Stand-in for the update server: a loopback HTTP server that answers GET /app-version.json with the
// release file, read at each request (none: 404), and takes the JVM's https requests.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

public final class UpdateServer {
    private static final String ADDRESS = "updateserver.address";

    public static void start(Path release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app-version.json", exchange -> {
            try {
                byte[] body = Files.readAllBytes(release);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (NoSuchFileException ex) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Set once per JVM; a later server only moves the address that it reads.
        if (System.getProperty(ADDRESS) == null) URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException { return new URL("http://" + System.getProperty(ADDRESS) + url.getFile()).openConnection(); }
        });
        System.setProperty(ADDRESS, server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }
}

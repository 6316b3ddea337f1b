// Stand-in for the video sites the parser fetches from, which can't be reached here: an HTTP proxy
// on localhost that serves a folder of pages. Point a JVM at it with -Dhttp.proxyHost=localhost
// -Dhttp.proxyPort=PORT; a request for http://host/path?query (a POST's form body taken as its
// query) gets the file FOLDER/host/path?query, or 404 when there is no such file.
package videosites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VideoSitesProxy {

    private final File folder;
    private final HttpServer server;

    /** Starts serving folder on port (0: any free port). */
    public VideoSitesProxy(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        File file = new File(new File(folder, uri.getHost()),
                uri.getRawPath() + (query == null ? "" : "?" + query));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the folder of pages and the port. */
    public static void main(String[] args) throws IOException {
        VideoSitesProxy proxy = new VideoSitesProxy(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " as a proxy on localhost:" + proxy.getPort());
    }
}

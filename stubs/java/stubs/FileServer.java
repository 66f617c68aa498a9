package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stands in for the patch server, the plugin list host, the plugin zip host and the engine APK download host,
 * which can't be had: a small HTTP server on 127.0.0.1 serving one folder. GET /&lt;path&gt; answers that file;
 * a request whose query has file=&lt;name&gt; (as the patch URL passes it) answers that file; anything else is 404.
 */
public class FileServer {
    private final HttpServer server;

    private FileServer(HttpServer server) {
        this.server = server;
    }

    public static FileServer start(final File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("file=")) name = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            File file = new File(dir, name);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return new FileServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}

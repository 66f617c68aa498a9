/*
 * Serves a local folder as a Drive over HTTP, handing out ids as folders are listed and resolving
 * them back to files for listings and downloads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Google Drive's v2 API, which can't be had: a small HTTP server on 127.0.0.1 serving one local
 * folder as a Drive whose root folder has the id "root". It answers the calls the app makes:
 * GET /drive/v2/files?q='&lt;id&gt;' in parents and trashed=false lists that folder, PAGE entries a page
 * (pageToken / nextPageToken); GET /drive/v2/files/&lt;id&gt;?alt=media gives a listed file's bytes, a
 * "Range: bytes=a-[b]" part as 206. Every request must carry "Authorization: Bearer &lt;token&gt;", else 401.
 */
public class DriveServer {
    /**
     * Listing pages always hold at most this many entries and any maxResults parameter is ignored,
     * unlike Drive, where the request sets the page size.
     */
    static final int PAGE = 2;
    private final HttpServer server;
    private final Map<String, File> ids = new ConcurrentHashMap<>();

    private DriveServer(File dir, final String token) throws IOException {
        ids.put("root", dir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drive/v2/files", exchange -> {
            String q = "", page = "0", path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), "UTF-8");
                if (pair.startsWith("pageToken=")) page = pair.substring(10);
            }
            File file = ids.get(path.startsWith("/drive/v2/files/") ? path.substring(16) : q.split("'")[1]);
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}".getBytes(), null);
            } else if (file == null) {
                send(exchange, 404, new byte[0], null);
            } else if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    send(exchange, 200, body, null);
                } else {
                    String[] r = range.substring(6).split("-", -1);
                    int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? body.length - 1 : Integer.parseInt(r[1]);
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    send(exchange, 206, Arrays.copyOfRange(body, from, to + 1), null);
                }
            } else {
                File[] children = file.listFiles();
                Arrays.sort(children);
                int from = Integer.parseInt(page), to = Math.min(children.length, from + PAGE);
                StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
                for (int i = from; i < to; i++) {
                    // A new id is handed out for each entry every time a folder is listed, so
                    // listing a folder twice gives the same file a second id, unlike Drive, where
                    // a file keeps one id.
                    String id = "id" + ids.size();
                    ids.put(id, children[i]);
                    String name = children[i].getName().replace("\\", "\\\\").replace("\"", "\\\"");
                    String mime = children[i].isDirectory() ? "application/vnd.google-apps.folder"
                            : URLConnection.guessContentTypeFromName(name);
                    json.append(i > from ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"").append(name)
                            .append("\",\"mimeType\":\"").append(mime == null ? "application/octet-stream" : mime)
                            .append(children[i].isFile() ? "\",\"originalFilename\":\"" + name : "").append("\"}");
                }
                json.append("]").append(to < children.length ? ",\"nextPageToken\":\"" + to + "\"" : "").append("}");
                send(exchange, 200, json.toString().getBytes("UTF-8"), "application/json; charset=UTF-8");
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    public static DriveServer start(File dir, String token) throws IOException {
        return new DriveServer(dir, token);
    }

    /** The root URL the Drive client is given (the "drive-server" setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}

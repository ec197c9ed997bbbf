/*
 * The replacement for the app's API server (stubs/server), core: a JDK HttpServer on 127.0.0.1
 * (port 8765 unless given) that answers the app's API paths under /api/ and the pictures, with
 * JSON object replies built from the data in stubs/server/data and the run's state in Store.
 * Each area registers its paths in its own class (SiteApi, AccountApi, SearchApi, ...), listed in
 * the constructor below. Requests are served one at a time on the server's dispatcher thread.
 */
package vpserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiServer {
    public static final int DEFAULT_PORT = 8765;
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One endpoint: returns a JsonObject (sent as JSON) or a Raw (sent as is). */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A reply with a status other than 200, e.g. 404 {"message": ...} or 401 {"C":512,...}. */
    public static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final JsonObject body;

        public ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        public static ApiError message(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return new ApiError(status, o);
        }
    }

    /** Bytes with a content type (pictures). */
    public static class Raw {
        public final String type;
        public final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    public final Store store;
    public final int port;
    /** e.g. http://127.0.0.1:8765 (no trailing slash). */
    public final String base;
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        this.base = "http://127.0.0.1:" + this.port;
        this.store = new Store(new File("stubs/server/data"), base);
        SiteApi.register(this);
        AccountApi.register(this);
        SearchApi.register(this);
        SavedSearchApi.register(this);
        FavoritesApi.register(this);
        GoogleApi.register(this);
        ConnectApi.register(this);
        PushApi.register(this);
        DetailApi.register(this);
        ContactApi.register(this);
        http.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an API path, e.g. api("search/search", h) answers /api/search/search. */
    public void api(String path, Handler h) {
        routes.put("/api/" + path, h);
    }

    /** Registers an absolute path, e.g. "/maps/api/place/nearbysearch/json". */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Registers every path starting with prefix, e.g. "/img/". */
    public void prefix(String prefix, Handler h) {
        prefixes.put(prefix, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            Req r = new Req(ex, store);
            Handler h = routes.get(r.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
                    if (r.path.startsWith(e.getKey())) {
                        h = e.getValue();
                        break;
                    }
                }
            }
            if (h == null) {
                throw ApiError.message(404, "Not found: " + r.path);
            }
            reply = h.handle(r);
        } catch (ApiError e) {
            status = e.status;
            reply = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = ApiError.message(500, e.toString()).body;
        }
        byte[] bytes;
        String type;
        if (reply instanceof Raw) {
            bytes = ((Raw) reply).bytes;
            type = ((Raw) reply).type;
        } else {
            bytes = GSON.toJson(reply == null ? new JsonObject() : reply).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("vpserver listening on " + s.base + "/api/");
    }
}

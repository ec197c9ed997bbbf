/*
 * The replacement for the app's API server (stubs/server): one request. Parameters of the query
 * string and of an x-www-form-urlencoded body are merged (query first); a repeated name keeps all
 * its values. The user is identified as the app does: header x-app-userid (else parameter
 * cd_Contact) with the account's hashedPass in header x-app-secret.
 */
package vpserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {
    public final String method;
    public final String path;
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    public final Store store;
    private final HttpExchange ex;

    Req(HttpExchange ex, Store store) throws IOException {
        this.ex = ex;
        this.store = store;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private void parse(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s; // values the app leaves unencoded may hold a bare '%'
        }
    }

    /** First value of the parameter, or "". */
    public String param(String name) {
        List<String> l = params.get(name);
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    /** All values of the parameter (empty list if absent). */
    public List<String> params(String name) {
        List<String> l = params.get(name);
        return l == null ? Collections.<String>emptyList() : l;
    }

    /** Request header, or "". */
    public String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /**
     * The logged-in account, null when the request names no user; a named user whose secret does
     * not match is the invalid-credentials case 512.
     */
    public JsonObject user() throws ApiServer.ApiError {
        String id = header("x-app-userid");
        if (id.isEmpty()) {
            id = param("cd_Contact");
        }
        if (id.isEmpty()) {
            return null;
        }
        JsonObject a = store.account(id);
        if (a == null || !Store.str(a, "hashedPass").equals(header("x-app-secret"))) {
            JsonObject o = new JsonObject();
            o.addProperty("C", 512);
            o.addProperty("E", "Invalid Credentials");
            o.addProperty("M", "Your login is no longer valid. Please log in again.");
            throw new ApiServer.ApiError(401, o);
        }
        return a;
    }

    /** The logged-in account; 401 {"message"} when the request names no user. */
    public JsonObject needUser() throws ApiServer.ApiError {
        JsonObject a = user();
        if (a == null) {
            throw ApiServer.ApiError.message(401, "You must be logged in.");
        }
        return a;
    }
}

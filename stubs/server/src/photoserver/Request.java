/* Stand-in server (see StandInServer): one request, its query parameters and its raw UTF-8 body. */
package photoserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    public final String method;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** The body as the client wrote it (raw text, fields split by '&'), not form parameters. */
    public final byte[] bodyBytes;
    public final String body;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            bodyBytes = in.readAllBytes();
        }
        body = new String(bodyBytes, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    /** The query parameter, or null. */
    public String get(String name) {
        return params.get(name);
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public int getInt(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The body's fields split on '&' (trailing empty fields kept). */
    public String[] fields() {
        return body.split("&", -1);
    }
}

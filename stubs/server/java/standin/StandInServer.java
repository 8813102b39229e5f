/*
 * Serves computed HTTP replies on localhost through the JDK's built-in HttpServer, passing each
 * request to a Route chosen by its path. start has every area register its routes, then adds
 * "/ds", which dispatches again to a second map keyed by the action parameter. find picks the
 * longest registered key that equals the path or, for a key ending in "/", is a prefix of it.
 * Request decodes query and urlencoded form parameters into one ordered list. Any exception from a
 * route becomes a 500 reply carrying the exception's text. ensureStarted starts one shared
 * instance on PORT at most once.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers (the data_source service, LP/CP pages, RSS, bus open data, push
 * registration, statistics), on localhost:8089, which the string resources point at. It holds a
 * small data set and computes each reply from the request. Each area registers its replies:
 * ContentReplies, LibraryReplies, BusReplies and PushReplies.
 *
 * Run alone: java standin.StandInServer [port]. The start command and the tests that need it call
 * ensureStarted().
 */
public final class StandInServer {
    public static final int PORT = 8089;

    /** One reply computed from one request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static StandInServer running;
    private final Map<String, Route> paths = new LinkedHashMap<>();
    private final Map<String, Route> actions = new LinkedHashMap<>();
    private HttpServer http;

    /** path: the request path, or a prefix of it ending in "/". */
    public void path(String path, Route route) {
        paths.put(path, route);
    }

    /** The route registered for a path so far, or null: an area may wrap another area's route. */
    public Route route(String path) {
        return paths.get(path);
    }

    /** action: the "Module:Method" that the app appends to data_source (/ds?action=). */
    public void action(String action, Route route) {
        actions.put(action, route);
    }

    public static synchronized StandInServer ensureStarted() throws IOException {
        if (running == null) {
            StandInServer server = new StandInServer();
            server.start(PORT);
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    void start(int port) throws IOException {
        ContentReplies.register(this);
        LibraryReplies.register(this);
        BusReplies.register(this);
        PushReplies.register(this);
        path("/ds", new Route() {
            public Reply handle(Request request) throws Exception {
                Route route = actions.get(request.action());
                return route == null ? Reply.status(404, "no such action: " + request.action()) : route.handle(request);
            }
        });
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Route route = find(request.path);
            reply = route == null ? Reply.status(404, "not found: " + request.path) : route.handle(request);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Route find(String path) {
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> each : paths.entrySet()) {
            String key = each.getKey();
            boolean match = key.endsWith("/") ? path.startsWith(key) : path.equals(key);
            if (match && key.length() > bestLength) {
                best = each.getValue();
                bestLength = key.length();
            }
        }
        return best;
    }

    /** A request: its path, its query and form parameters (repeatable, in order) and its body. */
    public static final class Request {
        public final String method, path, body;
        private final List<String[]> params = new ArrayList<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            addParams(exchange.getRequestURI().getRawQuery());
            body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) addParams(body);
        }

        private void addParams(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.add(new String[] { decode(name), decode(value) });
            }
        }

        /** The first value of a parameter, or null. */
        public String get(String name) {
            for (String[] each : params) if (each[0].equals(name)) return each[1];
            return null;
        }

        public String get(String name, String fallback) {
            String value = get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] each : params) if (each[0].equals(name)) values.add(each[1]);
            return values;
        }

        /** The "Module:Method" of a data_source request (the action parameter up to its first "&"). */
        public String action() {
            return get("action", "");
        }

        /** A data_source "&parameter=name:value" value, or null. */
        public String parameter(String name) {
            for (String each : all("parameter")) {
                int colon = each.indexOf(':');
                if (colon > 0 && each.substring(0, colon).equals(name)) return each.substring(colon + 1);
            }
            return null;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply png(byte[] body) {
            return new Reply(200, "image/png", body);
        }

        public static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=UTF-8", body);
        }

        public static Reply json(String body) {
            return new Reply(200, "application/json; charset=UTF-8", body);
        }

        public static Reply html(String body) {
            return new Reply(200, "text/html; charset=UTF-8", body);
        }

        public static Reply text(String body) {
            return new Reply(200, "text/plain; charset=UTF-8", body);
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=UTF-8", message);
        }
    }

    /** Escapes text for an XML element or attribute. */
    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

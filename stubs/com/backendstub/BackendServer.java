// Stand-in for the app's cloud backend, which can't be had here: one HTTP and websocket server on
// loopback (okhttp's MockWebServer, dispatching every request to the routes below), keeping its
// state in BackendState and answering from it. Each area registers its routes in its own class.
// Start by hand: see README ("Backend stand-in").
package com.backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.GzipSource;
import okio.Okio;

public class BackendServer {

    public interface Handler {
        MockResponse handle(Call call) throws Exception;
    }

    /** Thrown by a handler to answer with an error status and a {code, description} body. */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /** One request, matched against a route. */
    public static class Call {
        public final RecordedRequest request;
        public final Matcher path;
        public final BackendState state;
        public final BackendServer server;
        public final String body;
        public final byte[] bytes;

        Call(RecordedRequest request, Matcher path, BackendServer server) throws IOException {
            this.request = request;
            this.path = path;
            this.server = server;
            this.state = server.state;
            // A gzip body (Content-Encoding: gzip, as the contacts library sends) is read decoded.
            // The request keeps its own copy of the body, for handlers that read it themselves.
            boolean gzip = "gzip".equals(request.getHeader("Content-Encoding"));
            this.bytes = gzip ? Okio.buffer(new GzipSource(request.getBody().clone())).readByteArray() : request.getBody().clone().readByteArray();
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** The path group, percent-decoded (the files API sends slashes as %2F). */
        public String group(int i) {
            return decode(path.group(i));
        }

        public String query(String name) {
            HttpUrl url = request.getRequestUrl();
            return url == null ? null : url.queryParameter(name);
        }

        public List<String> queries(String name) {
            return request.getRequestUrl().queryParameterValues(name);
        }

        /** The form-urlencoded body as a map ('+' is a space, as a form's server reads it). */
        public Map<String, String> form() {
            Map<String, String> result = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return result;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The account of the Mountbit-Auth session token; answers 401 without one. */
        public BackendState.Account account() {
            BackendState.Account account = state.accountByToken(request.getHeader("Mountbit-Auth"));
            if (account == null) throw new Failure(401, "Unauthorized");
            if (state.refused.contains(account.email)) throw new Failure(403, "NotInWhiteList");
            return account;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    public final BackendState state = new BackendState();
    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, Long> sockets = new java.util.concurrent.ConcurrentHashMap<>();

    public BackendServer() {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return BackendServer.this.dispatch(request);
            }

            /** Answers Expect: 100-continue (the photos proxy upload sends it) before the body comes. */
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.EXPECT_CONTINUE);
            }
        });
        route("GET", "/subscribe/", call -> new MockResponse().withWebSocketUpgrade(new Subscriber()));
        AccountRoutes.register(this);
        PushRoutes.register(this);
        PhotoRoutes.register(this);
        FamilyRoutes.register(this);
        UploadRoutes.register(this);
        ContactRoutes.register(this);
        CleanerRoutes.register(this);
        FileRoutes.register(this);
        SubscriptionRoutes.register(this);
    }

    /** Registers a handler for a method and a path pattern (raw, percent-encoded path, no query). */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The base URL, scheme://host:port with no path, as the app's BackendConfig expects it. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** Sends a frame (a JSON array of events) to every socket subscribed for the account. */
    public void push(long accountId, String frame) {
        sockets.forEach((socket, id) -> {
            if (id == accountId) socket.send(frame);
        });
    }

    public static MockResponse json(int status, Object body) {
        String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(text);
    }

    public static MockResponse error(int status, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("description", code);
        return json(status, body);
    }

    static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        for (Route route : routes) {
            if (!route.method.equals(request.getMethod())) continue;
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            try {
                return route.handler.handle(new Call(request, m, this));
            } catch (Failure f) {
                return error(f.status, f.getMessage());
            } catch (Exception e) {
                return error(500, String.valueOf(e));
            }
        }
        return error(404, "NotFound");
    }

    /** The websocket end: the first frame is {token, event_groups, timestamp}. */
    private class Subscriber extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (sockets.containsKey(webSocket)) return;
            JsonObject first = JsonParser.parseString(text).getAsJsonObject();
            BackendState.Account account = state.accountByToken(first.get("token").getAsString());
            if (account == null) {
                webSocket.send("[{\"_error\":{\"status\":401}}]");
                webSocket.close(1000, null);
                return;
            }
            sockets.put(webSocket, account.id);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in at " + server.url());
    }
}

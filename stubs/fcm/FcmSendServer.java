// Stand-in for Firebase Cloud Messaging's send endpoint, a server that cannot be had here: an HTTP endpoint
// on this machine at the address the app's setting fcm_send_url names, started with the app (AppLauncher).
// A POST of {"to": "/topics/<topic>", "data": {...}} is answered as the endpoint answers, with a message id,
// and its data (as strings, the way FCM delivers it) is kept by topic. A GET of the same address with
// ?to=/topics/<topic> hands that topic's messages, oldest first, to the device subscribed to it, once.
// It checks no key.
package fcm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FcmSendServer {
    private static final Map<String, JSONArray> TOPICS = new HashMap<>();
    private static HttpServer server;
    private static long lastMessageId;

    private FcmSendServer() {
    }

    /** Listens at the url's host, port and path, once per process; an endpoint already listening there is kept. */
    public static synchronized void start(String url) throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(url);
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException alreadyListening) {
            return;
        }
        server.createContext(uri.getPath(), FcmSendServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        synchronized (TOPICS) {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    // Only the data payload is kept; a notification payload in the message is
                    // dropped here, whereas FCM would deliver it.
                    JSONObject data = message.has("data") ? message.getJSONObject("data") : new JSONObject();
                    JSONObject delivered = new JSONObject();
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        delivered.put(key, String.valueOf(data.get(key)));
                    }
                    // A message that gives registration_ids or condition instead of to gets a 400
                    // here, whereas FCM accepts those targets.
                    String to = message.getString("to");
                    TOPICS.computeIfAbsent(to, topic -> new JSONArray()).put(delivered);
                    answer = new JSONObject().put("message_id", ++lastMessageId).toString();
                } else {
                    String query = String.valueOf(exchange.getRequestURI().getRawQuery());
                    JSONArray messages = TOPICS.remove(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
                    answer = (messages == null ? new JSONArray() : messages).toString();
                }
            } catch (JSONException e) {
                status = 400;
                answer = "{\"error\":\"InvalidJson\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}

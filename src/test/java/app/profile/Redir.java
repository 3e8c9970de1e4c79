package app.profile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import testsupport.LocalBackend;

/** The team gateway (redirdbgw) as the profile screens use it: one reply per sqlid, the last body per sqlid kept. */
final class Redir {
    final Map<String, String> replies = new HashMap<>();
    final Map<String, JSONObject> sent = new HashMap<>();

    Redir(LocalBackend backend) {
        backend.on("/oneApi/cgi/get.do/redirdbgw", exchange -> {
            String reply = "{}";
            try {
                JSONObject body = new JSONObject(backend.body());
                sent.put(body.getString("sqlid"), body);
                reply = replies.getOrDefault(body.getString("sqlid"), reply);
            } catch (Exception ignored) {
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }
}

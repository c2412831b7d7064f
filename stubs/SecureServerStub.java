/*
 * Stand-in for the servers that libSecureSDK talks to, which are not this project's.
 * POST /verify stands in for the licence server: it always refuses.
 * GET /live stands in for the live platform: the viewer count (ccu) of the streams it was started with.
 * Run: java stubs/SecureServerStub.java PORT [stream=ccu ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SecureServerStub {

    private final HttpServer server;

    public SecureServerStub(int port, Map<String, Integer> streams) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/verify", exchange -> reply(exchange, 200, "{\"code\":0,\"message\":\"You have not permission!\"}"));
        server.createContext("/live", exchange -> {
            Integer ccu = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && (keyValue[0].equals("video_id") || keyValue[0].equals("url"))) {
                    ccu = streams.get(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            if (ccu == null) {
                reply(exchange, 404, "{\"code\":404}");
            } else {
                reply(exchange, 200, "{\"ccu\":" + ccu + "}");
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, Integer> streams = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].lastIndexOf('=');
            streams.put(args[i].substring(0, eq), Integer.parseInt(args[i].substring(eq + 1)));
        }
        new SecureServerStub(Integer.parseInt(args[0]), streams);
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }
}

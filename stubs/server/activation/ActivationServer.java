/*
 * Stand-in for the activation server, which grants subscriptions and so is a licence server: it
 * always refuses. Every answer has the status 102, a message naming the code it was sent, and
 * empty values for every other key that the activation screens read.
 * Run: ActivationServer [port], 8090 by default (the app's api_url setting).
 */
package activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class ActivationServer {

    public static final int STATUS_REFUSED = 102;

    private static final String[] EMPTY_KEYS = {"username", "password", "expire", "code_id", "update_url",
            "apk_page", "force_update", "host", "user_agent"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String code = new JSONObject(read(exchange.getRequestBody())).optString("code");
                    JSONObject answer = new JSONObject();
                    answer.put("status", STATUS_REFUSED);
                    answer.put("message", "Activation code " + code + " is not active");
                    for (String key : EMPTY_KEYS) answer.put(key, "");
                    send(exchange, 200, answer.toString());
                } catch (Exception e) {
                    send(exchange, 400, "{\"status\":400,\"message\":\"Bad request\"}");
                }
            }
        });
        server.start();
        return server;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Activation stand-in on port " + server.getAddress().getPort());
    }
}

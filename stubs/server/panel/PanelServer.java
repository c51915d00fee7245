/*
 * Replacement for the IPTV panel's player_api.php: it answers from the data file it is given
 * (see panel.json beside it), for the one account that file names, filtering its records by the
 * request's category_id, vod_id and series_id. Streams themselves are not served.
 * Run: PanelServer <data file> [port], port 8091 by default.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import activation.ActivationServer;

public class PanelServer {

    public static HttpServer start(int port, File dataFile) throws Exception {
        InputStream in = new FileInputStream(dataFile);
        final JSONObject data;
        try {
            data = new JSONObject(ActivationServer.read(in));
        } finally {
            in.close();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/player_api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, data, query(exchange.getRequestURI().getRawQuery()));
                } catch (Exception e) {
                    ActivationServer.send(exchange, 500, "{}");
                }
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, JSONObject data, Map<String, String> params) throws Exception {
        JSONObject account = data.getJSONObject("account");
        if (!account.getString("username").equals(params.get("username"))
                || !account.getString("password").equals(params.get("password"))) {
            ActivationServer.send(exchange, 401, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String action = params.get("action");
        String category = params.get("category_id");
        Object body;
        if ("get_live_categories".equals(action) || "get_vod_categories".equals(action)
                || "get_series_categories".equals(action)) {
            body = data.getJSONArray(action.substring(4));
        } else if ("get_live_streams".equals(action) || "get_vod_streams".equals(action)
                || "get_series".equals(action)) {
            body = filter(data.getJSONArray(action.substring(4)), "category_id", category);
        } else if ("get_vod_info".equals(action)) {
            JSONArray found = filter(data.getJSONArray("vod_streams"), "stream_id", params.get("vod_id"));
            if (found.length() == 0) {
                ActivationServer.send(exchange, 404, "{}");
                return;
            }
            JSONObject movie = new JSONObject(found.getJSONObject(0).toString());
            body = new JSONObject().put("info", movie.remove("info")).put("movie_data", movie);
        } else if ("get_series_info".equals(action)) {
            JSONArray found = filter(data.getJSONArray("series"), "series_id", params.get("series_id"));
            if (found.length() == 0) {
                ActivationServer.send(exchange, 404, "{}");
                return;
            }
            JSONObject series = new JSONObject(found.getJSONObject(0).toString());
            body = new JSONObject().put("episodes", series.remove("episodes")).put("info", series);
        } else {
            // Any other action, including none, gets status 400 with an empty object in this stub,
            // whereas a real player_api.php answers a request that has credentials but no action
            // with the account's user_info and server_info.
            ActivationServer.send(exchange, 400, "{}");
            return;
        }
        ActivationServer.send(exchange, 200, body.toString());
    }

    /**
     * The records whose key has the value, or all of them when value is null.
     */
    private static JSONArray filter(JSONArray records, String key, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (value == null || value.equals(record.optString(key))) out.put(record);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8091, new File(args[0]));
        System.out.println("Panel replacement on port " + server.getAddress().getPort());
    }
}

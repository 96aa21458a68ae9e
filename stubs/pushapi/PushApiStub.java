/*
 * Stand-in for the push API server, which can't be had here: a small server on the JDK's own HTTP
 * server that answers the app's push API and loyalty requests from the JSON data file it is given
 * (sample-data.json beside it shows the form). The tests start it in-process.
 * Run alone (org.json comes from the android-all jar):
 *   java -cp <android-all jar> stubs/pushapi/PushApiStub.java stubs/pushapi/sample-data.json 8080
 */
package pushapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApiStub {

    private final JSONObject mData;
    private final HttpServer mServer;

    /** The query parameters of each ping received, in order **/
    public final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();

    public PushApiStub(JSONObject data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        JSONObject webzine = mData.getJSONObject("webzines").optJSONObject(String.valueOf(query.get("webzine_id")));

        int status = 200;
        Object result;
        if (!mData.optString("api_key").equals(headers.getFirst("API-KEY")) || !mData.optString("api_secret").equals(headers.getFirst("API-SECRET"))) {
            status = 401;
            result = "wrong API-KEY or API-SECRET";
        } else if (webzine == null) {
            status = 404;
            result = "unknown webzine_id";
        } else if (path.matches("/pushapi/(ibeacon|geopush|geofencing)/list/")) {
            JSONArray list = webzine.optJSONArray(path.split("/")[2]);
            result = list == null ? new JSONArray() : list;
        } else if (path.matches("/pushapi/(geopush/)?ping/")) {
            pings.add(query);
            System.out.println("ping " + path + " " + query);
            result = "ok";
        } else if (path.matches("/pushapi/loyalty/punchcard/(details|punch)/")) {
            JSONObject punchcards = webzine.optJSONObject("punchcards");
            JSONObject card = punchcards == null ? null : punchcards.optJSONObject(String.valueOf(query.get("section_id")));
            result = card;
            if (card == null) {
                status = 404;
                result = "no punch card in this section";
            } else if (path.endsWith("/punch/")) {
                if (card.optString("id").equals(query.get("punchcard_id"))) {
                    card.put("punches", card.optInt("punches") + 1);
                } else {
                    status = 404;
                    result = "unknown punchcard_id";
                }
            }
        } else {
            status = 404;
            result = "unknown path " + path;
        }

        byte[] body = new JSONObject().put(status == 200 ? "result" : "error", result).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException, JSONException {
        PushApiStub stub = new PushApiStub(new JSONObject(Files.readString(Path.of(args[0]))), Integer.parseInt(args[1]));
        System.out.println("Push API stand-in on " + stub.url());
    }
}

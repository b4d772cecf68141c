/*
 * Stand-in for the weather service (an OpenWeatherMap-style API 2.5), which can't be reached from
 * here. A JDK HTTP server on localhost that answers the two calls the app makes,
 * weather?id=<city id>&appid=<key> and find?q=<name>&appid=<key>, in the service's JSON shapes,
 * from the city data in cities.csv (temperatures in kelvin, icon codes such as 01d). A key that is
 * not in keys.txt gets the service's 401 answer.
 *
 * Start alone: java -cp target/classes weatherstub.WeatherServer [port]
 */
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private final HttpServer server;
    private final List<String[]> cities = read("cities.csv");
    private final List<String[]> keys = read("keys.txt");

    /** Listens on localhost at the port, or at a free one for port 0. */
    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    /** The base address of the API, as the app's weather.api.url setting takes it. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/data/2.5/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("weather stand-in at " + s.url());
    }

    private static List<String[]> read(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(","));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String call = exchange.getRequestURI().getPath().substring("/data/2.5/".length());
        int status = 200;
        String body;
        if (!isKey(query.get("appid"))) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}";
        } else if (call.equals("weather") && query.containsKey("id")) {
            String[] city = null;
            // Only the weather call by id is answered; the service also takes q or coordinates,
            // which get 404 here.
            for (String[] c : cities) if (c[0].equals(query.get("id"))) city = c;
            if (city == null) {
                status = 404;
                body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
            } else {
                body = cityJson(city).replaceFirst("\\}$", ",\"cod\":200}");
            }
        } else if (call.equals("find") && query.containsKey("q")) {
            String name = query.get("q").toLowerCase(Locale.ROOT);
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (String[] c : cities) {
                // A plain prefix match on the name; the service's search is not limited to
                // prefixes.
                if (c[1].toLowerCase(Locale.ROOT).startsWith(name)) {
                    list.append(count++ > 0 ? "," : "").append(cityJson(c));
                }
            }
            body = "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}";
        } else {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isKey(String key) {
        for (String[] k : keys) if (k[0].equals(key)) return true;
        return false;
    }

    /**
     * Far fewer fields than the service's answers, which also carry coordinates, humidity, wind
     * and more.
     */
    private static String cityJson(String[] c) {
        return "{\"id\":" + c[0] + ",\"name\":\"" + c[1] + "\",\"sys\":{\"country\":\"" + c[2]
                + "\"},\"main\":{\"temp\":" + c[3] + "},\"weather\":[{\"icon\":\"" + c[4]
                + "\",\"description\":\"" + c[5] + "\"}]}";
    }
}

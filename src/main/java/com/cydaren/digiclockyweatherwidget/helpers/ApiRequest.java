package com.cydaren.digiclockyweatherwidget.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the weather service. Its base address is the system property weather.api.url, by default
 * the public service. Queries arrive URL-encoded.
 */
public class ApiRequest {
    /** Whether the service answered the last call made to it. */
    static volatile boolean available = true;

    static String baseUrl() {
        // A set property redirects every call. It must end with a slash, because paths are
        // appended to it directly.
        return System.getProperty("weather.api.url", "https://api.openweathermap.org/data/2.5/");
    }

    public String requestWeather(String query, boolean byId, String apiKey) throws IOException {
        // The query and the key are appended exactly as given.
        return get("weather?" + (byId ? "id=" : "q=") + query + "&appid=" + apiKey);
    }

    public String requestLocations(String query, String apiKey) throws IOException {
        return get("find?q=" + query + "&appid=" + apiKey);
    }

    /** Answers at once with the last known reachability and checks it again on another thread. */
    public boolean isAvailable() {
        // The check starts a new thread on every call. Its result is seen only by a later call, so
        // the first call always answers true.
        new Thread(() -> {
            try {
                get("");
            } catch (IOException e) {
                // get recorded the failure
            }
        }).start();
        return available;
    }

    /** Returns the body of the answer, also of an error answer. */
    private String get(String path) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            // Ten seconds each for connecting and for reading. A stalled service fails with an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Error bodies are read too, so the parser receives the service's error answer.
            // getErrorStream can give null, which the loop checks for.
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            // An error status still counts as available, because the service answered.
            available = true;
            return body.toString("UTF-8");
        } catch (IOException e) {
            available = false;
            throw e;
        } finally {
            // The connection is released on failure as well.
            if (connection != null) connection.disconnect();
        }
    }
}

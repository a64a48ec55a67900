// Stand-in for the OpenWeather current-weather server, which can't be had here. A JDK HttpServer on
// loopback answering GET /data/2.5/weather?lat=..&lon=..&units=.. from a places file (one place a
// line: name,lat,lon,condition id,description,temperature in kelvin): the nearest place, its
// temperature in the units asked (imperial F, metric C, else kelvin), in the API's JSON shape.
// Without lat or lon it answers 400. Start: java -cp target/classes weatherstandin.CurrentWeatherServer <port> <places file>
package weatherstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CurrentWeatherServer {
    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();

    public CurrentWeatherServer(int port, String placesFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        String body;
        try {
            // Only lat and lon select a place, and it is always the nearest row of the places file
            // however far away. No API key is asked for, whereas OpenWeather's service also
            // accepts city names or ids and refuses requests without a valid key.
            String[] place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            double kelvin = Double.parseDouble(place[5]);
            double temp = "imperial".equals(query.get("units")) ? (kelvin - 273.15) * 9 / 5 + 32
                    : "metric".equals(query.get("units")) ? kelvin - 273.15 : kelvin;
            // The body holds only the weather id and description, main.temp and name.
            // OpenWeather's real answer also carries coord, wind, clouds, sys and other main
            // values.
            body = String.format(Locale.ROOT, "{\"weather\":[{\"id\":%s,\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\"}",
                    place[3], place[4], temp, place[0]);
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = (Double.parseDouble(place[2]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    public static void main(String[] args) throws IOException {
        CurrentWeatherServer server = new CurrentWeatherServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("current-weather stand-in on http://127.0.0.1:" + server.getPort());
    }
}

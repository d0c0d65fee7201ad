// Stand-in for the Google Geocoding web service (reverse lookup), for runs and tests on this machine: it answers
// GET /maps/api/geocode/json?latlng=LAT,LNG on the loopback with the geocode JSON the app parses (status, results,
// formatted_address), taking the nearest place of the table it is given within 250 m, else ZERO_RESULTS.
// Start: java stubs/geocode/GeocodeServer.java [port] [table], a table line being "lat,lng<TAB>formatted address";
// then run the app with -Dgeocode.url=http://127.0.0.1:<port>/maps/api/geocode/json (read by GeocodeUtils).
package geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers reverse-geocode GET requests on the loopback by taking, from the places map, the entry
 * nearest the latlng point within 250 m (on equal distance the later entry wins) and returning its
 * address as the only result. Unlike the Google Geocoding service, it needs no API key, ignores
 * any key parameter and looks up no real map data.
 */
public class GeocodeServer implements HttpHandler {
    /** Places by "lat,lng"; each answers for the points within 250 m of it. */
    public final Map<String, String> places = new LinkedHashMap<>();
    private final HttpServer server;

    /** Starts serving on the loopback; port 0 takes a free one. */
    public GeocodeServer(int port, Map<String, String> table) throws IOException {
        places.putAll(table);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/geocode/json", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> table = new LinkedHashMap<>();
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) table.put(parts[0].trim(), parts[1].trim());
            }
        }
        GeocodeServer s = new GeocodeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766, table);
        System.out.println("Geocoding stand-in at " + s.url() + " with " + table.size() + " places");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String json;
        String latlng = param(ex.getRequestURI().getRawQuery(), "latlng");
        double[] point = latlng == null ? null : parse(latlng);
        if (point == null) {
            json = "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"Invalid request. Missing the 'latlng' parameter.\",\"results\":[]}";
        } else {
            String found = null;
            double best = 250;
            for (Map.Entry<String, String> place : places.entrySet()) {
                double[] p = parse(place.getKey());
                double d = p == null ? Double.MAX_VALUE : distance(point, p);
                if (d <= best) {
                    best = d;
                    found = place.getValue();
                }
            }
            // The real service's results also carry address_components, place_id and
            // geometry.location; here a hit gives only formatted_address, a fixed ROOFTOP
            // location_type and the type street_address.
            json = found == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                    : "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + escape(found)
                    + "\",\"geometry\":{\"location_type\":\"ROOFTOP\"},\"types\":[\"street_address\"]}]}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static double[] parse(String latlng) {
        String[] parts = latlng.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the listing server (listings.example), which can't be had here. It serves the three
 * endpoints that the app posts to, answering each form with a JSON array of the rows of
 * stubs/listings.tsv that match it. JDK only; start it from the project root with
 *     java stubs/ListingServer.java
 * It listens on 127.0.0.1:80, since the app's URLs name no port; a hosts file maps the name here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public class ListingServer {

    static final List<Map<String, String>> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/listings.tsv"));
        String[] keys = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], cells[i]);
            }
            rows.add(row);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/RealEstate/buysectiondatafetching.php", exchange -> answer(exchange, "buy", ListingServer::inRange));
        server.createContext("/RealEstate/rentsectiondatafetching.php", exchange -> answer(exchange, "rent", ListingServer::inRange));
        server.createContext("/RealEstate/fetchdatademo.php", exchange -> answer(exchange, "rent", ListingServer::underPrice));
        server.start();
        System.out.println("Listing server on 127.0.0.1:80 with " + rows.size() + " listings");
    }

    /**
     * Types from the ticked boxes (any when none is), city ignoring case, min <= price <= max.
     */
    static boolean inRange(Map<String, String> row, Map<String, String> form) {
        List<String> types = new ArrayList<>();
        for (String key : new String[]{"apartmentPropertyValue", "housePropertyValue", "landPropertyValue"}) {
            if (!form.getOrDefault(key, "").isEmpty()) {
                types.add(form.get(key));
            }
        }
        double price = Double.parseDouble(row.get("price"));
        return (types.isEmpty() || types.contains(row.get("propertytype")))
                && row.get("city").equalsIgnoreCase(form.get("citySelected"))
                && Double.parseDouble(form.get("minRangeValue")) <= price
                && price <= Double.parseDouble(form.get("maxRangeValue"));
    }

    /**
     * The one posted type (any when empty), city ignoring case, price up to the posted one.
     */
    static boolean underPrice(Map<String, String> row, Map<String, String> form) {
        String type = form.getOrDefault("propertytype", "");
        return (type.isEmpty() || type.equals(row.get("propertytype")))
                && row.get("city").equalsIgnoreCase(form.get("city"))
                && Double.parseDouble(row.get("price")) <= Double.parseDouble(form.get("price"));
    }

    static void answer(HttpExchange exchange, String section, BiPredicate<Map<String, String>, Map<String, String>> matches) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }

        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            if (row.get("section").equals(section) && matches.test(row, form)) {
                json.append(json.length() > 1 ? ",{" : "{");
                String separator = "";
                for (Map.Entry<String, String> cell : row.entrySet()) {
                    if (!cell.getKey().equals("section")) {
                        json.append(separator).append(quoted(cell.getKey())).append(':').append(quoted(cell.getValue()));
                        separator = ",";
                    }
                }
                json.append('}');
            }
        }
        byte[] response = json.append(']').toString().getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    static String quoted(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

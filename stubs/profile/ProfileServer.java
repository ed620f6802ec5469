/*
 * Stand-in for the campus profile API behind site_url, which can't be had here: a small working
 * replacement on the JDK's HTTP server. Users come from users.tsv (netid, tab, profile JSON);
 * newToken.php issues a fresh token for a known netid, profileAPIv2.php answers the token's profile,
 * and /apu/photos/ serves the users' photos.
 * Run by hand from the project root: java stubs/profile/ProfileServer.java [port]
 */
package profile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileServer {
    static final Path DATA = Path.of("stubs", "profile");

    public static HttpServer start(int port) throws IOException {
        Map<String, String> profiles = new HashMap<>();
        for (String line : Files.readAllLines(DATA.resolve("users.tsv"))) {
            String[] fields = line.split("\t", 2);
            profiles.put(fields[0], fields[1]);
        }
        Map<String, String> tokens = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/apu/api/profile/newToken.php", exchange -> {
            String netid = form(exchange).get("user_id");
            if (netid == null || !profiles.containsKey(netid)) {
                send(exchange, "{\"status\":404,\"message\":\"No ID card was found for this account.\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, netid);
            send(exchange, "{\"status\":200,\"data\":{\"token\":\"" + token + "\"}}");
        });
        server.createContext("/apu/api/profile/profileAPIv2.php", exchange -> {
            String netid = tokens.get(String.valueOf(form(exchange).get("token")));
            if (netid == null) {
                send(exchange, "{\"status\":401,\"message\":\"Invalid token.\"}");
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            send(exchange, profiles.get(netid).replace("\"photo\":\"/", "\"photo\":\"" + base + "/"));
        });
        server.createContext("/apu/photos/", exchange -> {
            Path photo = DATA.resolve("photos").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            if (!Files.isRegularFile(photo)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            reply(exchange, Files.readAllBytes(photo));
        });
        server.start();
        return server;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Profile server stand-in on http://localhost:" + port);
    }
}

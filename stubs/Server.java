// Stand-in for the app's server (device check and account login), for trying the app on this machine.
// Run: java stubs/Server.java [port, 8080] [token lifetime in seconds, 3600] [registry file, devices.txt]
// The registry holds one device a line, "device_no address tag", and is read afresh on each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers two endpoints on the loopback address: the device check returns the address and tag of
 * the registry line whose first field equals device_no, and the login returns a token holding the
 * tag and an expiry of now plus the lifetime, but only if some line has that tag. Replies always
 * carry HTTP status 200, and failure shows as code 404 in the JSON.
 */
public class Server {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        Path registry = Path.of(args.length > 2 ? args[2] : "devices.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/device/check", exchange -> {
            String deviceNo = form(exchange).get("device_no");
            Optional<String[]> device = devices(registry).stream().filter(d -> d[0].equals(deviceNo)).findFirst();
            send(exchange, device.map(d -> ok("\"projectionbox_link_address\":" + quote(d[1]) + ",\"tag\":" + quote(d[2])))
                    .orElse(fail("设备未注册")));
        });
        server.createContext("/api/account/login", exchange -> {
            String tag = form(exchange).get("tag");
            String payload = "{\"tag\":" + quote(tag) + ",\"exp\":" + (System.currentTimeMillis() / 1000 + lifetime) + "}";
            String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(UTF_8))
                    + "." + UUID.randomUUID();
            boolean known = devices(registry).stream().anyMatch(d -> d[2] != null && d[2].equals(tag));
            send(exchange, known ? ok("\"token\":" + quote(token)) : fail("安装位置未登记"));
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + ", registry " + registry.toAbsolutePath());
    }

    static List<String[]> devices(Path registry) throws IOException {
        List<String[]> devices = new ArrayList<>();
        if (Files.exists(registry)) for (String line : Files.readAllLines(registry)) {
            String[] fields = Arrays.copyOf(line.trim().split("\\s+"), 3);
            if (!fields[0].isEmpty()) devices.add(fields);
        }
        return devices;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        return form;
    }

    static String quote(String s) {
        return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String ok(String data) { return "{\"code\":200,\"msg\":\"ok\",\"data\":{" + data + "}}"; }

    static String fail(String msg) { return "{\"code\":404,\"msg\":" + quote(msg) + "}"; }

    static void send(HttpExchange exchange, String json) throws IOException {
        System.out.println(exchange.getRequestURI() + " -> " + json);
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

// Stand-in for the cloud device service, on 127.0.0.1. It keeps its users (email, password, API key, organization),
// signs its own tokens (HS256, payload {email, exp}), and holds an inventory of desktop environments, mobile devices
// and uploaded apps, the tunnels users register and the sessions opened at its hub; device availability, tunnels
// and usage are computed from those sessions and registrations.
// Routes: POST /v1/auth/login, GET /configurations, /test-cloud-environments, /ees/devices[?availableOnly=true],
// /ees/apps, GET|POST /tunnel-metadata, GET /v1/testcloud-usage/latest/<orgId>, POST /hub/session (basic auth
// token:<jwt>), DELETE /hub/session/<id>.
// Start: java -cp ... stubs.testcloud.TestCloudServer <port> [email:password:apiKey:organizationId ...]
package stubs.testcloud;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TestCloudServer {

    private final ObjectMapper mapper = new ObjectMapper();

    private final Algorithm algorithm;

    private final HttpServer server;

    private final Map<String, String[]> users = new ConcurrentHashMap<>();

    /** Tunnels by id: {username, organizationId}. */
    private final Map<String, String[]> tunnels = new ConcurrentHashMap<>();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final List<Map<String, Object>> environments = List.of(
            environment(1, "windows", "chrome", "120", "Windows 11", "Chrome"),
            environment(2, "windows", "firefox", "121", "Windows 11", "Firefox"),
            environment(3, "macos", "safari", "17", "macOS Sonoma", "Safari"));

    /** Mobile device models: id, os, then per device: deviceId, manufacturer, name, version. */
    private final List<String[]> devices = List.of(
            new String[] { "pixel-7", "android", "R5CT10", "Google", "Pixel 7", "14" },
            new String[] { "pixel-7", "android", "R5CT11", "Google", "Pixel 7", "14" },
            new String[] { "iphone-15", "ios", "00008120-A1", "Apple", "iPhone 15", "17.2" },
            new String[] { "fire-tv", "fireos", "AFTMM-1", "Amazon", "Fire TV", "7" });

    private final Map<String, Object> app = Map.of("id", "app-1", "name", "shop.apk", "platform", "android",
            "version", "1.2.0", "uploadedAt", "2025-01-10T09:30:00");

    private static class Session {
        final String organizationId;

        final String deviceId;

        final Instant start = Instant.now();

        Instant end;

        Session(String organizationId, String deviceId) {
            this.organizationId = organizationId;
            this.deviceId = deviceId;
        }
    }

    private TestCloudServer(int port) throws IOException {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        algorithm = Algorithm.HMAC256(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static TestCloudServer start(int port) throws IOException {
        TestCloudServer cloud = new TestCloudServer(port);
        cloud.server.start();
        return cloud;
    }

    public static void main(String[] args) throws IOException {
        TestCloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 4);
            cloud.addUser(user[0], user[1], user[2], user[3]);
        }
        System.out.println("Cloud device stand-in on " + cloud.getBaseUrl());
    }

    public void addUser(String email, String password, String apiKey, String organizationId) {
        users.put(email, new String[] { password, apiKey, organizationId });
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/v1/auth/login") && method.equals("POST")) {
            login(exchange);
            return;
        }
        if (path.startsWith("/hub/session")) {
            hub(exchange, path.substring("/hub/session".length()));
            return;
        }
        String email = authorize(exchange.getRequestHeaders().getFirst("Authorization"), "Bearer ");
        if (email == null) {
            send(exchange, 401, Map.of("message", "Missing or invalid token"));
            return;
        }
        String organizationId = users.get(email)[2];
        switch (method + " " + path) {
            case "GET /configurations":
                send(exchange, 200, List.of(Map.of("name", "androidNodePreparationTime", "value", "3"),
                        Map.of("name", "iosNodePreparationTime", "value", "4"),
                        Map.of("name", "windowsNodePreparationTime", "value", "5"),
                        Map.of("name", "GATrialMessage", "value", "Trial sessions end after 30 minutes.")));
                break;
            case "GET /test-cloud-environments":
                send(exchange, 200, environments);
                break;
            case "GET /ees/devices":
                send(exchange, 200, devices("true".equals(query.get("availableOnly"))));
                break;
            case "GET /ees/apps":
                send(exchange, 200, List.of(app));
                break;
            case "GET /tunnel-metadata":
                if (!organizationId.equals(query.get("organizationId"))) {
                    send(exchange, 403, Map.of("message", "Not a member of organization " + query.get("organizationId")));
                    return;
                }
                send(exchange, 200, tunnels.entrySet().stream()
                        .filter(tunnel -> tunnel.getValue()[0].equals(query.get("username"))
                                && tunnel.getValue()[1].equals(organizationId))
                        .map(tunnel -> Map.of("id", tunnel.getKey()))
                        .collect(Collectors.toList()));
                break;
            case "POST /tunnel-metadata":
                String id = "tunnel-" + UUID.randomUUID().toString().substring(0, 8);
                tunnels.put(id, new String[] { email, organizationId });
                send(exchange, 201, Map.of("id", id));
                break;
            default:
                if (method.equals("GET") && path.startsWith("/v1/testcloud-usage/latest/")) {
                    usage(exchange, path.substring("/v1/testcloud-usage/latest/".length()), organizationId);
                } else {
                    send(exchange, 404, Map.of("message", "No route " + method + " " + path));
                }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonNode body = mapper.readTree(exchange.getRequestBody());
        String email = body.path("email").asText();
        String password = body.path("password").asText();
        String[] user = users.get(email);
        if (user == null || password.isEmpty() || !(password.equals(user[0]) || password.equals(user[1]))) {
            send(exchange, 401, Map.of("message", "Invalid email or password"));
            return;
        }
        String jwt = JWT.create().withClaim("email", email).withExpiresAt(Instant.now().plus(Duration.ofHours(1)))
                .sign(algorithm);
        send(exchange, 200, Map.of("data", Map.of("jwt", jwt)));
    }

    /** The email of a valid token in the header, else null. */
    private String authorize(String header, String scheme) {
        if (header == null || !header.startsWith(scheme)) {
            return null;
        }
        String token = header.substring(scheme.length());
        if (scheme.startsWith("Basic")) {
            String[] credentials = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).split(":", 2);
            token = credentials.length == 2 && credentials[0].equals("token") ? credentials[1] : "";
        }
        try {
            String email = JWT.require(algorithm).build().verify(token).getClaim("email").asString();
            return users.containsKey(email) ? email : null;
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    /** The device models with their devices; availableOnly leaves out devices in a session and empty models. */
    private List<Map<String, Object>> devices(boolean availableOnly) {
        Map<String, Map<String, Object>> models = new LinkedHashMap<>();
        for (String[] device : devices) {
            boolean inUse = sessions.values().stream().anyMatch(s -> s.end == null && device[2].equals(s.deviceId));
            if (availableOnly && inUse) {
                continue;
            }
            Map<String, Object> model = models.computeIfAbsent(device[0], id -> new LinkedHashMap<>(
                    Map.of("id", id, "os", device[1], "capabilities", new ArrayList<Map<String, Object>>())));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> capabilities = (List<Map<String, Object>>) model.get("capabilities");
            capabilities.add(Map.of("id", device[0], "deviceId", device[2], "manufacturer", List.of(device[3]),
                    "os", device[1], "deviceName", device[4], "version", device[5]));
        }
        return new ArrayList<>(models.values());
    }

    private void usage(HttpExchange exchange, String organizationId, String userOrganizationId) throws IOException {
        if (!organizationId.equals(userOrganizationId)) {
            send(exchange, 403, Map.of("message", "Not a member of organization " + organizationId));
            return;
        }
        List<Session> ofOrganization = sessions.values().stream()
                .filter(s -> s.organizationId.equals(organizationId))
                .collect(Collectors.toList());
        long minutes = ofOrganization.stream()
                .mapToLong(s -> (Duration.between(s.start, s.end == null ? Instant.now() : s.end).toSeconds() + 59) / 60)
                .sum();
        send(exchange, 200, Map.of("organizationId", Long.parseLong(organizationId), "sessions", ofOrganization.size(),
                "minutes", minutes, "concurrentSessions", ofOrganization.stream().filter(s -> s.end == null).count()));
    }

    /** A W3C new session (capabilities.alwaysMatch) or its end. */
    private void hub(HttpExchange exchange, String rest) throws IOException {
        String email = authorize(exchange.getRequestHeaders().getFirst("Authorization"), "Basic ");
        if (email == null) {
            send(exchange, 401, Map.of("value", Map.of("error", "invalid session id", "message", "Invalid token")));
            return;
        }
        if (exchange.getRequestMethod().equals("DELETE")) {
            Session session = sessions.get(rest.substring(1));
            if (session != null) {
                session.end = Instant.now();
            }
            send(exchange, 200, Map.of("value", Map.of()));
            return;
        }
        JsonNode capabilities = mapper.readTree(exchange.getRequestBody()).path("capabilities").path("alwaysMatch");
        JsonNode option = capabilities.path("katalon:option");
        String organizationId = users.get(email)[2];
        String error = !organizationId.equals(option.path("organizationId").asText())
                ? "Not a member of organization " + option.path("organizationId").asText()
                : option.path("usingTunnel").asBoolean() && !tunnels.containsKey(option.path("tunnelId").asText())
                        ? "No tunnel " + option.path("tunnelId").asText() + " is running"
                        : null;
        String deviceId = capabilities.path("deviceId").asText(null);
        if (error == null && deviceId != null) {
            boolean available = devices(true).stream().anyMatch(model -> model.get("id").equals(deviceId));
            error = available ? null : "No device " + deviceId + " is available";
        }
        if (error != null) {
            send(exchange, 500, Map.of("value", Map.of("error", "session not created", "message", error)));
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        String allocated = deviceId == null ? null
                : devices.stream().filter(d -> d[0].equals(deviceId)
                        && sessions.values().stream().noneMatch(s -> s.end == null && d[2].equals(s.deviceId)))
                        .map(d -> d[2]).findFirst().orElse(null);
        sessions.put(sessionId, new Session(organizationId, allocated));
        send(exchange, 200, Map.of("value", Map.of("sessionId", sessionId,
                "capabilities", mapper.convertValue(capabilities, Map.class))));
    }

    private static Map<String, Object> environment(int id, String os, String browser, String version,
            String osDisplayName, String browserDisplayName) {
        return Map.of("id", id, "os", os, "browser", browser, "browserVersion", version, "osDisplayName",
                osDisplayName, "browserDisplayName", browserDisplayName);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}

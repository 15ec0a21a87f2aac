// Stand-in for the platform servers the program signs in to (admin server, OpenID Connect sign-in server,
// test-management (see TestManagement) and licence endpoints), on 127.0.0.1. It keeps its own users (email,
// password, API key, organizations, test-management projects), issues and checks its own signed JWTs (admin and
// katOne tokens, refresh, browser sign-in with PKCE), answers user information, API keys, organization settings and
// server discovery (/info), and ALWAYS refuses licence activation: it never issues a licence and never hands out a
// public key. An organization's settings carry what its administrators set (the AI policy, chat tracking). AI test
// generation: see TestGeneration.
// Start: java -cp ... stubs.platform.PlatformServer <port> [email:password:apiKey[:project] ...]   (port 0 = any free
// port; each user gets one organization, and a test-management project of that name in it;
// -Dplatform.generationMillis=<ms>: how long a test generation task takes)
package stubs.platform;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformServer {

    private static final String REALM = "/realms/katalon/protocol/openid-connect";

    private static final AtomicLong IDS = new AtomicLong(1000);

    private final ObjectMapper mapper = new ObjectMapper();

    private final SecureRandom random = new SecureRandom();

    private final Algorithm algorithm;

    private final HttpServer server;

    private final String baseUrl;

    private final Map<String, User> users = new ConcurrentHashMap<>();

    private final Map<String, Map<String, String>> authorizationCodes = new ConcurrentHashMap<>();

    private final Set<String> revokedRefreshTokens = ConcurrentHashMap.newKeySet();

    private final List<String> refusedActivations = new ArrayList<>();

    private final TestManagement testManagement = new TestManagement(this);

    private final Map<Long, Map<String, Object>> organizationSettings = new ConcurrentHashMap<>();

    private volatile Duration accessTokenTtl = Duration.ofHours(1);

    private final TestGeneration testGeneration = new TestGeneration();

    /** A user of the stand-in and the organizations it belongs to. */
    public static class User {
        final String email;

        final String password;

        final String apiKey;

        final String accountUuid = UUID.randomUUID().toString();

        final long accountId = IDS.incrementAndGet();

        final Map<Long, Boolean> organizations = new LinkedHashMap<>();

        final Map<Long, TestManagement.Project> projects = new LinkedHashMap<>();

        User(String email, String password, String apiKey) {
            this.email = email;
            this.password = password;
            this.apiKey = apiKey;
        }

        /** Adds an organization of the user's account and returns its id. */
        public long addOrganization(boolean onboardingEnabled) {
            long id = IDS.incrementAndGet();
            organizations.put(id, onboardingEnabled);
            return id;
        }

        /** Adds a test-management project to one of the user's organizations. */
        public TestManagement.Project addProject(long organizationId, String name) {
            TestManagement.Project project = new TestManagement.Project(organizationId, accountId, name);
            projects.put(project.getId(), project);
            return project;
        }
    }

    private PlatformServer(int port) throws IOException {
        // The HMAC secret is random and new on each start, so a token from an earlier run or from
        // another instance never verifies. Keycloak signs with RS256 and publishes its
        // verification keys.
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        algorithm = Algorithm.HMAC256(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer platform = new PlatformServer(port);
        platform.server.start();
        return platform;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer platform = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 4);
            User added = platform.addUser(user[0], user[1], user.length > 2 ? user[2] : null);
            long organizationId = added.addOrganization(true);
            if (user.length > 3) {
                System.out.println("Project " + added.addProject(organizationId, user[3]).getId() + " of " + user[0]);
            }
        }
        platform.setGenerationMillis(Long.getLong("platform.generationMillis", 0));
        System.out.println("Platform stand-in on " + platform.getBaseUrl());
    }

    public User addUser(String email, String password, String apiKey) {
        User user = new User(email, password, apiKey);
        users.put(email, user);
        return user;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setAccessTokenTtl(Duration ttl) {
        accessTokenTtl = ttl;
    }

    /** How long an AI test generation task takes (0: it is done at once). */
    public void setGenerationMillis(long millis) {
        testGeneration.generationMillis = millis;
    }

    /** Sets an organization's setting as its administrators would (e.g. "aiConfigPolicy"). */
    public void setOrganizationSetting(long organizationId, String name, Object value) {
        organizationSettings.computeIfAbsent(organizationId, id -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** The refusal messages of the activations asked for so far. */
    public synchronized List<String> getRefusedActivations() {
        return List.copyOf(refusedActivations);
    }

    /** How many refresh tokens were revoked (signed out) so far. */
    public int getRevocationCount() {
        return revokedRefreshTokens.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/info")) {
                send(exchange, 200, serverInfo());
            } else if (path.equals("/oauth/token") && method.equals("POST")) {
                adminToken(exchange);
            } else if (path.equals(REALM + "/auth")) {
                authorize(exchange);
            } else if (path.equals(REALM + "/token") && method.equals("POST")) {
                katOneToken(exchange, form(exchange));
            } else if (path.equals(REALM + "/logout") && method.equals("POST")) {
                logout(exchange, form(exchange));
            } else if (path.startsWith("/files/")) {
                testManagement.upload(exchange, path);
            } else if (path.startsWith("/api/v1/")) {
                api(exchange, path.substring("/api/v1".length()));
            } else if (path.startsWith(TestGeneration.ROOT + "/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")
                        || verify(authorization.substring(7), "Bearer") == null) {
                    send(exchange, 401, Map.of("message", "A valid katOne token is required"));
                } else {
                    TestGeneration.Answer answer = testGeneration.handle(method, path,
                            parse(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
                    send(exchange, answer.status(), answer.body());
                }
            } else {
                send(exchange, 404, Map.of("message", "No route " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, Map.of("error", "invalid_request", "error_description", String.valueOf(e.getMessage())));
        }
    }

    private Map<String, String> serverInfo() {
        return Map.of("keyCloakUrl", baseUrl, "serverUrl", baseUrl, "ioServerUrl", baseUrl, "storeUrl", baseUrl,
                "e2eServerUrl", baseUrl);
    }

    /** The admin server's password grant: email and password, an API key, or "access_token_" + a katOne token. */
    private void adminToken(HttpExchange exchange) throws IOException {
        String client = basicClient(exchange);
        Map<String, String> form = form(exchange);
        if (client == null) {
            send(exchange, 401, error("invalid_client", "Client authentication is required"));
            return;
        }
        if (!"password".equals(form.get("grant_type"))) {
            send(exchange, 400, error("unsupported_grant_type", "Unsupported grant type " + form.get("grant_type")));
            return;
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        User user;
        if (!username.isEmpty()) {
            user = users.get(username);
            if (user == null || !user.password.equals(password)) {
                send(exchange, 401, error("invalid_grant", "Invalid email or password"));
                return;
            }
        } else if (password.startsWith("access_token_")) {
            user = verify(password.substring("access_token_".length()), "Bearer");
            if (user == null) {
                send(exchange, 401, error("invalid_grant", "The katOne token is invalid or expired"));
                return;
            }
        } else {
            user = users.values().stream().filter(u -> password.equals(u.apiKey)).findFirst().orElse(null);
            if (user == null) {
                send(exchange, 401, error("invalid_grant", "Invalid API key"));
                return;
            }
        }
        String katOneAccess = katOneAccessToken(user, client);
        String katOneRefresh = refreshToken(user, client);
        String access = JWT.create().withClaim("typ", "Admin").withClaim("email", user.email)
                .withClaim("katOneJwt", katOneAccess).withClaim("katOneRefreshJwt", katOneRefresh)
                .withExpiresAt(Instant.now().plus(accessTokenTtl)).sign(algorithm);
        send(exchange, 200, tokens(access, refreshToken(user, client)));
    }

    /** The browser sign-in page: a form on GET, and on POST of valid credentials a redirect with a one-time code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // An S256 PKCE challenge is required here, while Keycloak accepts code requests without
        // PKCE unless the client is set to require it. The client_id and redirect_uri are also
        // taken as given, whereas Keycloak rejects an unknown client or a redirect URI that is not
        // registered for it.
        if (!"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))
                || query.get("code_challenge") == null || query.get("redirect_uri") == null) {
            send(exchange, 400, error("invalid_request", "A code request with an S256 PKCE challenge is required"));
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            sendHtml(exchange, 200, "<form method=\"post\"><input name=\"username\"><input name=\"password\" "
                    + "type=\"password\"><button>Sign in</button></form>");
            return;
        }
        Map<String, String> form = form(exchange);
        User user = users.get(form.getOrDefault("username", ""));
        if (user == null || !user.password.equals(form.get("password"))) {
            sendHtml(exchange, 401, "Invalid email or password");
            return;
        }
        // A code stays stored until it is redeemed and never expires, unlike Keycloak codes, which
        // are single-use and lapse after a short lifespan.
        String code = UUID.randomUUID().toString();
        authorizationCodes.put(code, Map.of("email", user.email, "client_id", query.get("client_id"),
                "redirect_uri", query.get("redirect_uri"), "code_challenge", query.get("code_challenge")));
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code + "&state="
                + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void katOneToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        // The client_id is not authenticated; any value is accepted and copied into the azp claim.
        // Keycloak rejects an unknown client and asks a confidential client for its secret.
        String client = form.get("client_id");
        User user;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Map<String, String> code = authorizationCodes.remove(form.getOrDefault("code", ""));
            if (code == null || !code.get("client_id").equals(client)
                    || !code.get("redirect_uri").equals(form.get("redirect_uri"))
                    || !code.get("code_challenge").equals(challengeOf(form.getOrDefault("code_verifier", "")))) {
                send(exchange, 400, error("invalid_grant", "The code, client, redirect URI or PKCE verifier is wrong"));
                return;
            }
            user = users.get(code.get("email"));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = verifyRefresh(form.get("refresh_token"), client);
            if (user == null) {
                send(exchange, 400, error("invalid_grant", "The refresh token is invalid, expired or revoked"));
                return;
            }
        } else {
            send(exchange, 400, error("unsupported_grant_type", "Unsupported grant type " + form.get("grant_type")));
            return;
        }
        send(exchange, 200, tokens(katOneAccessToken(user, client), refreshToken(user, client)));
    }

    private void logout(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (verifyRefresh(form.get("refresh_token"), form.get("client_id")) == null) {
            send(exchange, 400, error("invalid_grant", "The refresh token is invalid, expired or revoked"));
            return;
        }
        // Only this refresh token's id is revoked. Any other refresh token from the same sign-in
        // stays usable, and the admin grant issues two of them. Access tokens stay valid until
        // they expire. A Keycloak logout ends the whole session, so that session's refresh tokens
        // stop working.
        revokedRefreshTokens.add(JWT.decode(form.get("refresh_token")).getId());
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void api(HttpExchange exchange, String path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        User user = authorization != null && authorization.startsWith("Bearer ")
                ? verify(authorization.substring(7), "Admin") : null;
        if (user == null) {
            send(exchange, 401, Map.of("message", "A valid admin token is required"));
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/users/me" -> {
                List<Map<String, Object>> organizations = new ArrayList<>();
                user.organizations.keySet().forEach(id -> organizations.add(Map.of("id", id, "accountId",
                        user.accountId, "accountUuid", user.accountUuid, "role", "OWNER")));
                List<Map<String, Object>> projects = new ArrayList<>();
                user.projects.values().forEach(project -> projects.add(project.json()));
                send(exchange, 200, Map.of("email", user.email, "organizations", organizations, "configs",
                        serverInfo(), "projects", projects));
            }
            case "/api-keys" -> send(exchange, 200, user.apiKey == null ? List.of()
                    : List.of(Map.of("id", user.accountId, "name", "API key", "key", user.apiKey)));
            case "/organizations/setting" -> {
                Long organizationId = Long.valueOf(query.getOrDefault("organizationId", "0"));
                Boolean onboarding = user.organizations.get(organizationId);
                if (onboarding == null) {
                    send(exchange, 403, Map.of("message", "Not a member of organization " + organizationId));
                } else {
                    Map<String, Object> setting = new LinkedHashMap<>(organizationSettings.getOrDefault(organizationId,
                            Map.of()));
                    setting.put("organizationId", organizationId);
                    setting.put("ksOnboardingEnabled", onboarding);
                    send(exchange, 200, setting);
                }
            }
            case "/licenses/activate" -> {
                JsonNode request = mapper.readTree(exchange.getRequestBody());
                String refusal = String.format("No licence can be activated for %s on machine %s (%s %s)%s.",
                        user.email, request.path("machineId").asText("?"), request.path("katalonPackage").asText("?"),
                        request.path("katalonVersion").asText(""), request.hasNonNull("organizationId")
                                ? " in organization " + request.get("organizationId").asText() : "");
                synchronized (this) {
                    refusedActivations.add(refusal);
                }
                send(exchange, 403, Map.of("message", refusal));
            }
            case "/licenses/release" -> send(exchange, 404, Map.of("message", "No licence is activated for session "
                    + mapper.readTree(exchange.getRequestBody()).path("sessionId").asText("?")));
            case "/licenses/expiration" -> send(exchange, 404, Map.of("message", "No licence in organization "
                    + query.get("organizationId")));
            default -> testManagement.handle(exchange, user, path, query);
        }
    }

    private String katOneAccessToken(User user, String client) {
        return JWT.create().withIssuer(baseUrl + "/realms/katalon").withClaim("typ", "Bearer")
                .withClaim("azp", client).withClaim("email", user.email).withClaim("accountUuid", user.accountUuid)
                .withExpiresAt(Instant.now().plus(accessTokenTtl)).sign(algorithm);
    }

    private String refreshToken(User user, String client) {
        // Refresh tokens last a fixed 30 days and are tied to no session. Keycloak instead limits
        // them by the session's idle and maximum timeouts.
        return JWT.create().withJWTId(UUID.randomUUID().toString()).withClaim("typ", "Refresh")
                .withClaim("azp", client).withClaim("email", user.email)
                .withExpiresAt(Instant.now().plus(Duration.ofDays(30))).sign(algorithm);
    }

    /** The user of a token this server signed, of the given type and not expired; null otherwise. */
    private User verify(String token, String type) {
        try {
            DecodedJWT jwt = JWT.require(algorithm).withClaim("typ", type).build().verify(token);
            return users.get(jwt.getClaim("email").asString());
        } catch (JWTVerificationException | NullPointerException e) {
            return null;
        }
    }

    private User verifyRefresh(String token, String client) {
        User user = verify(token, "Refresh");
        if (user == null || revokedRefreshTokens.contains(JWT.decode(token).getId())
                || !JWT.decode(token).getClaim("azp").asString().equals(client)) {
            return null;
        }
        return user;
    }

    private static Map<String, Object> tokens(String access, String refresh) {
        // The response has no expires_in or refresh_expires_in, which Keycloak token responses
        // carry. A client learns a token's lifetime here only from the exp claim inside the JWT.
        return Map.of("access_token", access, "refresh_token", refresh, "token_type", "bearer");
    }

    private static Map<String, String> error(String error, String description) {
        return Map.of("error", error, "error_description", description);
    }

    private static String basicClient(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        // Only the client id before the first ':' is kept and the secret after it is never
        // checked, so any Basic header with a non-empty id passes. An OAuth 2.0 server
        // authenticates the client's secret as well.
        String client = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return client.contains(":") && client.indexOf(':') > 0 ? client.substring(0, client.indexOf(':')) : null;
    }

    private static String challengeOf(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        byte[] page = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(status, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}

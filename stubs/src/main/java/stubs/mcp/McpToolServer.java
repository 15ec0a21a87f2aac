// Stand-in for an outside MCP server, on 127.0.0.1, built on the MCP Java SDK's server with its servlet
// transports on an embedded Tomcat. Two tools compute their result from their arguments: add_numbers {a, b}
// and count_words {text}. Endpoints: /mcp (streamable HTTP), /sse with /message (HTTP+SSE), and /secure/mcp
// (streamable HTTP guarded by OAuth bearer tokens). Its OAuth authorization server serves the RFC 8414 metadata
// (/.well-known/oauth-authorization-server), dynamic client registration (/register, RFC 7591), the
// authorization endpoint (/authorize: the user's consent is given at once, the code goes to the registered
// redirect URI with the state; PKCE S256 required) and the token endpoint (/token: authorization_code with the
// code verifier checked, refresh_token with rotation).
// Start: java -cp ... stubs.mcp.McpToolServer <port>   (port 0 = any free port)
package stubs.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;

/**
 * Runs one embedded Tomcat whose three MCP transports each get their own sync server with the same
 * two tools, while an in-memory OAuth server fills the maps that the secure servlet checks before
 * handing a request to its transport. All state lives in concurrent maps and the call log. baseUrl
 * is null until run has started Tomcat, so read it only after start returns, and call stop at the
 * end.
 */
public class McpToolServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Tomcat tomcat = new Tomcat();

    private String baseUrl;

    private final List<String> calls = new CopyOnWriteArrayList<>();

    private final Map<String, Set<String>> clients = new ConcurrentHashMap<>();

    private record Grant(String clientId, String redirectUri, String codeChallenge) {
    }

    private final Map<String, Grant> codes = new ConcurrentHashMap<>();

    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public static McpToolServer start(int port) throws Exception {
        McpToolServer server = new McpToolServer();
        server.run(port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        McpToolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MCP stand-in on " + server.getBaseUrl() + ": /mcp (streamable HTTP), /sse (SSE), "
                + "/secure/mcp (OAuth)");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The tool calls received, oldest first, e.g. "add_numbers {a=2, b=3}". */
    public List<String> getCalls() {
        return List.copyOf(calls);
    }

    /** Ends every access token issued so far (the refresh tokens stay valid). */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private void run(int port) throws Exception {
        // the platform's framework has set the JVM's URL stream handler factory already
        TomcatURLStreamHandlerFactory.disable();
        tomcat.setBaseDir(Files.createTempDirectory("mcp-stand-in").toString());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", null);

        HttpServletStreamableServerTransportProvider open = HttpServletStreamableServerTransportProvider.builder()
                .objectMapper(MAPPER).mcpEndpoint("/mcp").build();
        HttpServletStreamableServerTransportProvider secure = HttpServletStreamableServerTransportProvider.builder()
                .objectMapper(MAPPER).mcpEndpoint("/secure/mcp").build();
        HttpServletSseServerTransportProvider sse = HttpServletSseServerTransportProvider.builder()
                .objectMapper(MAPPER).sseEndpoint("/sse").messageEndpoint("/message").build();
        McpServer.sync(open).serverInfo("calc", "1.0.0").capabilities(capabilities()).tools(tools()).build();
        McpServer.sync(secure).serverInfo("calc", "1.0.0").capabilities(capabilities()).tools(tools()).build();
        McpServer.sync(sse).serverInfo("calc", "1.0.0").capabilities(capabilities()).tools(tools()).build();
        servlet(context, "open", open, "/mcp");
        servlet(context, "sse", sse, "/sse", "/message");
        servlet(context, "secure", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws jakarta.servlet.ServletException, IOException {
                String authorization = request.getHeader("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")
                        || !accessTokens.containsKey(authorization.substring(7))) {
                    response.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                secure.service(request, response);
            }
        }, "/secure/mcp");
        servlet(context, "oauth", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                oauth(request, response);
            }
        }, "/.well-known/oauth-authorization-server", "/register", "/authorize", "/token");
        tomcat.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    private static void servlet(Context context, String name, HttpServlet servlet, String... paths) {
        Tomcat.addServlet(context, name, servlet).setAsyncSupported(true);
        for (String path : paths) {
            context.addServletMappingDecoded(path, name);
        }
    }

    private static McpSchema.ServerCapabilities capabilities() {
        return McpSchema.ServerCapabilities.builder().tools(true).build();
    }

    private List<McpServerFeatures.SyncToolSpecification> tools() {
        McpSchema.Tool add = new McpSchema.Tool("add_numbers", "Adds two numbers a and b", "{\"type\":\"object\","
                + "\"properties\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}},\"required\":[\"a\",\"b\"]}");
        McpSchema.Tool count = new McpSchema.Tool("count_words", "Counts the words and characters of a text",
                "{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\"}},\"required\":[\"text\"]}");
        return List.of(
                McpServerFeatures.SyncToolSpecification.builder().tool(add).callHandler((exchange, request) -> {
                    calls.add("add_numbers " + request.arguments());
                    try {
                        BigDecimal a = new BigDecimal(String.valueOf(request.arguments().get("a")));
                        BigDecimal b = new BigDecimal(String.valueOf(request.arguments().get("b")));
                        return result(a.toPlainString() + " + " + b.toPlainString() + " = "
                                + a.add(b).stripTrailingZeros().toPlainString(), false);
                    } catch (NumberFormatException e) {
                        return result("a and b must be numbers, got " + request.arguments(), true);
                    }
                }).build(),
                McpServerFeatures.SyncToolSpecification.builder().tool(count).callHandler((exchange, request) -> {
                    calls.add("count_words " + request.arguments());
                    Object text = request.arguments().get("text");
                    if (!(text instanceof String value)) {
                        return result("text must be a string", true);
                    }
                    int words = value.isBlank() ? 0 : value.trim().split("\\s+").length;
                    return result(words + " words, " + value.length() + " characters", false);
                }).build());
    }

    private static McpSchema.CallToolResult result(String text, boolean isError) {
        return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(text)), isError);
    }

    private void oauth(HttpServletRequest request, HttpServletResponse response) throws IOException {
        switch (request.getServletPath()) {
            case "/.well-known/oauth-authorization-server" -> json(response, 200, MAPPER.createObjectNode()
                    .put("issuer", baseUrl).put("authorization_endpoint", baseUrl + "/authorize")
                    .put("token_endpoint", baseUrl + "/token").put("registration_endpoint", baseUrl + "/register")
                    .<ObjectNode>set("grant_types_supported", MAPPER.valueToTree(List.of("authorization_code", "refresh_token")))
                    .<ObjectNode>set("response_types_supported", MAPPER.valueToTree(List.of("code")))
                    .<ObjectNode>set("token_endpoint_auth_methods_supported", MAPPER.valueToTree(List.of("none")))
                    .set("code_challenge_methods_supported", MAPPER.valueToTree(List.of("S256"))));
            case "/register" -> register(request, response);
            case "/authorize" -> authorize(request, response);
            default -> token(request, response);
        }
    }

    private void register(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode metadata = MAPPER.readTree(request.getInputStream());
        Set<String> redirectUris = ConcurrentHashMap.newKeySet();
        metadata.path("redirect_uris").forEach(uri -> redirectUris.add(uri.asText()));
        if (redirectUris.isEmpty()) {
            json(response, 400, error("invalid_redirect_uri", "redirect_uris is required"));
            return;
        }
        String clientId = "client-" + UUID.randomUUID();
        clients.put(clientId, redirectUris);
        // Fields other than redirect_uris are echoed back as sent and take no part in any later
        // check.
        ObjectNode client = ((ObjectNode) metadata).put("client_id", clientId)
                .put("client_id_issued_at", System.currentTimeMillis() / 1000).put("token_endpoint_auth_method", "none");
        json(response, 201, client);
    }

    private void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String clientId = request.getParameter("client_id");
        String redirectUri = request.getParameter("redirect_uri");
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).contains(redirectUri)) {
            response.sendError(400, "Unknown client or redirect URI");
            return;
        }
        String state = request.getParameter("state");
        String target;
        if (!"code".equals(request.getParameter("response_type")) || request.getParameter("code_challenge") == null
                || !"S256".equals(request.getParameter("code_challenge_method"))) {
            target = "error=invalid_request";
        } else {
            String code = UUID.randomUUID().toString();
            // Codes here never lapse by time and are removed only when redeemed, unlike a usual
            // OAuth server, which gives codes a short lifetime.
            codes.put(code, new Grant(clientId, redirectUri, request.getParameter("code_challenge")));
            target = "code=" + code;
        }
        response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + target
                + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : ""));
    }

    private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String clientId = request.getParameter("client_id");
        // Clients are public, with auth method none, so a known client_id is all this endpoint
        // checks about the client.
        if (!"POST".equals(request.getMethod()) || clientId == null || !clients.containsKey(clientId)) {
            json(response, 401, error("invalid_client", "Unknown client"));
            return;
        }
        if ("authorization_code".equals(request.getParameter("grant_type"))) {
            Grant grant = codes.remove(String.valueOf(request.getParameter("code")));
            String verifier = request.getParameter("code_verifier");
            if (grant == null || !grant.clientId().equals(clientId)
                    || !grant.redirectUri().equals(request.getParameter("redirect_uri"))
                    || verifier == null || !s256(verifier).equals(grant.codeChallenge())) {
                json(response, 400, error("invalid_grant", "Wrong code, redirect URI or code verifier"));
                return;
            }
        } else if ("refresh_token".equals(request.getParameter("grant_type"))) {
            String refreshToken = String.valueOf(request.getParameter("refresh_token"));
            if (!clientId.equals(refreshTokens.remove(refreshToken))) {
                json(response, 400, error("invalid_grant", "Unknown refresh token"));
                return;
            }
        } else {
            json(response, 400, error("unsupported_grant_type", request.getParameter("grant_type")));
            return;
        }
        String accessToken = "at-" + UUID.randomUUID();
        String refreshToken = "rt-" + UUID.randomUUID();
        accessTokens.put(accessToken, clientId);
        refreshTokens.put(refreshToken, clientId);
        response.setHeader("Cache-Control", "no-store");
        // expires_in claims 3600 seconds, but access tokens here never lapse by time. They end
        // only when expireAccessTokens clears the map, unlike a real OAuth server, which rejects a
        // token once its lifetime is over.
        json(response, 200, MAPPER.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", refreshToken));
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ObjectNode error(String error, String description) {
        return MAPPER.createObjectNode().put("error", error).put("error_description", description);
    }

    private static void json(HttpServletResponse response, int status, JsonNode body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(MAPPER.writeValueAsString(body));
    }
}

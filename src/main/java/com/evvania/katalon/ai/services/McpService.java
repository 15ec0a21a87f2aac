/*
 * Keeps one connection per server name. connectServer must come first; it builds the client
 * without contacting the server. Then initialize starts the MCP session, after which getTools and
 * callTool can be used. disconnectServer removes and closes the connection. Each returned future
 * that fails is mapped through failWithClientException, which may send a separate probe request to
 * tell a 401 apart from other errors. The OAuth methods do not use the connections: they store
 * each server's client and tokens as JSON strings in an encrypted secure-storage node named after
 * the server.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerHeader;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.model.exception.McpClientException;
import com.evvania.katalon.ai.core.model.exception.McpClientUnauthorizedException;
import com.evvania.katalon.ai.core.services.IMcpService;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.util.collections.Pair;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP connections on the MCP Java SDK's client: streamable HTTP for HTTP servers, HTTP+SSE for SSE servers,
 * each request with the server's headers and the access token as a bearer header. A failure where the server
 * answers 401 is reported as {@link McpClientUnauthorizedException}. OAuth clients and tokens are kept in the
 * secure storage under the user's application folder.
 */
@Creatable
public class McpService implements IMcpService {

    private static final Logger logger = LoggerFactory.getLogger(McpService.class);

    /**
     * Applies to each MCP request the client sends.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Sent to the server as the client name and version when the session is initialized.
     */
    private static final McpSchema.Implementation CLIENT_INFO = new McpSchema.Implementation("katalon-studio", "1.0.0");

    /**
     * Keeps the URL, transport kind and merged headers so that statusCode can repeat a plain
     * request after a failure.
     */
    private record Connection(McpAsyncClient client, String url, boolean sse, Map<String, String> headers) {
    }

    /**
     * Calling connectServer again under the same name replaces the entry.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    @Override
    public void connectServer(McpServerDefinition server, String token, Map<String, String> headers)
            throws McpClientException {
        String url;
        McpHttpServerHeader serverHeaders;
        if (server instanceof McpHttpServerDefinition http) {
            url = http.getUrl();
            serverHeaders = http.getHeaders();
        } else if (server instanceof McpSseServerDefinition sse) {
            url = sse.getUrl();
            serverHeaders = sse.getHeaders();
        } else {
            throw new McpClientException("Server " + server.getName() + " is neither an HTTP nor an SSE server");
        }
        // Server headers go in first and the caller's headers override them. A non-blank token
        // sets Authorization last, overriding either source. For example, a server header
        // Authorization "Basic x" with token "t" becomes "Bearer t".
        Map<String, String> allHeaders = new LinkedHashMap<>();
        if (serverHeaders != null) {
            allHeaders.putAll(serverHeaders.getHeaderParams());
        }
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        if (StringUtils.isNotBlank(token)) {
            allHeaders.put("Authorization", "Bearer " + token);
        }
        McpClientTransport transport;
        try {
            URI uri = URI.create(url);
            // Rejects relative or non-HTTP URLs. For example, "localhost:8080" parses with scheme
            // "localhost" and no host.
            if (uri.getHost() == null || !StringUtils.equalsAnyIgnoreCase(uri.getScheme(), "http", "https")) {
                throw new IllegalArgumentException("not an HTTP URL");
            }
            String base = uri.getScheme() + "://" + uri.getRawAuthority();
            String endpoint = StringUtils.defaultIfEmpty(uri.getRawPath(), "/")
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            Consumer<HttpRequest.Builder> addHeaders = request -> allHeaders.forEach(request::header);
            transport = server instanceof McpSseServerDefinition
                    ? HttpClientSseClientTransport.builder(base).sseEndpoint(endpoint).customizeRequest(addHeaders).build()
                    : HttpClientStreamableHttpTransport.builder(base).endpoint(endpoint).customizeRequest(addHeaders)
                            .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new McpClientException("Invalid URL of server " + server.getName() + ": " + url);
        }
        McpAsyncClient client = McpClient.async(transport).requestTimeout(REQUEST_TIMEOUT).clientInfo(CLIENT_INFO)
                .build();
        // The old client is closed in the background: subscribe starts the close without waiting,
        // and onErrorComplete discards any error from it.
        Connection previous = connections.put(server.getName(),
                new Connection(client, url, server instanceof McpSseServerDefinition, allHeaders));
        if (previous != null) {
            previous.client().closeGracefully().onErrorComplete().subscribe();
        }
    }

    @Override
    public CompletableFuture<?> initialize(String server) {
        Connection connection = connections.get(server);
        if (connection == null) {
            return CompletableFuture.failedFuture(notFound(server));
        }
        // The session is only started here. Until it succeeds, isConnected returns false.
        return failWithClientException(server, connection, connection.client().initialize().toFuture());
    }

    @Override
    public boolean isConnected(String server) {
        Connection connection = connections.get(server);
        return connection != null && connection.client().isInitialized();
    }

    @Override
    public CompletableFuture<List<McpSchema.Tool>> getTools(String server) {
        Connection connection = connections.get(server);
        if (connection == null) {
            return CompletableFuture.failedFuture(notFound(server));
        }
        return failWithClientException(server, connection,
                connection.client().listTools().map(McpSchema.ListToolsResult::tools).toFuture());
    }

    /**
     * The tool's text content (other content by its type, e.g. "[image]"), one item a line.
     */
    @Override
    public CompletableFuture<Pair<String, Boolean>> callTool(ToolCallMessage toolCallMessage) {
        Connection connection = connections.get(toolCallMessage.getServer());
        if (connection == null) {
            return CompletableFuture.failedFuture(notFound(toolCallMessage.getServer()));
        }
        McpSchema.CallToolRequest request;
        try {
            // Blank input becomes an empty argument object. A RuntimeException from the
            // constructor is reported as input that is not a JSON object.
            request = new McpSchema.CallToolRequest(toolCallMessage.getName(),
                    StringUtils.defaultIfBlank(toolCallMessage.getInput(), "{}"));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(
                    new McpClientException("The tool input is no JSON object: " + toolCallMessage.getInput()));
        }
        // Null content gives an empty string, and a null isError counts as false. For example, a
        // text item "a" followed by an image gives "a\n[image]".
        return failWithClientException(toolCallMessage.getServer(), connection,
                connection.client().callTool(request).toFuture().thenApply(result -> Pair.of(
                        result.content() == null ? "" : result.content().stream()
                                .map(content -> content instanceof McpSchema.TextContent text ? text.text()
                                        : "[" + content.type() + "]")
                                .collect(Collectors.joining("\n")),
                        Boolean.TRUE.equals(result.isError()))));
    }

    @Override
    public void disconnectServer(String server) {
        // A name that is not connected is ignored.
        Connection connection = connections.remove(server);
        if (connection != null) {
            connection.client().closeGracefully().onErrorComplete().subscribe();
        }
    }

    @Override
    public ClientInformation loadOAuthClient(String server) throws McpClientException {
        // Returns null when nothing is stored for the server.
        String json = oauthNode(server, "client");
        try {
            return json == null ? null : ClientInformation.parse(JSONObjectUtils.parse(json));
        } catch (ParseException e) {
            throw new McpClientException("Stored OAuth client of " + server + " is invalid", e);
        }
    }

    @Override
    public void saveOAuthClient(String server, ClientInformation client) throws McpClientException {
        // The value is stored encrypted and flushed to disk at once.
        saveOAuthNode(server, "client", client.toJSONObject().toJSONString());
    }

    @Override
    public Tokens loadOauthTokens(String server) throws McpClientException {
        String json = oauthNode(server, "tokens");
        try {
            return json == null ? null : Tokens.parse(JSONObjectUtils.parse(json));
        } catch (ParseException e) {
            throw new McpClientException("Stored OAuth tokens of " + server + " are invalid", e);
        }
    }

    @Override
    public void saveOAuthTokens(String server, Tokens tokens) throws McpClientException {
        saveOAuthNode(server, "tokens", tokens.toJSONObject().toJSONString());
    }

    @Override
    public void removeOAuthInfo(String server) throws McpClientException {
        try {
            ISecurePreferences root = secureStorage();
            // Drops the server's whole node, client and tokens together.
            root.node("oauth").node(nodeName(server)).removeNode();
            root.flush();
        } catch (Exception e) {
            throw new McpClientException("Cannot remove the OAuth data of " + server + ": " + e.getMessage(), e);
        }
    }

    private static McpClientException notFound(String server) {
        return new McpClientException("Server not found: " + server);
    }

    /**
     * Fails the future with an McpClientException: unauthorized when the server answers 401 to the same
     * headers.
     */
    private <T> CompletableFuture<T> failWithClientException(String server, Connection connection,
            CompletableFuture<T> future) {
        // The async variant runs the handler on the common pool, so the blocking probe in
        // statusCode does not run on the thread that completed the future.
        return future.exceptionallyComposeAsync(throwable -> {
            // Unwraps one level of CompletionException to reach the real cause.
            Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                    ? throwable.getCause() : throwable;
            // An McpClientException already raised passes through without a probe.
            if (cause instanceof McpClientException) {
                return CompletableFuture.failedFuture(cause);
            }
            // Any status other than 401, including -1, falls through to the generic error.
            if (statusCode(connection) == 401) {
                return CompletableFuture.failedFuture(
                        new McpClientUnauthorizedException("Server " + server + " requires authorization"));
            }
            logger.debug("MCP request to {} failed", server, cause);
            return CompletableFuture.failedFuture(new McpClientException(
                    StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName()), cause));
        });
    }

    /** The status the server answers to a request with the connection's headers; -1 when it cannot be reached. */
    private static int statusCode(Connection connection) {
        try {
            // A new HttpClient with a 10-second timeout is used for each probe, separate from the
            // MCP transport.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(connection.url()))
                    .timeout(Duration.ofSeconds(10));
            connection.headers().forEach(request::header);
            // SSE endpoints are probed with a GET. Streamable HTTP endpoints are probed with a
            // POST of a JSON-RPC ping with id 0, the way a real request would reach them.
            if (connection.sse()) {
                request.header("Accept", "text/event-stream").GET();
            } else {
                request.header("Accept", "application/json, text/event-stream").header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"ping\"}"));
            }
            HttpResponse<InputStream> response = HttpClient.newHttpClient().send(request.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body is closed unread because only the status matters, and an SSE endpoint that
            // accepts the request can keep its stream open.
            response.body().close();
            return response.statusCode();
        } catch (Exception e) {
            // Any failure, including a timeout, gives -1.
            return -1;
        }
    }

    /**
     * Opens the storage file under the mcp folder of the user's application directory on each
     * call. The null argument passes no options to the factory.
     */
    private static ISecurePreferences secureStorage() throws Exception {
        ISecurePreferences root = SecurePreferencesFactory.open(
                new File(GlobalStringConstants.APP_USER_DIR_LOCATION, "mcp" + File.separator + "secure").toURI().toURL(),
                null);
        if (root == null) {
            throw new IllegalStateException("The secure storage cannot be opened");
        }
        return root;
    }

    private static String nodeName(String server) {
        // Encodes the name so that characters such as "/", which separate node paths, stay within
        // one node. For example, "my/server" becomes "my%2Fserver".
        return URLEncoder.encode(server, StandardCharsets.UTF_8);
    }

    private static String oauthNode(String server, String key) throws McpClientException {
        try {
            ISecurePreferences oauth = secureStorage().node("oauth");
            // Checks nodeExists first because node() would create an empty node just by reading.
            return oauth.nodeExists(nodeName(server)) ? oauth.node(nodeName(server)).get(key, null) : null;
        } catch (Exception e) {
            throw new McpClientException("Cannot read the OAuth data of " + server + ": " + e.getMessage(), e);
        }
    }

    private static void saveOAuthNode(String server, String key, String json) throws McpClientException {
        try {
            ISecurePreferences root = secureStorage();
            root.node("oauth").node(nodeName(server)).put(key, json, true);
            root.flush();
        } catch (Exception e) {
            throw new McpClientException("Cannot keep the OAuth data of " + server + ": " + e.getMessage(), e);
        }
    }
}

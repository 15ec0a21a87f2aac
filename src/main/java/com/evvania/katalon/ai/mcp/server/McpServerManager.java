/*
 * start() runs startServer on the default async executor and returns the same future while an
 * attempt is in flight, so concurrent starts share one attempt and a finished one can be retried.
 * startServer probes the port, builds an embedded Tomcat with two servlets, then publishes the
 * server and its bound port under this object's lock. Each recorded failure is saved to the
 * preferences and thrown, which completes the future exceptionally.
 */
package com.evvania.katalon.ai.mcp.server;

import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The studio's own MCP server on 127.0.0.1 (the port of its preferences): the streamable HTTP endpoint /mcp,
 * which asks for its token when authentication is on, and /oauth/callback, where the browser comes back from
 * an MCP server's authorization; each callback is posted on {@link #OAUTH_CALLBACK_TOPIC}. Why it last failed
 * to start is kept in its preferences.
 */
@Creatable
public class McpServerManager {

    /** Topic of the OAuth callbacks; the data is an {@link OAuthCallback}. */
    public static final String OAUTH_CALLBACK_TOPIC = "STUDIOASSIST_MCP_OAUTH_CALLBACK";

    private static final String HOST = "127.0.0.1";

    private static final Logger logger = LoggerFactory.getLogger(McpServerManager.class);

    /** What the browser brought back: the request's state and the code, or the server's error. */
    public record OAuthCallback(String state, String code, String error) {
    }

    @Inject
    private IMcpServerPreferences preferences;

    @Inject
    private IEventBroker eventBroker;

    private Tomcat tomcat;

    /**
     * -1 means not running. It is set to the connector's local port once the server starts and
     * reset by release.
     */
    private int port = -1;

    private CompletableFuture<Void> starting;

    public synchronized boolean isRunning() {
        return tomcat != null && port > 0;
    }

    public String getStreamableEndpointUrl() {
        // Before the server starts, the URL carries the configured port, or the default port when
        // the configuration cannot load.
        return "http://" + HOST + ":" + getPort() + "/mcp";
    }

    public String getOAuthCallbackUrl() {
        return "http://" + HOST + ":" + getPort() + "/oauth/callback";
    }

    /**
     * Starts the server unless it runs; fails (and keeps why) when its port is taken or it cannot start.
     */
    public synchronized CompletableFuture<Void> start() {
        if (isRunning()) {
            return CompletableFuture.completedFuture(null);
        }
        // An in-flight attempt is reused; a done attempt, whether it failed or not, is replaced by
        // a new one.
        if (starting == null || starting.isDone()) {
            starting = CompletableFuture.runAsync(this::startServer);
        }
        return starting;
    }

    private synchronized int getPort() {
        if (port > 0) {
            return port;
        }
        try {
            return preferences.getConfig().getPort();
        } catch (StudioAssistBaseException e) {
            return McpServerConfiguration.DEFAULT_PORT;
        }
    }

    private void startServer() {
        McpServerConfiguration config;
        try {
            config = preferences.getConfig();
        } catch (StudioAssistBaseException e) {
            // A configuration that cannot load is thrown without being recorded, since there is no
            // config object to store the error in.
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Binding a throwaway socket to the configured port separates a taken port (BindException)
        // from other socket failures. Try-with-resources closes the socket at once so Tomcat can
        // bind the port.
        try (ServerSocket probe = new ServerSocket(config.getPort(), 1, InetAddress.getByName(HOST))) {
            // the port is free
        } catch (BindException e) {
            fail(config, McpServerConfiguration.ErrorType.PORT_IN_USED, e.getMessage());
        } catch (IOException e) {
            fail(config, McpServerConfiguration.ErrorType.UNABLE_TO_START, e.getMessage());
        }
        Tomcat server = null;
        try {
            // the platform's framework has set the JVM's URL stream handler factory already
            TomcatURLStreamHandlerFactory.disable();
            server = new Tomcat();
            server.setBaseDir(Files.createTempDirectory("studio-mcp-server").toString());
            Connector connector = new Connector();
            connector.setPort(config.getPort());
            connector.setProperty("address", HOST);
            server.setConnector(connector);
            Context context = server.addContext("", null);
            HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider
                    .builder().objectMapper(new ObjectMapper()).mcpEndpoint("/mcp").build();
            // The built server is not kept in a field; requests reach it through the transport
            // that the /mcp servlet calls.
            McpServer.sync(transport).serverInfo("katalon-studio", "1.0.0")
                    .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build()).build();
            // Async support is turned on because the streamable transport answers through
            // asynchronous servlet processing, which Tomcat refuses for servlets without it.
            Tomcat.addServlet(context, "mcp", new HttpServlet() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void service(HttpServletRequest request, HttpServletResponse response)
                        throws jakarta.servlet.ServletException, IOException {
                    // With authentication on, the Authorization header must equal "Bearer " plus
                    // the configured token exactly, or the request gets 401. With authentication
                    // off, every request passes to the transport.
                    if (config.isAuthenticationEnabled()
                            && !("Bearer " + config.getToken()).equals(request.getHeader("Authorization"))) {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    transport.service(request, response);
                }
            }).setAsyncSupported(true);
            context.addServletMappingDecoded("/mcp", "mcp");
            Tomcat.addServlet(context, "oauth-callback", new HttpServlet() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    // Missing parameters stay null. A callback with no error parameter gets the
                    // success page even when code is null.
                    OAuthCallback callback = new OAuthCallback(request.getParameter("state"),
                            request.getParameter("code"), request.getParameter("error"));
                    eventBroker.post(OAUTH_CALLBACK_TOPIC, callback);
                    response.setContentType("text/html; charset=UTF-8");
                    // The error text has <, >, & and double quotes stripped before it goes into
                    // the HTML; for example "access_denied" gives "Authorization failed:
                    // access_denied".
                    response.getWriter().write(callback.error() == null
                            ? "<html><body><p>Authorization complete. You can close this page and return to the studio.</p></body></html>"
                            : "<html><body><p>Authorization failed: " + callback.error().replaceAll("[<>&\"]", "")
                                    + "</p></body></html>");
                }
            });
            context.addServletMappingDecoded("/oauth/callback", "oauth-callback");
            server.start();
            // A connector that has not reached STARTED counts as a failed start; the server is
            // destroyed before fail records the error.
            if (connector.getState() != LifecycleState.STARTED) {
                server.destroy();
                fail(config, McpServerConfiguration.ErrorType.UNABLE_TO_START, "The connector did not start");
            }
            // Server and port are published together under the lock that isRunning and getPort
            // take.
            synchronized (this) {
                tomcat = server;
                port = connector.getLocalPort();
            }
            logger.info("Studio MCP server on {}", getStreamableEndpointUrl());
            // An error stored by an earlier failed start is cleared only when one exists, so a
            // normal start does not save the preferences.
            if (config.getErrorType() != null) {
                config.setErrorType(null);
                config.setErrorDetail(null);
                preferences.saveConfig(config);
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure first stops the partly built server, then is recorded as
            // GENERAL_ERROR.
            release(server);
            fail(config, McpServerConfiguration.ErrorType.GENERAL_ERROR, e.getMessage());
        }
    }

    private void release(Tomcat server) {
        if (server == null) {
            return;
        }
        synchronized (this) {
            // The fields are cleared only if they still refer to this server, so releasing a stale
            // instance leaves a newer one running.
            if (tomcat == server) {
                tomcat = null;
                port = -1;
            }
        }
        try {
            server.stop();
            server.destroy();
        } catch (Exception e) {
            logger.warn("Cannot stop the MCP server", e);
        }
    }

    private void fail(McpServerConfiguration config, McpServerConfiguration.ErrorType errorType, String detail) {
        config.setErrorType(errorType);
        config.setErrorDetail(detail);
        try {
            preferences.saveConfig(config);
        } catch (StudioAssistBaseException e) {
            logger.error("Cannot keep the MCP server's start error", e);
        }
        // Because startServer runs inside runAsync, this exception completes start()'s future
        // exceptionally.
        throw new IllegalStateException("The studio's MCP server cannot start on port " + config.getPort() + ": "
                + detail);
    }
}

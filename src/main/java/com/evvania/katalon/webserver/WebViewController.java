/*
 * Serves class path files over HTTP. getInstance creates the single server lazily, and one handler
 * answers every path by looking it up under the page folder. buildURIBuilder turns a page name
 * into an address on the port the server actually got, so callers must build their addresses
 * through it rather than assume a port.
 */
package com.evvania.katalon.webserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * The studio's local web server of the pages its embedded browsers show (the chat, its settings): the files of
 * the class path folder {@value #PAGE_FOLDER}, on 127.0.0.1 at a free port, started on first use.
 */
public class WebViewController {

    public static final String PAGE_FOLDER = "webview";

    private static WebViewController instance;

    private final HttpServer server;

    private WebViewController() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path containing ".." is answered with 404 and never looked up. Try-with-resources
            // closes the exchange and the stream on every branch.
            try (exchange; InputStream page = path.contains("..") ? null
                    : WebViewController.class.getResourceAsStream("/" + PAGE_FOLDER + path)) {
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = page.readAllBytes();
                // Only .html and .js get a text type; anything else, such as a .css file, is sent
                // as application/octet-stream.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8"
                        : path.endsWith(".js") ? "text/javascript; charset=UTF-8" : "application/octet-stream");
                // The exact length is sent before the body, which is why the whole page is read
                // into memory first.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public static synchronized WebViewController getInstance() {
        if (instance == null) {
            try {
                instance = new WebViewController();
            } catch (IOException e) {
                // A failed start is rethrown unchecked and instance stays null, so the next call
                // tries to start the server again.
                throw new UncheckedIOException("Cannot start the local web server", e);
            }
        }
        return instance;
    }

    /**
     * The address of the page on the server, e.g. http://127.0.0.1:41234/StudioAssistSetting.html.
     */
    public URIBuilder buildURIBuilder(String page) {
        try {
            // Uses the bound port. The page is appended after a slash, so it is passed without
            // one, e.g. "chat.html".
            return new URIBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/" + page);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a page: " + page, e);
        }
    }
}

// Stand-in for the driver download servers (chromedriver, geckodriver, msedgedriver), on 127.0.0.1. It holds a list
// of released versions per driver; GET /<driver>/latest answers the newest, GET /<driver>/latest/<major> the
// newest of that major version, and GET /<driver>/<version>/<driver>-<platform>.zip a zip with the executable it
// builds for that version: a shell script that prints the driver's name and version on --version, as a driver does.
// Start: java -cp ... stubs.drivers.DriverServer <port> [<driver>=<version>,<version>... ...]
package stubs.drivers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriverServer {

    private static final Map<String, String> NAMES = Map.of("chromedriver", "ChromeDriver", "geckodriver",
            "geckodriver", "msedgedriver", "Microsoft Edge WebDriver");

    private final HttpServer server;

    private final Map<String, List<String>> versions = new ConcurrentHashMap<>();

    private DriverServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        release("chromedriver", "120.0.6099.109", "121.0.6167.85");
        release("geckodriver", "0.33.0", "0.34.0");
        release("msedgedriver", "120.0.2210.91", "121.0.2277.83");
    }

    public static DriverServer start(int port) throws IOException {
        DriverServer drivers = new DriverServer(port);
        drivers.server.start();
        return drivers;
    }

    public static void main(String[] args) throws IOException {
        DriverServer drivers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] release = args[i].split("=", 2);
            drivers.release(release[0], release[1].split(","));
        }
        System.out.println("Driver download stand-in on " + drivers.getBaseUrl());
    }

    /** Adds released versions of a driver. */
    public void release(String driver, String... released) {
        versions.computeIfAbsent(driver, d -> new ArrayList<>()).addAll(Arrays.asList(released));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        List<String> released = versions.getOrDefault(parts[0], List.of());
        if (parts.length >= 2 && parts[1].equals("latest")) {
            String latest = released.stream()
                    .filter(v -> parts.length < 3 || v.split("\\.")[0].equals(parts[2]))
                    .max(Comparator.comparing(DriverServer::sortKey))
                    .orElse(null);
            send(exchange, latest == null ? 404 : 200,
                    (latest == null ? "No " + parts[0] + " release for " + String.join("/", parts) : latest)
                            .getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 3 && released.contains(parts[1]) && parts[2].startsWith(parts[0] + "-")) {
            send(exchange, 200, zip(parts[0], parts[1]));
        } else {
            send(exchange, 404, ("No download " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A zip holding the driver executable of the version. */
    private static byte[] zip(String driver, String version) throws IOException {
        String script = "#!/bin/sh\necho \"" + NAMES.getOrDefault(driver, driver) + " " + version + "\"\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(driver));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** "0.34.0" sorts as 00000.00034.00000. */
    private static String sortKey(String version) {
        StringBuilder key = new StringBuilder();
        for (String part : version.split("\\.")) {
            key.append(String.format("%05d.", Integer.parseInt(part)));
        }
        return key.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for an Android device behind an Appium server (W3C WebDriver over HTTP), on 127.0.0.1. A session
// starts the app its "appium:app" capability names: a JSON file that stands in for the app package,
// {"package": ..., "screen": [{"class": "android.widget.Button", "text": ..., "resource-id": ..., "checkable": ...,
// "checked": ...}, ...]}. The device lays the screen's widgets out one under the other on a 720x1280 display, answers
// the page source (uiautomator2-style XML) and a screenshot it draws of them (PNG), and writes an Appium-style log
// of each request to the log file. It has no iOS: an iOS session fails as an Appium server fails to start
// WebDriverAgent.
// Routes: POST /session, GET /session/<id>/source, GET /session/<id>/screenshot, DELETE /session/<id>.
// Start: java -cp ... stubs.mobile.MobileDeviceServer <port> [<log file>]
package stubs.mobile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class MobileDeviceServer {

    private static final int WIDTH = 720;

    private static final int HEIGHT = 1280;

    private static final int STATUS_BAR = 48;

    private static final int ROW = 120;

    private static final int GAP = 24;

    private static final int MARGIN = 48;

    private static final String DEVICE_NAME = "Stand-in Pixel";

    private final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;

    private final Path logFile;

    /** The app (its JSON) of each session. */
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();

    private MobileDeviceServer(int port, Path logFile) throws IOException {
        this.logFile = logFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static MobileDeviceServer start(int port, Path logFile) throws IOException {
        MobileDeviceServer device = new MobileDeviceServer(port, logFile);
        device.server.start();
        device.log("[Appium] Appium REST http interface listener started on " + device.getBaseUrl());
        return device;
    }

    public static void main(String[] args) throws IOException {
        // With no port argument this binds port 0, so the system picks any free port, whereas an
        // Appium server listens on 4723 by default. The port in use is only known from getBaseUrl
        // or from the printed line.
        MobileDeviceServer device = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Mobile device stand-in on " + device.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        log("[HTTP] --> " + method + " " + path);
        String[] parts = path.split("/");
        int status;
        if (method.equals("POST") && path.equals("/session")) {
            status = newSession(exchange);
        } else if (parts.length >= 3 && parts[1].equals("session") && sessions.containsKey(parts[2])) {
            JsonNode app = sessions.get(parts[2]);
            String command = parts.length > 3 ? parts[3] : "";
            if (method.equals("DELETE") && command.isEmpty()) {
                sessions.remove(parts[2]);
                status = send(exchange, 200, null);
            } else if (method.equals("GET") && command.equals("source")) {
                status = send(exchange, 200, source(app));
            } else if (method.equals("GET") && command.equals("screenshot")) {
                status = send(exchange, 200, Base64.getEncoder().encodeToString(screenshot(app)));
            } else {
                // Each session has only three commands: page source, screenshot and deletion.
                // Every other command Appium implements, such as finding, clicking or typing into
                // an element, answers 404 "unknown command" here, so a session's screen never
                // changes.
                status = error(exchange, 404, "unknown command", "No route " + method + " " + path);
            }
        } else {
            status = error(exchange, 404, "invalid session id", "No session for " + path);
        }
        log("[HTTP] <-- " + method + " " + path + " " + status);
    }

    private int newSession(HttpExchange exchange) throws IOException {
        // Only alwaysMatch is read and firstMatch is ignored, whereas a W3C server such as Appium
        // merges each firstMatch entry into alwaysMatch. Capabilities sent only in firstMatch
        // therefore leave the platform empty here, and the session fails with "Could not find a
        // driver for platformName ''".
        JsonNode capabilities = mapper.readTree(exchange.getRequestBody()).path("capabilities").path("alwaysMatch");
        String platform = capabilities.path("platformName").asText();
        String app = capabilities.path("appium:app").asText();
        if (platform.equalsIgnoreCase("iOS")) {
            log("[XCUITestDriver] xcodebuild exited with code '65' and signal 'null'");
            return error(exchange, 500, "session not created", "An unknown server-side error occurred while "
                    + "processing the command. Original error: Unable to launch WebDriverAgent because of xcodebuild "
                    + "failure: xcodebuild failed with code 65");
        }
        File appFile = new File(app);
        if (!platform.equalsIgnoreCase("Android") || !appFile.isFile()) {
            return error(exchange, 500, "session not created", "An unknown server-side error occurred while "
                    + "processing the command. Original error: " + (platform.equalsIgnoreCase("Android")
                            ? "The application at '" + app + "' does not exist or is not accessible"
                            : "Could not find a driver for platformName '" + platform + "'"));
        }
        JsonNode appJson;
        try {
            appJson = mapper.readTree(appFile);
        } catch (IOException e) {
            return error(exchange, 500, "session not created",
                    "Original error: The application at '" + app + "' cannot be installed: " + e.getMessage());
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, appJson);
        log("[AndroidUiautomator2Driver] Starting '" + appJson.path("package").asText() + "' on " + DEVICE_NAME);
        return send(exchange, 200, Map.of("sessionId", sessionId, "capabilities", Map.of("platformName", "Android",
                "deviceName", DEVICE_NAME, "platformVersion", "14", "deviceScreenSize", WIDTH + "x" + HEIGHT)));
    }

    /** The page source: the app's widgets in a frame and a linear layout under the status bar. */
    private String source(JsonNode app) {
        String appPackage = app.path("package").asText();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n")
                .append("<hierarchy index=\"0\" class=\"hierarchy\" rotation=\"0\" width=\"").append(WIDTH)
                .append("\" height=\"").append(HEIGHT).append("\">\n");
        xml.append(node("android.widget.FrameLayout", 0, appPackage, "", "", false, false, 0, 0, WIDTH, HEIGHT))
                .append(">\n");
        xml.append(node("android.widget.LinearLayout", 0, appPackage, "", "", false, false, 0, STATUS_BAR, WIDTH,
                HEIGHT)).append(">\n");
        int index = 0;
        for (JsonNode widget : app.path("screen")) {
            int top = top(index);
            xml.append("      ").append(node(widget.path("class").asText(), index, appPackage,
                    widget.path("text").asText(), widget.path("resource-id").asText(),
                    widget.path("checkable").asBoolean(), widget.path("checked").asBoolean(), MARGIN, top,
                    WIDTH - MARGIN, top + ROW)).append(" />\n");
            index++;
        }
        return xml.append("    </android.widget.LinearLayout>\n  </android.widget.FrameLayout>\n</hierarchy>")
                .toString();
    }

    private static String node(String type, int index, String appPackage, String text, String resourceId,
            boolean checkable, boolean checked, int left, int top, int right, int bottom) {
        // Here clickable and focusable come from the class name: every class not ending in Layout
        // is clickable and only EditText is focusable. Enabled and displayed are fixed to true. A
        // uiautomator2 source reports these attributes from each widget's real state and also
        // includes attributes such as content-desc, selected and scrollable, which this XML leaves
        // out.
        return "<" + type + " index=\"" + index + "\" package=\"" + escape(appPackage) + "\" class=\"" + type
                + "\" text=\"" + escape(text) + "\" resource-id=\"" + escape(resourceId) + "\" checkable=\""
                + checkable + "\" checked=\"" + checked + "\" clickable=\"" + !type.endsWith("Layout")
                + "\" enabled=\"true\" focusable=\"" + type.endsWith("EditText") + "\" displayed=\"true\" bounds=\"["
                + left + "," + top + "][" + right + "," + bottom + "]\"";
    }

    /** The display as the device shows it: the status bar, then each widget drawn by its class. */
    private byte[] screenshot(JsonNode app) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x20, 0x21, 0x24));
        g.fillRect(0, 0, WIDTH, STATUS_BAR);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        g.drawString(DEVICE_NAME + "   " + LocalTime.now().withNano(0).withSecond(0), 16, 34);
        g.setStroke(new BasicStroke(3));
        int index = 0;
        for (JsonNode widget : app.path("screen")) {
            int top = top(index++);
            int width = WIDTH - 2 * MARGIN;
            String type = widget.path("class").asText();
            String text = widget.path("text").asText();
            g.setFont(new Font(Font.SANS_SERIF, type.endsWith("TextView") ? Font.BOLD : Font.PLAIN,
                    type.endsWith("TextView") ? 48 : 34));
            int baseline = top + ROW / 2 + 12;
            if (type.endsWith("Button")) {
                g.setColor(new Color(0x1a, 0x73, 0xe8));
                g.fillRoundRect(MARGIN, top, width, ROW, 24, 24);
                g.setColor(Color.WHITE);
                g.drawString(text, MARGIN + (width - g.getFontMetrics().stringWidth(text)) / 2, baseline);
            } else if (type.endsWith("CheckBox") || widget.path("checkable").asBoolean()) {
                g.setColor(new Color(0x1a, 0x73, 0xe8));
                g.drawRect(MARGIN + 8, top + ROW / 2 - 24, 48, 48);
                if (widget.path("checked").asBoolean()) {
                    g.drawLine(MARGIN + 18, top + ROW / 2, MARGIN + 30, top + ROW / 2 + 14);
                    g.drawLine(MARGIN + 30, top + ROW / 2 + 14, MARGIN + 48, top + ROW / 2 - 14);
                }
                g.setColor(Color.DARK_GRAY);
                g.drawString(text, MARGIN + 80, baseline);
            } else if (type.endsWith("EditText")) {
                g.setColor(Color.GRAY);
                g.drawRoundRect(MARGIN, top, width, ROW, 16, 16);
                g.setColor(text.isEmpty() ? Color.LIGHT_GRAY : Color.BLACK);
                g.drawString(text.isEmpty() ? widget.path("hint").asText() : text, MARGIN + 24, baseline);
            } else {
                g.setColor(Color.BLACK);
                g.drawString(text, MARGIN, baseline);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static int top(int index) {
        return STATUS_BAR + GAP * 2 + index * (ROW + GAP);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private int error(HttpExchange exchange, int status, String error, String message) throws IOException {
        log("[W3C] Encountered internal error running command: " + message);
        return send(exchange, status, Map.of("error", error, "message", message));
    }

    /** Writes {"value": value} and gives the status back. */
    private int send(HttpExchange exchange, int status, Object value) throws IOException {
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("value", value);
        byte[] json = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
        return status;
    }

    private synchronized void log(String line) {
        if (logFile == null) {
            return;
        }
        try {
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Cannot write the log " + logFile + ": " + e.getMessage());
        }
    }
}

// Stand-in for the user's API server under test (the server the Generate Test tab's fuzzer and a cURL command
// call), on 127.0.0.1: a small pet store answering the operations of src/test/resources/petstore.yaml from an
// in-memory store. GET/POST /pets (JSON or form body, Basic auth for POST), GET/DELETE /pets/{petId},
// POST /pets/{petId}/photo (multipart). It checks its input as a real server would, with three defects left for
// the fuzzer to find: an empty name is accepted, a petId that is not a number fails with 500, and DELETE does not
// check the credentials. Each request is printed and kept (getRequests) with its parsed fields.
// Start: java -cp ... stubs.sut.PetStoreServer <port> [user:password]   (port 0 = any free port; admin:secret)
package stubs.sut;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PetStoreServer {

    /** A request as the server read it: the fields of its body (a file part as "file name (size bytes)"). */
    public record Request(String method, String uri, String contentType, Map<String, String> fields, int status) {
    }

    private static final Pattern PET = Pattern.compile("/pets/([^/]+)(/photo)?");

    private final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;

    private final String credentials;

    private final Map<Integer, ObjectNode> pets = new LinkedHashMap<>();

    private final AtomicInteger nextId = new AtomicInteger(1);

    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private PetStoreServer(int port, String credentials) throws IOException {
        this.credentials = credentials;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        addPet("Rex", "dog");
        addPet("Tom", "cat");
        addPet("Nemo", "fish");
    }

    public static PetStoreServer start(int port) throws IOException {
        return start(port, "admin:secret");
    }

    public static PetStoreServer start(int port, String credentials) throws IOException {
        PetStoreServer sut = new PetStoreServer(port, credentials);
        sut.server.start();
        return sut;
    }

    public static void main(String[] args) throws IOException {
        PetStoreServer sut = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "admin:secret");
        System.out.println("Pet store (server under test) on " + sut.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> getRequests() {
        return List.copyOf(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized ObjectNode addPet(String name, String tag) {
        int id = nextId.getAndIncrement();
        ObjectNode pet = mapper.createObjectNode().put("id", id).put("name", name);
        if (tag != null) {
            pet.put("tag", tag);
        }
        pets.put(id, pet);
        return pet;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new LinkedHashMap<>();
        int status;
        JsonNode answer;
        try {
            Matcher pet = PET.matcher(path);
            if (path.equals("/pets") && method.equals("GET")) {
                String limit = query(exchange, "limit");
                int count = limit == null ? 100 : Integer.parseInt(limit);
                if (count < 1 || count > 100) {
                    throw new IllegalArgumentException("limit must be 1 to 100");
                }
                synchronized (this) {
                    answer = mapper.valueToTree(pets.values().stream().limit(count).toList());
                }
                status = 200;
            } else if (path.equals("/pets") && method.equals("POST")) {
                if (!authorized(exchange)) {
                    status = 401;
                    answer = error("Basic credentials required");
                } else {
                    Object name = readFields(contentType, body, fields).get("name");
                    if (!(name instanceof String text) || text.length() > 100) {
                        throw new IllegalArgumentException("name must be a text of at most 100 characters");
                    }
                    Object tag = fields.containsKey("tag") ? fields.get("tag") : null;
                    answer = addPet(text, tag != null ? tag.toString() : null);
                    status = 201;
                }
            } else if (pet.matches()) {
                int id = Integer.parseInt(pet.group(1)); // a defect: no check, a petId "abc" fails with 500
                ObjectNode found;
                synchronized (this) {
                    found = pets.get(id);
                }
                if (found == null && !(method.equals("POST") && pet.group(2) == null)) {
                    status = 404;
                    answer = error("No pet " + id);
                } else if (pet.group(2) != null && method.equals("POST")) {
                    Map<String, Object> parts = readFields(contentType, body, fields);
                    if (!parts.containsKey("file")) {
                        throw new IllegalArgumentException("a file part is required");
                    }
                    answer = mapper.createObjectNode().put("petId", id).put("caption", (String) parts.get("caption"))
                            .put("file", fields.get("file"));
                    status = 201;
                } else if (pet.group(2) == null && method.equals("GET")) {
                    answer = found;
                    status = 200;
                } else if (pet.group(2) == null && method.equals("DELETE")) {
                    synchronized (this) { // a defect: the credentials are not checked
                        pets.remove(id);
                    }
                    answer = null;
                    status = 204;
                } else {
                    status = 405;
                    answer = error(method + " is not allowed on " + path);
                }
            } else {
                status = 404;
                answer = error("No route " + method + " " + path);
            }
        } catch (IllegalArgumentException | IOException e) {
            status = e instanceof NumberFormatException && PET.matcher(path).matches() ? 500 : 400;
            answer = error(status == 500 ? "Internal server error: " + e : e.getMessage());
        }
        requests.add(new Request(method, exchange.getRequestURI().toString(), contentType, fields, status));
        Map<String, String> shown = new LinkedHashMap<>();
        fields.forEach((key, value) -> shown.put(key, value.length() > 60 ? value.substring(0, 60) + "..." : value));
        System.out.println(method + " " + exchange.getRequestURI() + " [" + contentType + "] " + shown + " -> " + status);
        byte[] bytes = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.equals("Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    /** The body's fields: JSON members, form fields, multipart parts; the texts are also put in the map given. */
    private Map<String, Object> readFields(String contentType, byte[] body, Map<String, String> texts)
            throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (contentType.startsWith("application/json")) {
            JsonNode json = mapper.readTree(body);
            if (json == null || !json.isObject()) {
                throw new IllegalArgumentException("a JSON object is required");
            }
            json.fields().forEachRemaining(e -> fields.put(e.getKey(), e.getValue().isTextual()
                    ? e.getValue().asText() : e.getValue().isNull() ? null : (Object) e.getValue()));
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        } else if (contentType.startsWith("multipart/form-data")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!boundary.find()) {
                throw new IllegalArgumentException("no multipart boundary");
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                    continue;
                }
                String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
                fields.put(name.group(1), fileName.find() ? fileName.group(1) + " (" + content.length()
                        + " bytes: " + new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                                .lines().findFirst().orElse("") + ")" : content);
            }
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("no part read with the boundary " + boundary.group(1));
            }
        } else {
            throw new IllegalArgumentException("unsupported content type " + contentType);
        }
        fields.forEach((key, value) -> texts.put(key, String.valueOf(value)));
        return fields;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private ObjectNode error(String message) {
        return mapper.createObjectNode().put("error", message);
    }
}

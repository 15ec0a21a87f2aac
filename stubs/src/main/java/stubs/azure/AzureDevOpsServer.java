// Stand-in for Azure DevOps (an organization's REST API), on 127.0.0.1: http://127.0.0.1:<port>/<organization>.
// It keeps in memory projects, test configurations, work items (test cases and their fields), test plans, suites
// and test points, builds and releases, and the test runs made through it with their results and attachments.
// Requests are signed with a personal access token it was given (Basic, empty user). A run made of test points
// gets one result per point; results are updated, attachments stored (Base64 decoded), runs completed, work items
// read and patched in batches, as the program asks.
// Start: java -cp ... stubs.azure.AzureDevOpsServer <port> <token> [plan/suite/configuration/test case title ...]
// (port 0 = any free port; each path adds what it names to project "Demo" and prints the ids)
package stubs.azure;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureDevOpsServer {

    private static final Pattern ROUTE = Pattern.compile("/([^/]+)(?:/([^/_][^/]*))?/_apis/(.+)");

    private final Gson gson = new Gson();

    private final HttpServer server;

    private final String baseUrl;

    private final AtomicInteger ids = new AtomicInteger(100);

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Map<String, String> projects = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> configurations = new ConcurrentHashMap<>();

    private final Map<Integer, Map<String, String>> workItems = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> plans = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> suites = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> points = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> builds = new ConcurrentHashMap<>();

    private final Map<Integer, JsonObject> releases = new ConcurrentHashMap<>();

    private final Map<Integer, Run> runs = new ConcurrentHashMap<>();

    /** A test run: its fields as made and updated, its results and its attachments (file name to content). */
    public static class Run {
        public final JsonObject fields;

        public final List<JsonObject> results = new ArrayList<>();

        public final Map<String, byte[]> attachments = new LinkedHashMap<>();

        Run(JsonObject fields) {
            this.fields = fields;
        }
    }

    private AzureDevOpsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static AzureDevOpsServer start(int port) throws IOException {
        AzureDevOpsServer azure = new AzureDevOpsServer(port);
        azure.server.start();
        return azure;
    }

    public static void main(String[] args) throws IOException {
        AzureDevOpsServer azure = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        azure.addAccessToken(args.length > 1 ? args[1] : UUID.randomUUID().toString());
        String project = azure.addProject("Demo");
        System.out.println("Azure DevOps stand-in on " + azure.getOrganizationUrl() + ", project " + project);
        for (int i = 2; i < args.length; i++) {
            String[] names = args[i].split("/", 4);
            int plan = azure.addPlan(project, names[0]);
            int suite = azure.addSuite(plan, names[1]);
            int configuration = azure.addConfiguration(project, names[2]);
            int testCase = azure.addTestCase(names[3]);
            System.out.println("Plan " + plan + ", suite " + suite + ", configuration " + configuration
                    + ", test case " + testCase + ", points " + azure.addTestPoints(suite, testCase, configuration));
        }
    }

    /** The organization's URL, the server URL of the program's Azure credential. */
    public String getOrganizationUrl() {
        return baseUrl + "/organization";
    }

    public void stop() {
        server.stop(0);
    }

    public void addAccessToken(String token) {
        tokens.add(token);
    }

    /** Adds a project and returns its id. */
    public String addProject(String name) {
        String id = UUID.randomUUID().toString();
        projects.put(id, name);
        return id;
    }

    public int addConfiguration(String projectId, String name) {
        return put(configurations, object("project", projectId, "name", name));
    }

    /** Adds a test case work item and returns its id. */
    public int addTestCase(String title) {
        int id = ids.incrementAndGet();
        workItems.put(id, new ConcurrentHashMap<>(Map.of("System.Title", title)));
        return id;
    }

    /** The fields of a work item, as patched so far. */
    public Map<String, String> getWorkItemFields(int id) {
        return workItems.get(id);
    }

    public int addPlan(String projectId, String name) {
        return put(plans, object("project", projectId, "name", name));
    }

    public int addSuite(int planId, String name) {
        return put(suites, object("planId", planId, "name", name));
    }

    /** Adds the test case to the suite with one test point for each configuration; returns the points' ids. */
    public List<Integer> addTestPoints(int suiteId, int testCaseId, int... configurationIds) {
        List<Integer> added = new ArrayList<>();
        for (int configurationId : configurationIds) {
            added.add(put(points, object("suiteId", suiteId, "planId", suites.get(suiteId).get("planId").getAsInt(),
                    "testCaseId", testCaseId, "configurationId", configurationId)));
        }
        return added;
    }

    public int addBuild(String projectId, int definitionId) {
        return put(builds, object("project", projectId, "definitionId", definitionId));
    }

    /** Adds a release of the definition with one environment in the given status, e.g. "inProgress". */
    public int addRelease(String projectId, int definitionId, String environmentStatus) {
        return put(releases, object("project", projectId, "definitionId", definitionId, "environmentId",
                ids.incrementAndGet(), "environmentStatus", environmentStatus));
    }

    /** The runs made so far, by id. */
    public Map<Integer, Run> getRuns() {
        return runs;
    }

    private int put(Map<Integer, JsonObject> items, JsonObject item) {
        int id = ids.incrementAndGet();
        item.addProperty("id", id);
        items.put(id, item);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Basic ") ? new String(
                    Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
            if (!tokens.contains(token.substring(token.indexOf(':') + 1))) {
                send(exchange, 401, object("message", "A valid personal access token is required"));
                return;
            }
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!route.matches() || (route.group(2) != null && !projects.containsKey(route.group(2)))) {
                send(exchange, 404, object("message", "No project or route " + exchange.getRequestURI().getPath()));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement answer = answer(exchange.getRequestMethod(), route.group(2), route.group(3), query,
                    body.isEmpty() ? null : gson.fromJson(body, JsonElement.class));
            if (answer == null) {
                send(exchange, 404, object("message", "No route " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getPath()));
            } else {
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, object("message", String.valueOf(e.getMessage())));
        }
    }

    private JsonElement answer(String method, String project, String path, Map<String, String> query,
            JsonElement body) {
        String[] parts = path.split("/");
        switch (method + " " + path.replaceAll("\\d+", "#")) {
            // The definitions filter is compared as one whole string, so a comma-separated list
            // such as "3,4" matches no build here. Azure DevOps reads definitions as a
            // comma-delimited list of ids.
            case "GET build/builds":
                return list(builds.values().stream().filter(b -> b.get("project").getAsString().equals(project)
                        && b.get("definitionId").getAsString().equals(query.get("definitions")))
                        .sorted(Comparator.comparingInt((JsonObject b) -> b.get("id").getAsInt()).reversed())
                        .limit(Integer.parseInt(query.getOrDefault("$top", "100"))).toList());
            // Each release is listed with its environment whatever the query asks. Azure DevOps
            // includes the environments of listed releases only when $expand asks for them.
            case "GET release/releases":
                return list(releases.values().stream().filter(r -> r.get("project").getAsString().equals(project)
                        && r.get("definitionId").getAsString().equals(query.get("definitionId")))
                        .sorted(Comparator.comparingInt((JsonObject r) -> r.get("id").getAsInt()).reversed())
                        .limit(Integer.parseInt(query.getOrDefault("$top", "100")))
                        .map(r -> object("id", r.get("id").getAsInt(), "environments", array(object("id",
                                r.get("environmentId").getAsInt(), "status", r.get("environmentStatus")
                                        .getAsString()))))
                        .toList());
            case "GET test/suites":
                int testCase = Integer.parseInt(query.get("testCaseId"));
                return list(suites.values().stream().filter(suite -> points.values().stream().anyMatch(point ->
                        point.get("suiteId").equals(suite.get("id"))
                                && point.get("testCaseId").getAsInt() == testCase))
                        .map(suite -> object("id", suite.get("id").getAsInt(), "name", suite.get("name")
                                .getAsString(), "plan", object("id", suite.get("planId").getAsInt())))
                        .toList());
            case "GET test/Plans/#/Suites/#/points":
                return list(points.values().stream().filter(p -> p.get("planId").getAsString().equals(parts[2])
                        && p.get("suiteId").getAsString().equals(parts[4])
                        && p.get("testCaseId").getAsString().equals(query.get("testCaseId")))
                        .map(this::point).toList());
            case "POST test/runs":
                return createRun(project, body.getAsJsonObject());
            case "GET test/Runs/#/results":
                return list(run(parts[2]).results);
            case "PATCH test/Runs/#/results":
                Run run = run(parts[2]);
                for (JsonElement update : body.getAsJsonArray()) {
                    JsonObject result = run.results.stream().filter(r -> r.get("id").equals(update.getAsJsonObject()
                            .get("id"))).findFirst().orElseThrow(() -> new IllegalArgumentException(
                                    "No result " + update.getAsJsonObject().get("id") + " in run " + parts[2]));
                    update.getAsJsonObject().entrySet().forEach(field -> result.add(field.getKey(), field.getValue()));
                }
                return list(run.results);
            case "POST test/Runs/#/attachments":
                JsonObject attachment = body.getAsJsonObject();
                run(parts[2]).attachments.put(attachment.get("fileName").getAsString(),
                        Base64.getDecoder().decode(attachment.get("stream").getAsString()));
                return object("id", ids.incrementAndGet(), "url", baseUrl + "/attachments/" + ids.get());
            // Only the state of a run update is kept, and other fields of the body, such as a name
            // or a comment, are dropped. Azure DevOps applies those fields too.
            case "PATCH test/runs/#":
                run(parts[2]).fields.add("state", body.getAsJsonObject().get("state"));
                return run(parts[2]).fields;
            case "POST wit/workitemsbatch":
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement id : body.getAsJsonObject().getAsJsonArray("ids")) {
                    Map<String, String> fields = workItems.get(id.getAsInt());
                    if (fields != null) {
                        JsonObject asked = new JsonObject();
                        body.getAsJsonObject().getAsJsonArray("fields").forEach(f -> {
                            if (fields.containsKey(f.getAsString())) {
                                asked.addProperty(f.getAsString(), fields.get(f.getAsString()));
                            }
                        });
                        items.add(object("id", id.getAsInt(), "fields", asked));
                    }
                }
                return list(items);
            case "POST wit/$batch":
                List<JsonObject> answers = new ArrayList<>();
                body.getAsJsonArray().forEach(request -> answers.add(patchWorkItem(request.getAsJsonObject())));
                return list(answers);
            case "GET testplan/configurations":
                return list(configurations.values().stream()
                        .filter(c -> c.get("project").getAsString().equals(project))
                        .map(c -> object("id", c.get("id").getAsInt(), "name", c.get("name").getAsString())).toList());
            default:
                return null;
        }
    }

    private JsonObject createRun(String project, JsonObject request) {
        String plan = request.getAsJsonObject("plan").get("id").getAsString();
        JsonObject fields = request.deepCopy();
        int id = ids.incrementAndGet();
        fields.addProperty("id", id);
        fields.addProperty("state", "InProgress");
        fields.addProperty("url", baseUrl + "/organization/" + project + "/_apis/test/Runs/" + id);
        Run run = new Run(fields);
        for (JsonElement pointId : request.getAsJsonArray("pointIds")) {
            JsonObject point = points.get(pointId.getAsInt());
            if (point == null || !point.get("planId").getAsString().equals(plan)) {
                throw new IllegalArgumentException("Test point " + pointId + " is not in test plan " + plan);
            }
            run.results.add(object("id", 100000 + run.results.size(), "testPoint", object("id", pointId.getAsInt()),
                    "testCase", object("id", point.get("testCaseId").getAsInt()), "outcome", "Unspecified",
                    "state", "Pending"));
        }
        runs.put(id, run);
        return fields;
    }

    /** One request of a work item batch: a JSON Patch of a test case's fields. */
    private JsonObject patchWorkItem(JsonObject request) {
        Matcher uri = Pattern.compile("/_apis/wit/workitems/(\\d+).*").matcher(request.get("uri").getAsString());
        Map<String, String> fields = uri.matches() ? workItems.get(Integer.parseInt(uri.group(1))) : null;
        if (fields == null) {
            return object("code", 404, "body", gson.toJson(object("value", object("Message",
                    "Work item " + request.get("uri").getAsString() + " does not exist."))));
        }
        if (!"PATCH".equals(request.get("method").getAsString()) || !"application/json-patch+json".equals(
                request.getAsJsonObject("headers").get("Content-Type").getAsString())) {
            return object("code", 400, "body", gson.toJson(object("errorMessage", "A JSON Patch is required")));
        }
        for (JsonElement operation : request.getAsJsonArray("body")) {
            JsonObject op = operation.getAsJsonObject();
            // Only add operations on /fields/ paths are applied, and any other operation turns
            // this batch entry into a 400. Azure DevOps work item patches also accept replace,
            // remove and test, and other paths such as /relations/-.
            if (!"add".equals(op.get("op").getAsString()) || !op.get("path").getAsString().startsWith("/fields/")) {
                return object("code", 400, "body", gson.toJson(object("errorMessage", "Cannot apply " + op)));
            }
            fields.put(op.get("path").getAsString().substring("/fields/".length()), op.get("value").getAsString());
        }
        return object("code", 200, "body", gson.toJson(object("id", Integer.parseInt(uri.group(1)), "fields",
                gson.toJsonTree(fields))));
    }

    private JsonObject point(JsonObject point) {
        JsonObject configuration = configurations.get(point.get("configurationId").getAsInt());
        return object("id", point.get("id").getAsInt(), "configuration", object("id", configuration.get("id")
                .getAsInt(), "name", configuration.get("name").getAsString()), "testPlan", object("id", point.get(
                        "planId").getAsInt()), "testCase", object("id", point.get("testCaseId").getAsInt()));
    }

    private Run run(String id) {
        Run run = runs.get(Integer.valueOf(id));
        if (run == null) {
            throw new IllegalArgumentException("No test run " + id);
        }
        return run;
    }

    private JsonObject list(List<JsonObject> items) {
        return object("count", items.size(), "value", array(items.toArray()));
    }

    private JsonArray array(Object... items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            array.add(gson.toJsonTree(item));
        }
        return array;
    }

    private JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] json = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}

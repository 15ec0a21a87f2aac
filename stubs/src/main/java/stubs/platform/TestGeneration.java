// Stand-in for the platform's AI test generation (part of PlatformServer): the test-case generation tasks of one
// endpoint each (create, status, result, delete) and the test generation tasks of several endpoints (submit, task,
// endpoint). The test cases are made from the OpenAPI specification that was sent: one for each response that the
// specification gives the endpoint, a Groovy script sending the request to the specification's server and checking
// the status. A task is done generationMillis after it was made (an endpoint of a larger task after its share).
// An endpoint that the specification does not have is refused (422), as is a specification that cannot be read.
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class TestGeneration {

    static final String ROOT = "/v1/api-test-artifact";

    private final ObjectMapper json = new ObjectMapper();

    private final ObjectMapper yaml = new ObjectMapper(new YAMLFactory());

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    volatile long generationMillis;

    /** An answer: its status and JSON body. */
    record Answer(int status, Object body) {
    }

    private static class Task {
        final long created = System.currentTimeMillis();

        final List<Endpoint> endpoints = new ArrayList<>();
    }

    private record Endpoint(String id, String method, String path, List<Map<String, String>> testCases) {
    }

    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    /** The answer to a request under ROOT ("/test-case-generation-tasks..." or "/test-generation-tasks..."). */
    Answer handle(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        String[] parts = path.substring(ROOT.length() + 1).split("/");
        Task task = parts.length > 1 ? tasks.get(parts[1]) : null;
        if (parts.length > 1 && task == null) {
            return new Answer(404, Map.of("message", "No generation task " + parts[1]));
        }
        try {
            switch (parts[0] + ":" + method + ":" + parts.length) {
                case "test-case-generation-tasks:POST:1": {
                    JsonNode request = json.readTree(body);
                    Map.Entry<String, JsonNode> endpoint = request.path("generatedArtifactConfig")
                            .path("selectedApiEndpoint").fields().next();
                    return new Answer(200, Map.of("generationTaskId", create(request, List.of(
                            Map.of("method", endpoint.getKey(), "path", endpoint.getValue().asText())), Map.of())));
                }
                case "test-case-generation-tasks:GET:2": {
                    Map<String, Object> status = new LinkedHashMap<>();
                    boolean done = isDone(task, 0);
                    status.put("taskStatus", done ? "COMPLETED" : "IN_PROGRESS");
                    status.put("amountOfGeneratedTestCases", done ? task.endpoints.get(0).testCases().size() : 0);
                    status.put("error", null);
                    return new Answer(200, status);
                }
                case "test-case-generation-tasks:GET:3": {
                    List<Map<String, String>> testCases = task.endpoints.get(0).testCases();
                    int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), testCases.size());
                    int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(testCases.size())));
                    List<Object> items = new ArrayList<>();
                    testCases.subList(offset, Math.min(testCases.size(), offset + limit)).forEach(testCase -> items
                            .add(Map.of("testCase", Map.of("name", testCase.get("name"), "code", testCase.get("script")))));
                    return new Answer(200, Map.of("items", items));
                }
                case "test-case-generation-tasks:DELETE:2":
                    tasks.remove(parts[1]);
                    return new Answer(200, Map.of());
                case "test-generation-tasks:POST:1": {
                    JsonNode request = json.readTree(body);
                    List<Map<String, String>> endpoints = new ArrayList<>();
                    request.path("selectedApiEndpoints").forEach(e -> endpoints.add(Map.of("method",
                            e.path("method").asText(), "path", e.path("path").asText())));
                    Map<String, String> testObjects = new LinkedHashMap<>();
                    request.path("testObjectMaps").forEach(map -> testObjects.put(key(map.path("method").asText(),
                            map.path("path").asText()), map.path("testObjectId").asText()));
                    return new Answer(200, task(tasks.get(create(request, endpoints, testObjects))));
                }
                case "test-generation-tasks:GET:2":
                    return new Answer(200, task(task));
                case "test-generation-tasks:GET:4": {
                    for (int i = 0; i < task.endpoints.size(); i++) {
                        if (task.endpoints.get(i).id().equals(parts[3])) {
                            return new Answer(200, endpoint(task, i, true));
                        }
                    }
                    return new Answer(404, Map.of("message", "No endpoint " + parts[3] + " in task " + parts[1]));
                }
                default:
                    return new Answer(404, Map.of("message", "No route " + method + " " + path));
            }
        } catch (Refusal e) {
            return new Answer(422, Map.of("message", e.getMessage()));
        }
    }

    /** Makes the test cases of each endpoint from the specification in the request; the new task's id. */
    private String create(JsonNode request, List<Map<String, String>> endpoints, Map<String, String> testObjects) {
        String content = request.path("openApiPayload").path("inlineContent").asText("");
        JsonNode specification;
        try {
            specification = (content.trim().startsWith("{") ? json : yaml).readTree(content);
        } catch (Exception e) {
            throw new Refusal("The OpenAPI specification cannot be read: " + e.getMessage());
        }
        if (specification == null || !specification.path("paths").isObject() || endpoints.isEmpty()) {
            throw new Refusal("An OpenAPI specification with paths and at least one endpoint is required");
        }
        Task task = new Task();
        for (Map<String, String> endpoint : endpoints) {
            String method = endpoint.get("method").toUpperCase();
            String path = endpoint.get("path");
            JsonNode operation = specification.path("paths").path(path).path(method.toLowerCase());
            if (!operation.isObject()) {
                throw new Refusal("The OpenAPI specification has no operation " + method + " " + path);
            }
            task.endpoints.add(new Endpoint(UUID.randomUUID().toString(), endpoint.get("method"), path,
                    testCases(specification, operation, method, path, testObjects.get(key(method, path)))));
        }
        String id = UUID.randomUUID().toString();
        tasks.put(id, task);
        return id;
    }

    private static String key(String method, String path) {
        return method.toUpperCase() + " " + path;
    }

    private List<Map<String, String>> testCases(JsonNode specification, JsonNode operation, String method,
            String path, String testObjectId) {
        String server = specification.path("servers").path(0).path("url").asText("http://localhost");
        String title = operation.path("summary").asText(operation.path("operationId").asText(method + " " + path))
                .replaceAll("[\\\\/:*?\"<>|{}]", " ").replaceAll("\\s+", " ").trim();
        String url = (server.endsWith("/") ? server.substring(0, server.length() - 1) : server)
                + path.replaceAll("\\{[^}]*}", "1");
        JsonNode example = operation.path("requestBody").path("content").path("application/json").path("example");
        List<Map<String, String>> testCases = new ArrayList<>();
        for (Iterator<String> codes = operation.path("responses").fieldNames(); codes.hasNext();) {
            String code = codes.next();
            if (!code.matches("\\d{3}")) {
                continue;
            }
            String description = operation.path("responses").path(code).path("description").asText("");
            StringBuilder script = new StringBuilder()
                    .append("// ").append(method).append(' ').append(path).append(": ").append(title)
                    .append(" - expects ").append(code).append(' ').append(description).append('\n');
            if (testObjectId != null) {
                script.append("// Test object: ").append(testObjectId).append('\n');
            }
            script.append("def connection = (HttpURLConnection) new URL('").append(url).append("').openConnection()\n")
                    .append("connection.requestMethod = '").append(method).append("'\n");
            if (!operation.path("requestBody").isMissingNode()) {
                script.append("connection.doOutput = true\n")
                        .append("connection.setRequestProperty('Content-Type', 'application/json')\n")
                        .append("connection.outputStream.withWriter { it << '''")
                        .append(example.isMissingNode() ? "{}" : example.toString()).append("''' }\n");
            }
            script.append("assert connection.responseCode == ").append(code).append('\n');
            testCases.add(Map.of("name", title + " returns " + code, "script", script.toString()));
        }
        return testCases;
    }

    /** The i-th endpoint is done after its share of the generation time. */
    private boolean isDone(Task task, int i) {
        return System.currentTimeMillis() - task.created >= generationMillis * (i + 1) / task.endpoints.size();
    }

    private Map<String, Object> task(Task task) {
        List<Object> endpoints = new ArrayList<>();
        boolean done = true;
        for (int i = 0; i < task.endpoints.size(); i++) {
            endpoints.add(endpoint(task, i, false));
            done &= isDone(task, i);
        }
        String id = tasks.entrySet().stream().filter(e -> e.getValue() == task).findFirst().orElseThrow().getKey();
        return Map.of("id", id, "status", done ? "COMPLETED" : "IN_PROGRESS", "endpoints", endpoints);
    }

    private Map<String, Object> endpoint(Task task, int i, boolean withTestCases) {
        Endpoint endpoint = task.endpoints.get(i);
        boolean done = isDone(task, i);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", endpoint.id());
        answer.put("method", endpoint.method());
        answer.put("path", endpoint.path());
        answer.put("status", done ? "COMPLETED" : "IN_PROGRESS");
        if (withTestCases) {
            answer.put("testCases", done ? endpoint.testCases() : List.of());
        }
        return answer;
    }
}

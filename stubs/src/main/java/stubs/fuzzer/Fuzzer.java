// Stand-in for the command-line REST API fuzzer that the Generate Test tab runs (ApiAiTestReportGenerator starts
// it as "java -cp <class path> stubs.fuzzer.Fuzzer ..." unless -DcatsCommand names another command). It reads the
// OpenAPI 3.0 contract (JSON or YAML), and for each chosen path, method and fuzzer sends real requests to the
// server under test, classifies each response against what the fuzzer expects, and writes
// <output>/cats-summary-report.json: {testCases:[{id, scenario, result (success|warn|error), resultDetails, fuzzer,
// path, httpMethod, expectedResult}], totalTests, success, warnings, errors, executionTime (ms), timestamp (ISO)}.
// Exit codes: 0 run done, 191 invalid input (contract, arguments), 192 the server cannot be reached.
// Arguments: --contract=FILE --server=URL --output=DIR [--paths=P,...] [--httpMethods=M,...] [--fuzzers=F,...]
// [--basicauth=USER:PASSWORD]
package stubs.fuzzer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Fuzzer {

    private static final List<String> ALL_FUZZERS = List.of("HappyPathFuzzer", "RemoveFieldsFuzzer",
            "InvalidValuesInFieldsFuzzer", "SqlInjectionInStringFieldsFuzzer", "BypassAuthenticationFuzzer",
            "VeryLargeStringsFuzzer", "EmptyStringsInFieldsFuzzer");

    private static final String METHODS = "get,post,put,patch,delete,head,options";

    /** A field a fuzzer may change: a parameter (in path or query) or a member of the request body. */
    private record Field(String name, String in, JsonNode schema, boolean required) {
    }

    /** An operation: its fields, the media type of its body (null: none) and whether it needs credentials. */
    private record Operation(String path, String method, List<Field> fields, String bodyType, boolean secured) {
    }

    private final ObjectMapper json = new ObjectMapper();

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private final ArrayNode testCases = json.createArrayNode();

    private JsonNode contract;

    private String server;

    private String authorization;

    private int success;

    private int warnings;

    private int errors;

    public static void main(String[] args) throws Exception {
        System.exit(new Fuzzer().run(args));
    }

    int run(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (!arg.startsWith("--") || equals < 0) {
                System.err.println("Invalid argument " + arg);
                return 191;
            }
            options.put(arg.substring(2, equals), arg.substring(equals + 1));
        }
        File contractFile = new File(options.getOrDefault("contract", ""));
        server = options.getOrDefault("server", "").replaceAll("/+$", "");
        String output = options.get("output");
        try {
            String name = contractFile.getName().toLowerCase();
            contract = (name.endsWith(".yaml") || name.endsWith(".yml") ? new ObjectMapper(new YAMLFactory()) : json)
                    .readTree(contractFile);
            URI.create(server).toURL();
        } catch (Exception e) {
            System.err.println("Invalid input: " + e.getMessage());
            return 191;
        }
        if (output == null || contract == null || !contract.path("paths").isObject()) {
            System.err.println("Invalid input: an OpenAPI contract with paths and an output folder are required");
            return 191;
        }
        if (options.containsKey("basicauth")) {
            authorization = "Basic " + Base64.getEncoder()
                    .encodeToString(options.get("basicauth").getBytes(StandardCharsets.UTF_8));
        }
        List<String> paths = list(options.get("paths"));
        List<String> methods = list(options.getOrDefault("httpMethods", METHODS).toLowerCase());
        List<String> fuzzers = options.containsKey("fuzzers") ? list(options.get("fuzzers")) : ALL_FUZZERS;
        long start = System.currentTimeMillis();
        try {
            http.send(HttpRequest.newBuilder(URI.create(server + "/")).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (ConnectException e) {
            System.err.println("The server " + server + " cannot be reached: " + e);
            return 192;
        }
        List<Operation> operations = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = contract.path("paths").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> path = it.next();
            if (!paths.isEmpty() && !paths.contains(path.getKey())) {
                continue;
            }
            for (String method : METHODS.split(",")) {
                if (path.getValue().has(method) && methods.contains(method)) {
                    operations.add(operation(path.getKey(), method, path.getValue()));
                }
            }
        }
        // deletions last, so that the other operations still find the examples' resources
        operations.sort((a, b) -> Boolean.compare(a.method().equals("delete"), b.method().equals("delete")));
        for (Operation operation : operations) {
            for (String fuzzer : fuzzers) {
                fuzz(operation, fuzzer);
            }
        }
        ObjectNode summary = json.createObjectNode();
        summary.set("testCases", testCases);
        summary.put("totalTests", testCases.size()).put("success", success).put("warnings", warnings)
                .put("errors", errors).put("executionTime", System.currentTimeMillis() - start)
                .put("timestamp", Instant.now().toString());
        File folder = new File(output);
        folder.mkdirs();
        json.writerWithDefaultPrettyPrinter().writeValue(new File(folder, "cats-summary-report.json"), summary);
        System.out.printf("%d tests: %d success, %d warnings, %d errors%n", testCases.size(), success, warnings, errors);
        return 0;
    }

    private Operation operation(String path, String method, JsonNode pathItem) {
        JsonNode op = pathItem.get(method);
        List<Field> fields = new ArrayList<>();
        List<JsonNode> parameters = new ArrayList<>();
        pathItem.path("parameters").forEach(parameters::add);
        op.path("parameters").forEach(parameters::add);
        for (JsonNode parameter : parameters) {
            parameter = resolve(parameter);
            fields.add(new Field(parameter.path("name").asText(), parameter.path("in").asText(),
                    resolve(parameter.path("schema")), parameter.path("required").asBoolean()));
        }
        String bodyType = null;
        JsonNode content = resolve(op.path("requestBody")).path("content");
        if (content.fieldNames().hasNext()) {
            bodyType = content.fieldNames().next();
            JsonNode schema = resolve(content.get(bodyType).path("schema"));
            List<String> required = new ArrayList<>();
            schema.path("required").forEach(r -> required.add(r.asText()));
            schema.path("properties").fields().forEachRemaining(p -> fields.add(
                    new Field(p.getKey(), "body", resolve(p.getValue()), required.contains(p.getKey()))));
        }
        boolean secured = op.has("security") ? op.path("security").size() > 0 : contract.path("security").size() > 0;
        return new Operation(path, method.toUpperCase(), fields, bodyType, secured);
    }

    private JsonNode resolve(JsonNode node) {
        while (node.has("$ref")) {
            JsonNode target = contract;
            for (String part : node.get("$ref").asText().substring(2).split("/")) {
                target = target.path(part);
            }
            node = target;
        }
        return node;
    }

    /** The tests of a fuzzer on an operation: each one a request with a field changed (or none). */
    private void fuzz(Operation op, String fuzzer) throws Exception {
        Map<String, Object> valid = new LinkedHashMap<>();
        op.fields().forEach(field -> valid.put(field.name(), example(field.schema())));
        switch (fuzzer) {
            case "HappyPathFuzzer" -> test(op, fuzzer, "Send a request with all fields valid", valid, true, "2XX");
            case "BypassAuthenticationFuzzer" -> {
                if (op.secured()) {
                    test(op, fuzzer, "Send the request without credentials", valid, false, "401|403");
                }
            }
            default -> {
                for (Field field : op.fields()) {
                    boolean string = field.schema().path("type").asText().equals("string")
                            && !field.schema().path("format").asText().equals("binary");
                    Map<String, Object> values = new LinkedHashMap<>(valid);
                    if (fuzzer.equals("RemoveFieldsFuzzer") && field.required() && field.in().equals("body")) {
                        values.remove(field.name());
                        test(op, fuzzer, "Remove the required field '" + field.name() + "'", values, true, "4XX");
                    } else if (fuzzer.equals("InvalidValuesInFieldsFuzzer") && !field.in().equals("body")) {
                        values.put(field.name(), string ? 12345 : "not-a-" + field.schema().path("type").asText());
                        test(op, fuzzer, "Send a value of the wrong type in '" + field.name() + "'", values, true, "4XX");
                    } else if (fuzzer.equals("InvalidValuesInFieldsFuzzer") && string) {
                        values.put(field.name(), 12345);
                        test(op, fuzzer, "Send a number in the text field '" + field.name() + "'", values, true, "4XX");
                    } else if (fuzzer.equals("SqlInjectionInStringFieldsFuzzer") && string) {
                        values.put(field.name(), "' OR '1'='1' --");
                        test(op, fuzzer, "Send an SQL injection in '" + field.name() + "'", values, true, "2XX|4XX");
                    } else if (fuzzer.equals("VeryLargeStringsFuzzer") && string && field.in().equals("body")) {
                        values.put(field.name(), "A".repeat(20000));
                        test(op, fuzzer, "Send a text of 20000 characters in '" + field.name() + "'", values, true,
                                "4XX");
                    } else if (fuzzer.equals("EmptyStringsInFieldsFuzzer") && string && field.required()) {
                        values.put(field.name(), "");
                        test(op, fuzzer, "Send an empty text in the required field '" + field.name() + "'", values,
                                true, "4XX");
                    }
                }
            }
        }
    }

    private Object example(JsonNode schema) {
        if (schema.has("example")) {
            JsonNode example = schema.get("example");
            return example.isNumber() ? example.numberValue() : example.isBoolean() ? example.asBoolean() : example.asText();
        }
        return switch (schema.path("type").asText()) {
            case "integer", "number" -> schema.path("minimum").asInt(1);
            case "boolean" -> true;
            default -> schema.path("format").asText().equals("binary") ? "fuzzer test file\n" : "text";
        };
    }

    private void test(Operation op, String fuzzer, String scenario, Map<String, Object> values, boolean credentials,
            String expected) throws Exception {
        String path = op.path();
        StringBuilder query = new StringBuilder();
        Map<String, Object> body = new LinkedHashMap<>();
        for (Field field : op.fields()) {
            if (!values.containsKey(field.name())) {
                continue;
            }
            String value = String.valueOf(values.get(field.name()));
            switch (field.in()) {
                case "path" -> path = path.replace("{" + field.name() + "}", URLEncoder.encode(value, StandardCharsets.UTF_8));
                case "query" -> query.append(query.length() == 0 ? "?" : "&").append(field.name()).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                case "body" -> body.put(field.name(), values.get(field.name()));
                default -> { }
            }
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + path + query))
                .timeout(Duration.ofSeconds(30));
        if (credentials && authorization != null) {
            request.header("Authorization", authorization);
        }
        if (op.bodyType() == null) {
            request.method(op.method(), HttpRequest.BodyPublishers.noBody());
        } else if (op.bodyType().startsWith("multipart/")) {
            String boundary = "fuzz" + Long.toHexString(System.nanoTime());
            StringBuilder multipart = new StringBuilder();
            for (Field field : op.fields()) {
                if (field.in().equals("body") && body.containsKey(field.name())) {
                    boolean file = field.schema().path("format").asText().equals("binary");
                    multipart.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(field.name()).append('"').append(file ? "; filename=\"fuzz.txt\"\r\n"
                                    + "Content-Type: text/plain" : "").append("\r\n\r\n")
                            .append(body.get(field.name())).append("\r\n");
                }
            }
            multipart.append("--").append(boundary).append("--\r\n");
            request.header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .method(op.method(), HttpRequest.BodyPublishers.ofString(multipart.toString()));
        } else {
            request.header("Content-Type", op.bodyType())
                    .method(op.method(), HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)));
        }
        String result;
        String details;
        try {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();
            boolean matches = expected.equals("2XX") ? code / 100 == 2 : expected.equals("4XX") ? code / 100 == 4
                    : expected.equals("401|403") ? code == 401 || code == 403 : code < 500;
            result = matches ? "success" : code >= 500 || expected.equals("401|403") ? "error" : "warn";
            details = (matches ? "Response code " + code + " matches the expected " + expected
                    : "Unexpected response code " + code + ", expected " + expected) + ": "
                    + response.body().substring(0, Math.min(120, response.body().length()));
        } catch (java.io.IOException e) {
            result = "error";
            details = "No response: " + e;
        }
        switch (result) {
            case "success" -> success++;
            case "warn" -> warnings++;
            default -> errors++;
        }
        String id = "Test " + (testCases.size() + 1);
        testCases.addObject().put("id", id).put("scenario", scenario).put("result", result)
                .put("resultDetails", details).put("fuzzer", fuzzer).put("path", op.path())
                .put("httpMethod", op.method()).put("expectedResult", expected);
        System.out.printf("%s %s %s %s [%s] %s%n", id, op.method(), op.path(), fuzzer, result, details);
    }

    private static List<String> list(String csv) {
        List<String> values = new ArrayList<>();
        if (csv != null) {
            for (String value : csv.split(",")) {
                if (!value.isBlank()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }
}

// Stand-in for the test-management server's REST API, part of the platform stand-in (PlatformServer routes
// /api/v1/... here once the admin token is checked, and the pre-signed uploads PUT /files/<path>). It keeps in
// memory each user's projects with their releases and test plans, the files uploaded to the URLs it hands out, and
// the executions it builds from a batch of uploaded report files: status and test results are read from the
// batch's execution logs. Searches (/search?q=...) filter, sort and page these; statistics are counted from them;
// an execution's report downloads as a zip of the files uploaded for it.
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TestManagement {

    private static final AtomicLong IDS = new AtomicLong(5000);

    private final ObjectMapper mapper = new ObjectMapper();

    private final PlatformServer server;

    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private final Map<Long, Execution> executions = new ConcurrentHashMap<>();

    /** A test-management project with its releases and test plans. */
    public static class Project {
        final long id = IDS.incrementAndGet();

        final long teamId = IDS.incrementAndGet();

        final long organizationId;

        final long accountId;

        final String name;

        final List<Map<String, Object>> releases = new ArrayList<>();

        final List<Map<String, Object>> plans = new ArrayList<>();

        final AtomicLong order = new AtomicLong();

        Project(long organizationId, long accountId, String name) {
            this.organizationId = organizationId;
            this.accountId = accountId;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void addRelease(String name, boolean closed) {
            releases.add(row("id", IDS.incrementAndGet(), "name", name, "closed", closed, "Project.id", id));
        }

        public void addPlan(String name) {
            plans.add(row("id", IDS.incrementAndGet(), "name", name, "Project.id", id));
        }

        Map<String, Object> json() {
            return row("id", id, "name", name, "teamId", teamId, "accountId", accountId, "organizationId",
                    organizationId);
        }
    }

    /** An execution built from one upload batch of a project. */
    private static class Execution {
        final long id = IDS.incrementAndGet();

        final Project project;

        final String batch;

        final Map<String, byte[]> files = new LinkedHashMap<>();

        /** Each test case's id and status. */
        final List<String[]> results = new ArrayList<>();

        long order;

        String suiteId = "";

        Instant startTime = Instant.now();

        boolean completed;

        Execution(Project project, String batch) {
            this.project = project;
            this.batch = batch;
        }

        String status() {
            if (results.stream().anyMatch(r -> r[1].equals("INCOMPLETE"))) {
                return "INCOMPLETE";
            }
            return results.stream().allMatch(r -> r[1].equals("PASSED")) ? "PASSED" : "FAILED";
        }

        String suiteName() {
            return suiteId.isEmpty() ? "Execution " + order : suiteId.substring(suiteId.lastIndexOf('/') + 1);
        }

        Map<String, Object> json() {
            return row("id", id, "order", order, "status", status(), "executionStage",
                    completed ? "COMPLETED" : "RUNNING", "startTime", startTime.toString(), "Project.id", project.id,
                    "TestSuite.path", suiteId.contains("/") ? suiteId.substring(0, suiteId.lastIndexOf('/')) : "",
                    "TestSuite.name", suiteName(), "TestSuite.type", "KATALON_STUDIO");
        }
    }

    TestManagement(PlatformServer server) {
        this.server = server;
    }

    /** A pre-signed upload: PUT /files/<path> keeps the body as the file of that path. */
    void upload(HttpExchange exchange, String path) throws IOException {
        String key = path.substring("/files/".length());
        if (!exchange.getRequestMethod().equals("PUT") || !uploads.containsKey(key)) {
            server.send(exchange, 403, Map.of("message", "No upload URL " + path));
            return;
        }
        uploads.put(key, exchange.getRequestBody().readAllBytes());
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    void handle(HttpExchange exchange, PlatformServer.User user, String path, Map<String, String> query)
            throws IOException {
        if (path.equals("/search")) {
            search(exchange, user, mapper.readTree(query.get("q")));
        } else if (path.equals("/files/upload-urls")) {
            project(user, query.get("projectId"));
            List<Map<String, Object>> urls = new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(query.get("numberUrl")); i++) {
                String key = UUID.randomUUID().toString();
                uploads.put(key, new byte[0]);
                urls.add(row("uploadUrl", server.getBaseUrl() + "/files/" + key, "path", key));
            }
            server.send(exchange, 200, urls);
        } else if (path.equals("/katalon/test-reports/multiple")) {
            server.send(exchange, 200, List.of(receiveReports(project(user, query.get("projectId")),
                    query.get("batch"), mapper.readTree(exchange.getRequestBody())).json()));
        } else if (path.matches("/executions/\\d+/download-file")) {
            Execution execution = executions.get(Long.valueOf(path.split("/")[2]));
            if (execution == null || !user.projects.containsKey(execution.project.id)) {
                server.send(exchange, 404, Map.of("message", "No execution " + path.split("/")[2]));
                return;
            }
            byte[] zip = zip(execution);
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        } else if (path.equals("/test-cases/statistics")) {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            Project project = project(user, request.path("projectId").asText());
            List<Map<String, Object>> testCases = new ArrayList<>();
            for (JsonNode identity : request.path("identityResources")) {
                String id = identity.path("path").asText() + "/" + identity.path("name").asText();
                List<String> runs = executionsOf(project).stream().sorted(Comparator.comparing(e -> e.order))
                        .flatMap(e -> e.results.stream()).filter(r -> r[0].equals(id)).map(r -> r[1]).toList();
                testCases.add(row("name", identity.path("name").asText(), "path", identity.path("path").asText(),
                        "totalRuns", runs.size(), "lastStatus", runs.isEmpty() ? null : runs.get(runs.size() - 1)));
            }
            server.send(exchange, 200, testCases);
        } else if (path.equals("/total-execution-comparison")) {
            Instant time = OffsetDateTime.parse(query.get("timeString")).toInstant();
            List<Execution> all = executionsOf(project(user, query.get("projectId")));
            server.send(exchange, 200, row("currentTotalExecutions", countBetween(all, time.minus(Duration
                    .ofDays(7)), time), "previousTotalExecutions", countBetween(all, time.minus(Duration.ofDays(14)),
                            time.minus(Duration.ofDays(7)))));
        } else {
            server.send(exchange, 404, Map.of("message", "No route " + path));
        }
    }

    private void search(HttpExchange exchange, PlatformServer.User user, JsonNode q) throws IOException {
        Map<String, String> equals = new LinkedHashMap<>();
        q.path("conditions").forEach(c -> equals.put(c.path("key").asText() + c.path("operator").asText(),
                c.path("value").asText()));
        Project project = equals.containsKey("Project.id=") ? project(user, equals.get("Project.id=")) : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (q.path("type").asText()) {
            case "ApiKey" -> {
                if (user.apiKey != null) {
                    rows.add(row("key", user.apiKey));
                }
            }
            case "Execution", "ExecutionWithoutTestSuiteCollection" -> executionsOf(project)
                    .forEach(e -> rows.add(e.json()));
            case "Release" -> rows.addAll(project.releases);
            case "RunConfiguration" -> rows.addAll(project.plans);
            case "ProjectStatisticsCustomizeTime" -> {
                Instant from = OffsetDateTime.parse(equals.get("startTime>=")).toInstant();
                Instant to = OffsetDateTime.parse(equals.get("startTime<=")).toInstant();
                List<Execution> inRange = executionsOf(project).stream()
                        .filter(e -> !e.startTime.isBefore(from) && !e.startTime.isAfter(to)).toList();
                rows.add(row("Project.id", project.id, "totalExecutions", inRange.size(), "totalPassedTestResults", countResults(inRange,
                        "PASSED"), "totalFailedTestResults", countResults(inRange, "FAILED")
                                + countResults(inRange, "ERROR")));
            }
            default -> throw new IllegalArgumentException("Unknown search type " + q.path("type").asText());
        }
        rows.removeIf(row -> equals.entrySet().stream().anyMatch(condition -> !matches(row, condition.getKey(),
                condition.getValue())));
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (JsonNode sort : q.path("pagination").path("sorts")) {
            String[] field = sort.asText().split(",");
            Comparator<Map<String, Object>> byField = Comparator.comparing(row -> String.valueOf(row.get(field[0])),
                    Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            if (rows.stream().allMatch(row -> row.get(field[0]) instanceof Number)) {
                byField = Comparator.comparingLong(row -> ((Number) row.get(field[0])).longValue());
            }
            order = order.thenComparing(field.length > 1 && field[1].equals("desc") ? byField.reversed() : byField);
        }
        rows.sort(order);
        int page = q.path("pagination").path("page").asInt(0);
        int size = q.path("pagination").path("size").asInt(30);
        List<Map<String, Object>> content = rows.subList(Math.min(rows.size(), page * size),
                Math.min(rows.size(), (page + 1) * size));
        server.send(exchange, 200, row("content", content, "empty", content.isEmpty(), "last",
                (page + 1) * size >= rows.size(), "pageable", row("pageNumber", page)));
    }

    /** A condition on a search row: "=" and "!=" on a field, and time bounds on "startTime". */
    private static boolean matches(Map<String, Object> row, String keyOperator, String value) {
        if (keyOperator.startsWith("startTime")) {
            return true;
        }
        boolean different = keyOperator.endsWith("!=");
        String key = keyOperator.substring(0, keyOperator.length() - (different ? 2 : 1));
        return String.valueOf(row.get(key)).equals(value) != different;
    }

    private Execution receiveReports(Project project, String batch, JsonNode fileInfos) throws IOException {
        Execution execution = executions.values().stream()
                .filter(e -> e.project == project && e.batch.equals(batch)).findFirst().orElse(null);
        if (execution == null) {
            execution = new Execution(project, batch);
            execution.order = project.order.incrementAndGet();
            executions.put(execution.id, execution);
        }
        for (JsonNode fileInfo : fileInfos) {
            byte[] content = uploads.get(fileInfo.path("uploadedPath").asText());
            if (content == null) {
                throw new IllegalArgumentException("Nothing was uploaded to " + fileInfo.path("uploadedPath"));
            }
            String folder = fileInfo.path("folderPath").asText("");
            String name = fileInfo.path("fileName").asText();
            execution.files.put(folder.isEmpty() ? name : folder + "/" + name, content);
            execution.completed |= fileInfo.path("end").asBoolean();
            if (name.equals("execution.log")) {
                readLog(execution, content);
            }
        }
        return execution;
    }

    /** The suite, start and test results of an execution log (the format is in the README). */
    private static void readLog(Execution execution, byte[] log) {
        try {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(log));
            String[] testCase = null;
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                switch (reader.getLocalName()) {
                    case "testSuite" -> {
                        execution.suiteId = reader.getAttributeValue(null, "id");
                        execution.startTime = Instant.ofEpochMilli(Long.parseLong(reader.getAttributeValue(null,
                                "start")));
                    }
                    case "testCase" -> {
                        testCase = new String[] { reader.getAttributeValue(null, "id"), "INCOMPLETE" };
                        execution.results.add(testCase);
                    }
                    case "end" -> {
                        if (testCase != null) {
                            testCase[1] = reader.getAttributeValue(null, "status");
                            testCase = null;
                        }
                    }
                    default -> {
                    }
                }
            }
        } catch (XMLStreamException | RuntimeException e) {
            throw new IllegalArgumentException("Not an execution log: " + e.getMessage());
        }
    }

    /** The uploaded files of the execution under one folder named after its suite. */
    private static byte[] zip(Execution execution) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : execution.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(execution.suiteName() + "/" + file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Project project(PlatformServer.User user, String projectId) {
        Project project = user.projects.get(Long.valueOf(projectId));
        if (project == null) {
            throw new IllegalArgumentException("No project " + projectId + " of " + user.email);
        }
        return project;
    }

    private List<Execution> executionsOf(Project project) {
        return executions.values().stream().filter(e -> e.project == project).toList();
    }

    private static long countBetween(List<Execution> all, Instant from, Instant to) {
        return all.stream().filter(e -> e.startTime.isAfter(from) && !e.startTime.isAfter(to)).count();
    }

    private static long countResults(List<Execution> all, String status) {
        return all.stream().flatMap(e -> e.results.stream()).filter(r -> r[1].equals(status)).count();
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }
}

// Part of the LLM stand-in (LlmServer): the answer to the API quality analyst prompt of the Generate Test tab's
// AI compliance analysis, computed from the OpenAPI specification and the fuzzer summary the prompt holds: a score
// per category from the specification's security schemes and documented responses and from the tests' results,
// the failed tests as issues, recommendations for the weakest categories; JSON in the shape the prompt asks for.
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApiComplianceAnswer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final List<String> VALIDATION_FUZZERS = List.of("RemoveFieldsFuzzer", "InvalidValuesInFieldsFuzzer",
            "VeryLargeStringsFuzzer", "EmptyStringsInFieldsFuzzer");

    private ApiComplianceAnswer() {
    }

    static boolean isAsked(String task) {
        return task.contains("api quality analyst");
    }

    /**
     * The report comes from fixed rules rather than a model, so one prompt always gets the same
     * JSON. Security scores 60 plus 40 times the share of secured operations when the spec defines
     * security schemes, else 20; e.g. 3 of 4 secured gives 60 + 40*3/4 = 90. Response codes score
     * the percentage of observed codes documented. Each fuzzer category scores its pass
     * percentage, or 50 when none of its tests ran.
     */
    static String answer(String prompt) {
        JsonNode spec;
        JsonNode summary;
        try {
            spec = new ObjectMapper(new YAMLFactory()).readTree(between(prompt, "OpenAPI Specification:\n",
                    "\n\nCATS Fuzz Testing Summary:"));
            summary = MAPPER.readTree(between(prompt, "CATS Fuzz Testing Summary:\n", "\n\nREQUIRED OUTPUT"));
        } catch (Exception e) {
            return "I cannot read the specification and the test summary: " + e.getMessage();
        }
        List<JsonNode> tests = new ArrayList<>();
        summary.path("testCases").forEach(tests::add);
        int operations = 0;
        int secured = 0;
        int documented = 0;
        int coded = 0;
        for (JsonNode pathItem : spec.path("paths")) {
            for (String method : List.of("get", "put", "post", "delete", "patch")) {
                if (pathItem.has(method)) {
                    operations++;
                    JsonNode security = pathItem.get(method).has("security") ? pathItem.get(method).get("security")
                            : spec.path("security");
                    secured += security.size() > 0 ? 1 : 0;
                }
            }
        }
        for (JsonNode test : tests) {
            Matcher code = Pattern.compile("(?i)response code (\\d{3})").matcher(test.path("resultDetails").asText());
            if (code.find()) {
                coded++;
                JsonNode op = spec.path("paths").path(test.path("path").asText())
                        .path(test.path("httpMethod").asText().toLowerCase(Locale.ROOT));
                documented += op.path("responses").has(code.group(1)) ? 1 : 0;
            }
        }
        boolean schemes = spec.path("components").path("securitySchemes").size() > 0;
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode compliance = answer.putArray("complianceReport");
        category(compliance, "schemaValidation", tests, VALIDATION_FUZZERS, "input validation tests");
        int securityScore = schemes ? 60 + 40 * secured / Math.max(1, operations) : 20;
        compliance.addObject().put("category", "securityDefinitions").put("score", securityScore)
                .put("summary", (schemes ? "Security schemes are defined" : "No security scheme is defined") + "; "
                        + secured + " of " + operations + " operations require one.")
                .putArray("recommendations").add("Declare a security requirement on every operation that changes data.")
                .add("Describe the 401 and 403 responses of the secured operations.");
        int responseScore = 100 * documented / Math.max(1, coded);
        compliance.addObject().put("category", "responseCodes").put("score", responseScore)
                .put("summary", documented + " of " + coded + " observed response codes are documented in the specification.")
                .putArray("recommendations").add("Document the 400 and 500 responses the server actually returns.")
                .add("Handle invalid input with a 4xx answer instead of a 500.");
        category(compliance, "authentication", tests, List.of("BypassAuthenticationFuzzer"),
                "authentication bypass tests");
        ArrayNode issues = answer.putArray("aiDetectedIssues");
        tests.stream().filter(t -> !t.path("result").asText().equals("success"))
                .sorted(Comparator.comparing(t -> t.path("result").asText().equals("error") ? 0 : 1)).limit(5)
                .forEach(t -> issues.addObject()
                        .put("severity", t.path("fuzzer").asText().startsWith("Bypass") ? "CRITICAL"
                                : t.path("result").asText().equals("error") ? "HIGH" : "MEDIUM")
                        .put("title", t.path("scenario").asText() + " on " + t.path("httpMethod").asText() + " "
                                + t.path("path").asText())
                        .put("description", t.path("resultDetails").asText()));
        ArrayNode strategic = answer.putArray("strategicRecommendations");
        List<JsonNode> weakest = new ArrayList<>();
        compliance.forEach(weakest::add);
        weakest.sort(Comparator.comparingInt(c -> c.path("score").asInt()));
        for (JsonNode category : weakest.subList(0, 3)) {
            int score = category.path("score").asInt();
            strategic.addObject().put("priority", score < 60 ? "HIGH PRIORITY" : score < 90 ? "MEDIUM PRIORITY"
                    : "LOW PRIORITY").put("title", "Improve " + category.path("category").asText() + " (" + score + "/100)")
                    .put("description", category.path("recommendations").path(0).asText()
                            + " Fewer failed tests and a more reliable API are expected.");
        }
        return answer.toString();
    }

    private static void category(ArrayNode compliance, String name, List<JsonNode> tests, List<String> fuzzers,
            String what) {
        List<JsonNode> own = tests.stream().filter(t -> fuzzers.contains(t.path("fuzzer").asText())).toList();
        List<JsonNode> failed = own.stream().filter(t -> !t.path("result").asText().equals("success")).toList();
        int score = own.isEmpty() ? 50 : 100 * (own.size() - failed.size()) / own.size();
        ArrayNode recommendations = compliance.addObject().put("category", name).put("score", score)
                .put("summary", own.isEmpty() ? "No " + what + " ran." : (own.size() - failed.size()) + " of "
                        + own.size() + " " + what + " passed.")
                .putArray("recommendations");
        failed.stream().limit(3).forEach(t -> recommendations.add("Fix " + t.path("httpMethod").asText() + " "
                + t.path("path").asText() + ": " + t.path("scenario").asText().toLowerCase(Locale.ROOT)
                + " should be answered with " + t.path("expectedResult").asText() + "."));
        if (recommendations.size() < 2) {
            recommendations.add("Keep running the " + what + " on every change of the API.");
        }
        if (recommendations.size() < 2) {
            recommendations.add("Add constraints (required, minimum, maxLength) to the schemas so they can be tested.");
        }
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        int to = text.indexOf(end, from + 1);
        if (from < 0 || to < 0) {
            throw new IllegalArgumentException("no \"" + start.trim() + "\" part");
        }
        return text.substring(from + start.length(), to);
    }
}

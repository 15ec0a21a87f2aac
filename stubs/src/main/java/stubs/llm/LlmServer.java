// Stand-in for the LLM providers and for the platform's AI routes, on 127.0.0.1. It serves the OpenAI-style
// chat completions route (any path ending in /chat/completions: OpenAI's /v1/chat/completions, OpenAI-compatible
// bases, the platform's /v1/llm/chat/completions) and Azure OpenAI's deployment route
// (/openai/deployments/{deployment}/chat/completions?api-version=..., key in the api-key header), the platform's
// prompt execution (/v1/llm/prompt/execute) and its chat answers fetched until done (/v1/llm/chat/answers), and a
// discovery /info that names itself as the platform (AI) server and the given platform URL for the others.
// Answers are computed from the messages received: a summary for a summarizer prompt, a JSON object for a
// schema, an API compliance report for the API quality analyst prompt (ApiComplianceAnswer), a script for a
// code generation prompt, a line-by-line reading for an explanation prompt, else a reply
// naming the question, the context and the history; a tool call for each offered tool the question names (its
// arguments: the first JSON object after the name), and after tool results a reply naming them; for a server
// selection request the servers whose name or tools the task names; token usage; a context-length refusal past
// its context window.
// Start: java -cp ... stubs.llm.LlmServer <port> [platform URL]   (port 0 = any free port)
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmServer {

    private final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;

    private final String baseUrl;

    private final String platformUrl;

    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    private final AtomicInteger calls = new AtomicInteger();

    private volatile int contextTokens = 8192;

    private volatile long latencyMillis;

    private record Answer(long readyAt, JsonNode request) {
    }

    private LlmServer(int port, String platformUrl) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.platformUrl = platformUrl == null ? baseUrl : platformUrl;
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public static LlmServer start(int port, String platformUrl) throws IOException {
        LlmServer llm = new LlmServer(port, platformUrl);
        llm.server.start();
        return llm;
    }

    public static void main(String[] args) throws IOException {
        LlmServer llm = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("LLM stand-in on " + llm.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The model's context window in tokens (default 8192). */
    public void setContextTokens(int contextTokens) {
        this.contextTokens = contextTokens;
    }

    /** How long the model takes to answer. */
    public void setLatencyMillis(long latencyMillis) {
        this.latencyMillis = latencyMillis;
    }

    /** The chat requests received so far, oldest first (chat completions bodies; prompt executions). */
    public List<JsonNode> getRequests() {
        return List.copyOf(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/info")) {
                send(exchange, 200, mapper.valueToTree(Map.of("keyCloakUrl", platformUrl, "serverUrl", platformUrl,
                        "ioServerUrl", platformUrl, "storeUrl", platformUrl, "e2eServerUrl", baseUrl)));
                return;
            }
            boolean azure = path.startsWith("/openai/deployments/");
            String key = azure ? exchange.getRequestHeaders().getFirst("api-key")
                    : exchange.getRequestHeaders().getFirst("Authorization");
            // Any Authorization value of "Bearer " plus at least one character passes, and on the
            // Azure route any non-blank api-key does. OpenAI and Azure answer 401 for keys they
            // did not issue.
            if (key == null || key.isBlank() || (!azure && (!key.startsWith("Bearer ") || key.length() < 8))) {
                send(exchange, 401, error("Incorrect API key provided", "invalid_api_key"));
                return;
            }
            // Only checks that an api-version parameter is present; its value is never compared
            // with the versions Azure supports.
            if (azure && (exchange.getRequestURI().getQuery() == null
                    || !exchange.getRequestURI().getQuery().contains("api-version="))) {
                send(exchange, 404, error("Resource not found: the api-version query parameter is required", "404"));
                return;
            }
            if (path.startsWith("/v1/llm/chat/answers/") && exchange.getRequestMethod().equals("GET")) {
                fetchAnswer(exchange, path.substring("/v1/llm/chat/answers/".length()));
            } else if (path.equals("/v1/llm/chat/answers")) {
                JsonNode request = read(exchange);
                String mode = query(exchange, "mode");
                ((ObjectNode) request).withArray("messages").insert(0, mapper.createObjectNode().put("role", "system")
                        .put("content", "You are the test automation assistant in " + mode + " mode; answer the user's question."));
                requests.add(request);
                String id = UUID.randomUUID().toString();
                answers.put(id, new Answer(System.currentTimeMillis() + latencyMillis, request));
                send(exchange, 202, mapper.createObjectNode().put("id", id));
            } else if (path.equals("/v1/llm/prompt/execute")) {
                executePrompt(exchange);
            } else if (path.endsWith("/chat/completions")) {
                JsonNode request = read(exchange);
                requests.add(request);
                // The delay is the configured latency alone and does not grow with the prompt or
                // the answer.
                sleep(latencyMillis);
                ObjectNode completion = complete(request);
                send(exchange, completion.has("error") ? 400 : 200, completion);
            } else {
                send(exchange, 404, error("No route " + path, "not_found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage()), "invalid_request_error"));
        }
    }

    private void fetchAnswer(HttpExchange exchange, String id) throws IOException {
        Answer answer = answers.get(id);
        if (answer == null) {
            send(exchange, 404, error("No answer " + id, "not_found"));
        } else if (System.currentTimeMillis() < answer.readyAt()) {
            send(exchange, 200, mapper.createObjectNode().put("status", "PROCESSING"));
        } else {
            ObjectNode completion = complete(answer.request());
            ObjectNode state = mapper.createObjectNode();
            if (completion.has("error")) {
                state.put("status", "FAILED").set("error", completion.get("error"));
            } else {
                state.put("status", "COMPLETED").set("completion", completion);
            }
            send(exchange, 200, state);
        }
    }

    /** The platform's prompts, by id, answered as a chat with that prompt as the system message. */
    private void executePrompt(HttpExchange exchange) throws IOException {
        JsonNode body = read(exchange);
        requests.add(body);
        JsonNode configuration = body.path("prompt").path("chat_completion").path("configuration");
        String promptId = configuration.path("promptId").asText();
        String system = switch (promptId) {
            case "generate-code" -> "You are an expert code generation tool. Write a script for the user's requirement.";
            case "one-line-explain-code", "multi-line-explain-code" -> "You are an expert code explanation tool. Explain the code.";
            case "failure-analysis" -> "You are an expert Root Cause Analysis assistant. Analyze the failure logs.";
            default -> "You are the test automation assistant; answer the user's question.";
        };
        ObjectNode chat = mapper.createObjectNode();
        chat.putArray("messages").add(message("system", system))
                .add(message("user", configuration.path("inputParameters").path("user_input").asText()));
        sleep(latencyMillis);
        ObjectNode completion = complete(chat);
        if (completion.has("error")) {
            send(exchange, 400, mapper.createObjectNode().put("message", completion.path("error").path("message").asText()));
            return;
        }
        ObjectNode response = mapper.createObjectNode();
        response.putObject("response").putObject("chat_completion").set("choices", completion.get("choices"));
        send(exchange, 200, response);
    }

    /** A chat completion computed from the request's messages and tools. */
    ObjectNode complete(JsonNode request) {
        List<JsonNode> messages = new ArrayList<>();
        request.path("messages").forEach(messages::add);
        long promptTokens = 0;
        for (JsonNode message : messages) {
            // Tokens are estimated without the model's tokenizer: 4 per message plus a quarter of
            // its text length rounded up. For example, 10 characters give 4 + 13/4 = 7. Tool
            // definitions are not counted, so the refusal can come at a different size than the
            // provider's.
            promptTokens += 4 + (text(message).length() + 3) / 4;
        }
        if (promptTokens > contextTokens) {
            return error(String.format("This model's maximum context length is %d tokens. However, your messages "
                    + "resulted in %d tokens. Please reduce the length of the messages.", contextTokens, promptTokens),
                    "context_length_exceeded");
        }
        ObjectNode reply = mapper.createObjectNode().put("role", "assistant");
        String finishReason = "stop";
        JsonNode last = messages.isEmpty() ? mapper.createObjectNode() : messages.get(messages.size() - 1);
        String question = lastUserInput(messages);
        List<String> toolNames = last.path("role").asText().equals("tool") ? List.of()
                : offeredToolsNamed(request, question);
        // Every offered tool whose full or short name appears in the last user question is called,
        // in the order the names appear. No model judges whether a call fits the question, and
        // tool_choice has no effect.
        if (!toolNames.isEmpty()) {
            ArrayNode toolCalls = reply.putNull("content").putArray("tool_calls");
            for (String toolName : toolNames) {
                // the arguments: the first JSON object after the tool's name in the question
                String shortName = toolName.contains("__") ? toolName.substring(toolName.lastIndexOf("__") + 2) : toolName;
                int at = question.contains(toolName) ? question.indexOf(toolName) : question.indexOf(shortName);
                // Arguments are the first brace pair with no nested braces found from the name's
                // position onward, sent as raw text without checking the tool's parameter schema.
                // For "run t1 {"a":1}", t1 gets {"a":1}; when no such object follows the name, it
                // gets "{}".
                Matcher json = Pattern.compile("\\{[^{}]*\\}").matcher(question);
                toolCalls.addObject().put("id", "call_" + calls.incrementAndGet()).put("type", "function")
                        .putObject("function").put("name", toolName).put("arguments", json.find(at) ? json.group() : "{}");
            }
            finishReason = "tool_calls";
        } else if (last.path("role").asText().equals("tool")) {
            // the outputs of the last tool calls, in the order they were made
            List<String> outputs = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0 && messages.get(i).path("role").asText().equals("tool"); i--) {
                outputs.add(0, "The tool " + toolCalled(messages, messages.get(i).path("tool_call_id").asText())
                        + " returned: " + text(messages.get(i)));
            }
            reply.put("content", String.join("\n", outputs));
        } else {
            // The content is chosen by keyword rules on the first system message and the question,
            // not generated, so an identical request always gets an identical reply.
            reply.put("content", answer(messages, question));
        }
        // Completion tokens use the same length estimate: a quarter of the reply's text rounded
        // up, plus one.
        long completionTokens = (text(reply).length() + 3) / 4 + 1;
        ObjectNode completion = mapper.createObjectNode().put("id", "chatcmpl-" + calls.incrementAndGet())
                .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                .put("model", request.path("model").asText("stand-in"));
        completion.putArray("choices").addObject().put("index", 0).put("finish_reason", finishReason).set("message", reply);
        completion.putObject("usage").put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
                .put("total_tokens", promptTokens + completionTokens);
        return completion;
    }

    private String answer(List<JsonNode> messages, String question) {
        // the task: the role line of the first system message (or of the first user message without one),
        // and a JSON schema anywhere in the system messages
        JsonNode first = messages.stream().filter(m -> m.path("role").asText().equals("system")).findFirst()
                .orElse(messages.isEmpty() ? mapper.createObjectNode() : messages.get(0));
        String task = cut(text(first), 300).toLowerCase(Locale.ROOT);
        if (question.startsWith("Select the MCP servers")) {
            return selectedServers(question);
        }
        String system = messages.stream().filter(m -> m.path("role").asText().equals("system")).map(this::text)
                .reduce("", (a, b) -> a + "\n" + b).toLowerCase(Locale.ROOT);
        if (task.contains("summarizer")) {

            StringBuilder summary = new StringBuilder();
            for (String line : question.split("\n")) {
                if (line.startsWith("User: ")) {
                    summary.append("\u2022 ").append(cut(line.substring(6), 60)).append('\n');
                }
            }
            return summary.toString().trim();
        }
        if (ApiComplianceAnswer.isAsked(task)) {
            return ApiComplianceAnswer.answer(question);
        }
        if (system.contains("json format") && system.contains("schema")) {
            return analysisJson(messages, question);
        }
        if (task.contains("code generation")) {
            return script(question);
        }
        if (task.contains("code explanation")) {
            return explanation(question);
        }
        if (task.contains("root cause")) {
            String reason = failedLine(question);
            return "Fail reason: " + reason + "\nImpact: the test stops at this step.\nSuggested fix: "
                    + recommendation(reason);
        }
        List<String> references = new ArrayList<>();
        int turns = 0;
        String previous = null;
        for (int i = 0; i < messages.size(); i++) {
            JsonNode m = messages.get(i);
            String role = m.path("role").asText();
            if (role.equals("assistant")) {
                turns++;
                references.clear();
            } else if (role.equals("user") && m.path("name").asText().equals("reference_context")) {
                references.add(cut(text(m).split("\n")[0], 60));
            } else if (role.equals("user") && i < messages.size() - 1 && !text(m).startsWith("[")) {
                previous = text(m);
            }
        }
        StringBuilder reply = new StringBuilder("You asked: \"" + cut(question, 200) + "\".");
        if (!references.isEmpty()) {
            reply.append(" I read ").append(references.size()).append(" piece(s) of context: ")
                    .append(String.join("; ", references)).append('.');
        }
        if (turns > 0) {
            reply.append(" This is turn ").append(turns + 1).append(" of our conversation");
            reply.append(previous != null ? "; before, you asked: \"" + cut(previous, 80) + "\"." : ".");
        }
        return reply.toString();
    }

    private String analysisJson(List<JsonNode> messages, String question) {
        String system = messages.stream().filter(m -> m.path("role").asText().equals("system")).map(this::text)
                .reduce("", (a, b) -> a + "\n" + b);
        List<String> categories = new ArrayList<>();
        Matcher enumMatcher = Pattern.compile("\"enum\":\\[([^\\]]*)\\]").matcher(system);
        if (enumMatcher.find()) {
            for (String each : enumMatcher.group(1).split(",")) {
                categories.add(each.replace("\"", "").trim());
            }
        }
        String reason = failedLine(question);
        String lower = reason.toLowerCase(Locale.ROOT);
        String category = lower.contains("timeout") || lower.contains("connection") ? "Environment Issue"
                : lower.contains("element") || lower.contains("assert") ? "Test Script Issue"
                : lower.contains("data") ? "Test Data Issue" : "Others";
        if (!categories.isEmpty() && !categories.contains(category)) {
            category = categories.get(categories.size() - 1);
        }
        ObjectNode analysis = mapper.createObjectNode().put("failedReason", reason)
                .put("impact", "The test case stops at this step; the later steps do not run.")
                .put("recommendation", recommendation(reason))
                .put("confidence", reason.equals("no failure line found") ? 30 : 85).put("failureCategory", category);
        return analysis.toString();
    }

    private static String failedLine(String text) {
        for (String line : text.split("\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.contains("exception") || lower.contains("error") || lower.contains("failed")) {
                return line.trim();
            }
        }
        return "no failure line found";
    }

    private static String recommendation(String reason) {
        String lower = reason.toLowerCase(Locale.ROOT);
        if (lower.contains("element")) {
            return "Check the test object's locator against the page and wait for the element before using it.";
        }
        if (lower.contains("timeout") || lower.contains("connection")) {
            return "Check that the application under test is reachable and raise the timeout if it is slow.";
        }
        return "Reproduce the step by hand and compare the expected and actual values.";
    }

    private static String script(String request) {
        String[] lines = request.split("\n");
        StringBuilder script = new StringBuilder("// " + cut(lines[lines.length - 1].trim(), 120) + "\n");
        for (String step : request.replaceAll("(?s).*request: \\n", "").split("[;,\\n]|\\.\\s|\\bthen\\b|\\band\\b")) {
            String s = step.trim();
            String lower = s.toLowerCase(Locale.ROOT);
            Matcher quoted = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(https?://\\S+)").matcher(s);
            String value = quoted.find() ? (quoted.group(1) != null ? quoted.group(1)
                    : quoted.group(2) != null ? quoted.group(2) : quoted.group(3)) : s;
            if (lower.startsWith("open")) {
                script.append("WebUI.openBrowser('").append(value).append("')\n");
            } else if (lower.startsWith("click")) {
                script.append("WebUI.click(findTestObject('").append(value).append("'))\n");
            } else if (lower.startsWith("type") || lower.startsWith("enter")) {
                script.append("WebUI.setText(findTestObject('input'), '").append(value).append("')\n");
            } else if (lower.startsWith("verify") || lower.startsWith("check")) {
                script.append("WebUI.verifyTextPresent('").append(value).append("', false)\n");
            } else if (lower.startsWith("close")) {
                script.append("WebUI.closeBrowser()\n");
            }
        }
        return script.toString().trim();
    }

    private static String explanation(String code) {
        StringBuilder explanation = new StringBuilder();
        int number = 0;
        for (String line : code.split("\n")) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("Based on the context above")) {
                continue;
            }
            String kind = s.startsWith("//") ? "a comment" : s.startsWith("import") ? "an import"
                    : s.matches("^(if|for|while|switch)\\b.*") ? "a control statement"
                    : s.matches("^[\\w.<>\\[\\] ]+=[^=].*") ? "an assignment" : s.contains("(") ? "a call" : "a statement";
            explanation.append("Line ").append(++number).append(": ").append(cut(s, 80)).append(" is ").append(kind).append(".\n");
        }
        return explanation.length() == 0 ? "There is no code to explain." : explanation.toString().trim();
    }

    /** The offered tools that the question names, in the order it names them. */
    private List<String> offeredToolsNamed(JsonNode request, String question) {
        Map<Integer, String> named = new java.util.TreeMap<>();
        for (JsonNode tool : request.path("tools")) {
            String name = tool.path("function").path("name").asText();
            String shortName = name.contains("__") ? name.substring(name.lastIndexOf("__") + 2) : name;
            int at = question.contains(name) ? question.indexOf(name) : question.indexOf(shortName);
            if (!name.isEmpty() && at >= 0) {
                named.putIfAbsent(at, name);
            }
        }
        return new ArrayList<>(named.values());
    }

    /**
     * The servers of a server selection request ("- name: tool, tool" lines, then "Task: ...") whose name or
     * a tool name the task mentions, as a JSON array.
     */
    private String selectedServers(String question) {
        int taskAt = question.lastIndexOf("Task: ");
        String task = taskAt < 0 ? "" : question.substring(taskAt + 6).toLowerCase(Locale.ROOT);
        ArrayNode selected = mapper.createArrayNode();
        for (String line : question.substring(0, Math.max(taskAt, 0)).split("\n")) {
            if (line.startsWith("- ") && line.contains(":")) {
                String name = line.substring(2, line.indexOf(':')).trim();
                boolean named = task.contains(name.toLowerCase(Locale.ROOT));
                for (String tool : line.substring(line.indexOf(':') + 1).split(",")) {
                    named |= !tool.isBlank() && task.contains(tool.trim().toLowerCase(Locale.ROOT));
                }
                if (named) {
                    selected.add(name);
                }
            }
        }
        return selected.toString();
    }

    private String toolCalled(List<JsonNode> messages, String callId) {
        for (JsonNode message : messages) {
            for (JsonNode call : message.path("tool_calls")) {
                if (call.path("id").asText().equals(callId)) {
                    return call.path("function").path("name").asText();
                }
            }
        }
        return callId;
    }

    private String lastUserInput(List<JsonNode> messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonNode m = messages.get(i);
            if (m.path("role").asText().equals("user") && !m.path("name").asText().equals("reference_context")) {
                return text(m);
            }
        }
        return "";
    }

    /** The text of a message: its content, or the text parts of a content list. */
    private String text(JsonNode message) {
        JsonNode content = message.path("content");
        if (content.isArray()) {
            StringBuilder text = new StringBuilder();
            content.forEach(part -> text.append(part.path("text").asText(part.path("type").asText().equals("image_url")
                    ? "[image]" : "")));
            return text.toString();
        }
        return content.isNull() || content.isMissingNode() ? "" : content.asText();
    }

    private static String cut(String text, int length) {
        return text.length() > length ? text.substring(0, length) + "..." : text;
    }

    private ObjectNode message(String role, String content) {
        return mapper.createObjectNode().put("role", role).put("content", content);
    }

    private ObjectNode error(String message, String code) {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("error").put("message", message).put("type", "invalid_request_error").put("code", code);
        return body;
    }

    private JsonNode read(HttpExchange exchange) throws IOException {
        return mapper.readTree(exchange.getRequestBody());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Turns an OpenAPI specification file and a CATS fuzz-test summary file into an AI compliance
 * report that is saved through the preferences manager. run drives a fixed pipeline: read the spec
 * as text, read the summary JSON and cut it down, embed both in one prompt, send it to an LLM
 * built from the Studio Assist config, strip any markdown fences from the reply, parse and check
 * it as an AIReportsResponse, then save it under the run id. The file paths, run id and collection
 * are fixed at construction. The assist service and LLM factory are injected, and the assist
 * service can also be given through the setter before run is called.
 */
package com.evvania.katalon.composer.webservice.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evvania.katalon.ai.core.model.chat.UserChatMessageName;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.services.ILlmServiceFactory;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.composer.webservice.preferences.AiTestingPreferencesManager;
import com.evvania.katalon.composer.webservice.viewmodel.AIReportsResponse;
import com.evvania.katalon.composer.webservice.viewmodel.ComplianceReport;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to generate AI compliance reports for OpenAPI specifications and CATS test results.
 */
public class AiReportGenerationService {
	private static final Logger logger = LoggerFactory.getLogger(AiReportGenerationService.class);

	/**
	 * Passed to the preferences manager along with runId when the parsed analysis is saved.
	 */
	private final ApiCollectionEntity apiCollection;
	private final String openApiSpecPath;
	private final String catsSummaryPath;
	/**
	 * Key under which the analysis for this run is stored.
	 */
	private final String runId;
	private final AiTestingPreferencesManager preferencesManager;
	private final ObjectMapper objectMapper;

	/**
	 * Upper bound on test cases sent to the LLM, which limits the size of the prompt; later cases
	 * are dropped, not summarized.
	 */
	private static final int MAX_TEST_CASE = 200;

	/**
	 * Set by injection or by setStudioAssistService; it is only checked for null when the LLM call
	 * is made, so a missing service fails at step 3, after both files have been read.
	 */
	@Inject
	private IStudioAssistService studioAssistService;

	@Inject
	private ILlmServiceFactory llmServiceFactory;

	/**
	 * Constructor with all required parameters.
	 *
	 * @param apiCollection
	 *            The API collection entity
	 * @param openApiSpecPath
	 *            Path to the OpenAPI specification file
	 * @param catsSummaryPath
	 *            Path to the test summary JSON file
	 * @param runId
	 *            Identifier for this test run
	 */
	public AiReportGenerationService(ApiCollectionEntity apiCollection, String openApiSpecPath,
			String catsSummaryPath, String runId) {
		this.apiCollection = apiCollection;
		this.openApiSpecPath = openApiSpecPath;
		this.catsSummaryPath = catsSummaryPath;
		this.runId = runId;
		this.preferencesManager = new AiTestingPreferencesManager();
		this.objectMapper = new ObjectMapper();
		// Comments are allowed in both the summary file and the LLM reply, because the same mapper
		// parses them.
		this.objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
	}

	/**
	 * Runs the report generation process with progress updates.
	 *
	 * @param monitor
	 *            the progress monitor for tracking and cancellation
	 * @throws Exception
	 *             if report generation fails
	 */
	public void run(IProgressMonitor monitor) throws Exception {
		// The finally block calls monitor.done even when a step throws or a cancellation returns
		// early.
		try {
			monitor.beginTask("Generating AI Report", IProgressMonitor.UNKNOWN);

			// Step 1: Load OpenAPI specification and Test summary
			if (monitor.isCanceled()) {
				// Cancellation is checked before each step and returns without an exception, so a
				// cancelled run leaves nothing saved and the caller cannot tell it apart from
				// success.
				logger.info("AI report generation cancelled by user");
				return;
			}
			monitor.subTask("Loading OpenAPI specification and test results...");
			// Either missing file throws FileNotFoundException here, before any LLM call is
			// attempted.
			String openApiSpec = loadOpenApiSpec();
			JsonNode catsSummary = loadCatsSummary();

			// Step 2: Build LLM messages
			if (monitor.isCanceled()) {
				logger.info("AI report generation cancelled by user");
				return;
			}
			monitor.subTask("Building LLM prompt...");
			List<UserMessage> messages = buildPromptMessages(openApiSpec, catsSummary);

			// Step 3: Call StudioAssistService
			if (monitor.isCanceled()) {
				logger.info("AI report generation cancelled by user");
				return;
			}
			monitor.subTask("Calling AI Studio Assist service...");
			String llmResponse = callStudioAssistService(messages);

			// Step 4: Parse LLM response
			if (monitor.isCanceled()) {
				logger.info("AI report generation cancelled by user");
				return;
			}
			monitor.subTask("Parsing LLM response...");
			AIReportsResponse aiReportsResponse = parseLLMResponse(llmResponse);

			// Step 5: Save AI analysis to preferences
			if (monitor.isCanceled()) {
				logger.info("AI report generation cancelled by user");
				return;
			}
			monitor.subTask("Saving AI analysis...");
			// Saving is the last step, so any parse or validation failure above means nothing is
			// stored for this run.
			preferencesManager.saveAIAnalysis(runId, aiReportsResponse, apiCollection);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Loads and returns the OpenAPI specification as a string.
	 */
	private String loadOpenApiSpec() throws IOException {
		File openApiFile = new File(openApiSpecPath);
		if (!openApiFile.exists()) {
			// Only checks that the path exists. Read errors such as a directory path or no
			// permission come from Files.readString as IOException.
			throw new FileNotFoundException("OpenAPI specification file not found: " + openApiSpecPath);
		}

		String content = Files.readString(openApiFile.toPath(), StandardCharsets.UTF_8);
		return content;
	}

	/**
	 * Loads the test summary from JSON file and filters test cases to pass only essential fields.
	 */
	private JsonNode loadCatsSummary() throws IOException {
		File catsSummaryFile = new File(catsSummaryPath);
		if (!catsSummaryFile.exists()) {
			throw new FileNotFoundException("Test summary report file not found: " + catsSummaryPath);
		}

		// If a testCases array is present, the tree is changed in place before it is returned.
		JsonNode summary = objectMapper.readTree(catsSummaryFile);

		// Filter test cases to only pass essential fields
		if (summary.has("testCases") && summary.get("testCases").isArray()) {
			ArrayNode filteredTestCases = objectMapper.createArrayNode();
			int index = 0;

			for (JsonNode testCase : summary.get("testCases")) {

				// The check runs before the increment, so exactly 200 cases are kept. With 250
				// cases, 200 are copied, the log line appears once and the loop stops; with
				// exactly 200 the loop ends without logging.
				if (index >= MAX_TEST_CASE) {
					logger.info("Limited to {} test cases to avoid overwhelming the LLM", MAX_TEST_CASE);
					break;
				}

				index++;

				// Only eight fields are copied, and any a case lacks are left out rather than set
				// to null, so a case with none of them becomes an empty object.
				ObjectNode filteredTestCase = objectMapper.createObjectNode();

				if (testCase.has("scenario")) {
					filteredTestCase.set("scenario", testCase.get("scenario"));
				}
				if (testCase.has("result")) {
					filteredTestCase.set("result", testCase.get("result"));
				}
				if (testCase.has("id")) {
					filteredTestCase.set("id", testCase.get("id"));
				}
				if (testCase.has("fuzzer")) {
					filteredTestCase.set("fuzzer", testCase.get("fuzzer"));
				}
				if (testCase.has("path")) {
					filteredTestCase.set("path", testCase.get("path"));
				}
				if (testCase.has("resultDetails")) {
					filteredTestCase.set("resultDetails", testCase.get("resultDetails"));
				}
				if (testCase.has("expectedResult")) {
					filteredTestCase.set("expectedResult", testCase.get("expectedResult"));
				}
				if (testCase.has("httpMethod")) {
					filteredTestCase.set("httpMethod", testCase.get("httpMethod"));
				}

				filteredTestCases.add(filteredTestCase);
			}

			((ObjectNode) summary).set("testCases", filteredTestCases);
		}

		logger.info("Loaded Test summary from: {}", catsSummaryPath);
		return summary;
	}

	/**
	 * Builds an LLM messages including OpenAPI spec and Test summary data.
	 */
	private List<UserMessage> buildPromptMessages(String openApiSpec, JsonNode catsSummary) {
		// String.format fills the spec and then the summary into the two %s slots; the JsonNode is
		// written through its toString, which gives JSON text. Any literal percent sign added to
		// this template must be written as %% or formatting will throw. The output structure asked
		// for here must stay in line with the fields parseLLMResponse checks.
		final String API_AI_ANALYSIS_PROMPT = String.format("""
You are an API quality analyst. Analyze the OpenAPI spec and CATS test results.
CRITICAL INSTRUCTION: Respond ONLY with valid JSON. No explanations, no markdown, no text before or after.
Your response must start with { and end with }. Any other text will cause system failure.

OpenAPI Specification:
%s

CATS Fuzz Testing Summary:
%s

REQUIRED OUTPUT STRUCTURE (respond with this exact format):
{
"complianceReport": [
	{
	"category": "schemaValidation",
	"score": <integer 0-100>,
	"summary": "<1-2 sentence overview>",
	"recommendations": ["<specific action 1>", "<specific action 2>", "..."]
	},
	{
	"category": "securityDefinitions",
	"score": <integer 0-100>,
	"summary": "<1-2 sentence overview>",
	"recommendations": ["<specific action 1>", "<specific action 2>", "..."]
	},
	{
	"category": "responseCodes",
	"score": <integer 0-100>,
	"summary": "<1-2 sentence overview>",
	"recommendations": ["<specific action 1>", "<specific action 2>", "..."]
	},
	{
	"category": "authentication",
	"score": <integer 0-100>,
	"summary": "<1-2 sentence overview>",
	"recommendations": ["<specific action 1>", "<specific action 2>", "..."]
	}
],
"aiDetectedIssues": [
	{
	"severity": "CRITICAL|HIGH|MEDIUM",
	"title": "<concise issue title>",
	"description": "<detailed description of the issue and impact>"
	}
],
"strategicRecommendations": [
	{
	"priority": "HIGH PRIORITY|MEDIUM PRIORITY|LOW PRIORITY",
	"title": "<concise recommendation title>",
	"description": "<detailed recommendation with expected benefits>"
	}
]
}

ANALYSIS REQUIREMENTS:
Compliance Report (4 categories required):
	1. schemaValidation: Analyze schema definitions, data types, validation rules, format constraints
	2. securityDefinitions: Analyze security schemes, authentication methods, authorization flows
	3. responseCodes: Analyze HTTP status codes coverage, error responses, success responses
	4. authentication: Analyze endpoint security, protected routes, token management

Scoring (0-100 integers):
	• 90-100: Excellent
	• 75-89: Good
	• 60-74: Fair
	• Below 60: Poor

Recommendations: Provide 2-5 specific, actionable suggestions per category.

AI-Detected Issues (Top 5):
	• Focus on security vulnerabilities, compliance gaps, performance risks
	• Derive issues from OpenAPI + CATS patterns
	• Prioritize based on business impact and exploitability

Severity:
	• CRITICAL, HIGH, MEDIUM

Strategic Recommendations (Top 5):
	• Address root causes with high-impact improvements
	• Consider long-term maintainability, cost, reliability
	• Include expected benefits

Priority levels:
	• HIGH PRIORITY
	• MEDIUM PRIORITY
	• LOW PRIORITY

RESPONSE FORMAT RULES:
	1. Return ONLY the JSON object
	2. No markdown
	3. No text outside JSON
	4. No comments
	5. Use double quotes
	6. Ensure valid JSON
	7. Response must start with "{" and end with "}"
	8. aiDetectedIssues and strategicRecommendations: 0-5 items each
	9. complianceReport: exactly 4 categories
""", openApiSpec, catsSummary);

		// The whole prompt travels as a single user message; there is no system message.
		return List.of(UserMessage.of(API_AI_ANALYSIS_PROMPT, UserChatMessageName.USER_INPUT.getContent()));
	}

	/**
	 * Calls getChatCompletions to generate AI report.
	 */
	private String callStudioAssistService(List<UserMessage> messages) throws Exception {
		if (studioAssistService == null) {
			throw new IllegalStateException(
					"Katalon AI Assistant is not available. Please ensure AI Studio Assist is configured properly.");
		}

		try {
			long startTime = System.currentTimeMillis();

			StudioAssistConfig config = studioAssistService.getConfig();
			List<LlmMessage> llmMessages = new ArrayList<>();
			// Each UserMessage is added to a list typed as LlmMessage, which is the type
			// getChatCompletions takes.
			messages.forEach(msg -> llmMessages.add(msg));

			// Create LLM service using the factory
			ILlmService llmService = llmServiceFactory.createLlmService(config);

			// Default completion options
			CompletionOptions completionOptions = CompletionOptions.builder().build();

			// Call the LLM service
			AssistantMessage assistantMessage = llmService.getChatCompletions(llmMessages, completionOptions);
			String response = assistantMessage.getContent();

			// The logged time covers reading the config, building the LLM service and the
			// completion call, not only the network request.
			long endTime = System.currentTimeMillis();
			logger.info("LLM call completed in {} ms", endTime - startTime);

			if (response == null || response.trim().isEmpty()) {
				// This IOException is not a StudioAssistBaseException, so the catch below lets it
				// pass unchanged.
				throw new IOException("StudioAssistService returned empty response");
			}

			return response;

		} catch (StudioAssistBaseException e) {
			// For example, a StudioAssistException with message "Unauthorized" and status 401
			// becomes "Failed to call AI Studio Assist: Unauthorized (status code 401)". A status
			// of zero or below, or a base exception of another type, gets no suffix.
			logger.error("StudioAssistService call failed", e);
			// Only StudioAssistBaseException is wrapped with this message, with the HTTP status the
			// job's error classifier reads; other failures propagate unchanged.
			throw new Exception("Failed to call AI Studio Assist: " + e.getMessage() + (e instanceof StudioAssistException
					&& ((StudioAssistException) e).getStatusCode() > 0 ? " (status code "
							+ ((StudioAssistException) e).getStatusCode() + ")" : ""), e);
		}
	}

	/**
	 * Parses the LLM response into AIReportsResponse object.
	 */
	private AIReportsResponse parseLLMResponse(String llmResponse) throws IOException {
		// Repeats the empty check from callStudioAssistService so that this method also holds up
		// on its own.
		if (llmResponse == null || llmResponse.trim().isEmpty()) {
			throw new IOException("LLM response is empty");
		}

		// Extract JSON from response
		String jsonContent = extractJsonFromResponse(llmResponse);

		// Handle case where LLM returns an array instead of an object
		if (jsonContent.trim().startsWith("[")) {
			// A bare array reply is taken to be the complianceReport list. For example,
			// [{"category":"authentication",...}] becomes { "complianceReport":
			// [{"category":"authentication",...}] }, with the issue and recommendation lists left
			// absent.
			jsonContent = "{ \"complianceReport\": " + jsonContent + " }";
		}

		try {
			// Parse to POJO (will throw if schema mismatch)
			AIReportsResponse response = objectMapper.readValue(jsonContent, AIReportsResponse.class);

			// Validate the parsed object
			if (response.getComplianceReport() == null) {
				// An object reply without complianceReport deserializes with that field null. It
				// is rejected here so the saved analysis always has the list.
				throw new JsonMappingException(null, "Missing required field: complianceReport");
			}

			// Only category, summary and recommendations are checked, and an empty category counts
			// as missing. Score values and the number of categories are taken as the LLM gave
			// them.
			for (ComplianceReport report : response.getComplianceReport()) {
				if (report.getCategory() == null || report.getCategory().isEmpty()) {
					throw new JsonMappingException(null, "ComplianceReport missing required field: category");
				}
				if (report.getSummary() == null) {
					throw new JsonMappingException(null, "ComplianceReport missing required field: summary");
				}
				if (report.getRecommendations() == null) {
					throw new JsonMappingException(null, "ComplianceReport missing required field: recommendations");
				}
			}

			return response;

		} catch (JsonParseException e) {
			logger.error("Failed to parse LLM response: malformed JSON", e);
			throw e;
		} catch (JsonMappingException e) {
			logger.error("Failed to parse LLM response: invalid schema", e);
			throw e;
		}
	}

	/**
	 * Extracts JSON from LLM response, handling cases where it might be wrapped in markdown code blocks.
	 */
	private String extractJsonFromResponse(String response) {
		// Check if response contains markdown code blocks
		if (response.contains("```json")) {
			// Seven is the length of the opening ```json marker, so the slice starts just after
			// it. In "text ```json {..} ``` more", the result is the trimmed {..}.
			int startIndex = response.indexOf("```json") + 7;
			int endIndex = response.indexOf("```", startIndex);
			// If there is no closing fence, indexOf returns -1 and this test fails. Control then
			// falls through to return the whole trimmed reply, fences included, which usually
			// makes parsing fail.
			if (endIndex > startIndex) {
				return response.substring(startIndex, endIndex).trim();
			}
		} else if (response.contains("```")) {
			int startIndex = response.indexOf("```") + 3;
			int endIndex = response.indexOf("```", startIndex);
			if (endIndex > startIndex) {
				return response.substring(startIndex, endIndex).trim();
			}
		}

		// Return the response as-is if no code blocks found
		return response.trim();
	}

	/**
	 * Sets the StudioAssistService.
	 * 
	 * @param studioAssistService
	 *            The service to use
	 */
	public void setStudioAssistService(IStudioAssistService studioAssistService) {
		// Must be called before run when injection has not supplied the service; passing null
		// makes the LLM step throw IllegalStateException.
		this.studioAssistService = studioAssistService;
	}

}

package com.evvania.katalon.composer.webservice.service;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.dialogs.ApiAiTestGenerationConfig;
import com.evvania.katalon.composer.webservice.dialogs.ApiAiTestGenerationDialog;
import com.evvania.katalon.composer.webservice.preferences.AiTestingPreferencesManager;
import com.evvania.katalon.composer.webservice.report.ApiAiTestReportGenerator;
import com.evvania.katalon.composer.webservice.report.TestResultStatisticsCalculator;
import com.evvania.katalon.composer.webservice.viewmodel.AiTestingPreferences;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.tracking.service.Trackings;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.progress.IProgressConstants;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiAiTestGenerationJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(ApiAiTestGenerationJob.class);

    /**
     * Exit codes from the test run that fail phase 1; see isErrorExitCode.
     */
    private static final int EXIT_CODE_INVALID_INPUT_ERROR = 191;
    private static final int EXIT_CODE_UNEXPECTED_EXECUTION_ERROR = 192;
    private static final int EXIT_CODE_GENERAL_ERROR = 1;

    // Error types enumeration for fallback logic
    private enum ErrorType {
        TOKEN_LIMIT("Token limit exceeded"),
        RATE_LIMIT("Rate limit exceeded"),
        AUTH_ERROR("Authentication failed"),
        ORG_ERROR("Invalid organization"),
        ACCESS_ERROR("Access denied"),
        BAD_REQUEST("Bad request"),
        NOT_FOUND("Resource not found"),
        CLIENT_ERROR("Client error"),
        PARSING_ERROR("Response parsing failed"),
        EMPTY_RESPONSE("Empty LLM response"),
        TIMEOUT_ERROR("Request timeout"),
        SERVER_ERROR("Server error"),
        EMPTY_MESSAGE("Empty error message");

        private final String description;

        ErrorType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final ApiAiTestGenerationDialog dialog;
    private final ApiAiTestReportGenerator reportGenerator;
    private final ApiAiTestGenerationConfig config;

    /**
     * Set for every recoverable failure that outlasts the retries, not only token limits.
     */
    private boolean aiAnalysisSkippedDueToTokens = false;
    /**
     * Stays null unless AI analysis gave up after retries.
     */
    private String customCompletionMessage = null;

    public ApiAiTestGenerationJob(String name, ApiAiTestGenerationDialog dialog, ApiAiTestReportGenerator reportGenerator,
                                  ApiAiTestGenerationConfig config) {
        super(name);
        this.dialog = dialog;
        this.reportGenerator = reportGenerator;
        this.config = config;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Lets the progress view reopen the dialog for this job after it has been sent to the
        // background.
        setProperty(IProgressConstants.ACTION_PROPERTY, new Action("View AI API Test Generation") {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.show();
                }
            }
        });

        setProperty(IProgressConstants.PROPERTY_IN_DIALOG, Boolean.TRUE);
        // Stops the progress framework from popping up its own error dialog when this job returns
        // an ERROR status.
        setProperty(IProgressConstants.NO_IMMEDIATE_ERROR_PROMPT_PROPERTY, Boolean.TRUE);
        
        try {
            monitor.beginTask("AI API Test Generation & Analysis...", IProgressMonitor.UNKNOWN);
            
            // Phase 1: Execute AI Test Generation (CATS)
            IStatus catsResult = executeCatsTestGeneration(monitor);
            
            // Phase 2 depends on the report folder written by phase 1, so any non-OK status,
            // including CANCEL, ends the job here.
            if (!catsResult.isOK()) {
                // CATS generation failed, don't proceed with AI analysis
                return catsResult;
            }
            
            // Phase 2: Execute AI Analysis
            IStatus aiResult = executeAiAnalysis(monitor);
            
            if (!aiResult.isOK()) {
                // AI analysis failed, return AI analysis status
                return aiResult;
            }
            
            logger.info("AI API Test generation & analysis completed successfully");
            return Status.OK_STATUS;
            
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the job framework still sees the interruption.
            Thread.currentThread().interrupt();
            logger.info("AI API Test generation & analysis was interrupted");
            return Status.CANCEL_STATUS;
        } catch (Exception e) {
            logger.error("Error during AI API test generation & analysis", e);
            return new Status(IStatus.ERROR, "com.evvania.katalon.composer.webservice",
                    "Process failed: " + e.getMessage(), e);
        } finally {
            // Always closes the monitor, including on early returns and errors.
            monitor.done();
        }
    }

    private IStatus executeCatsTestGeneration(IProgressMonitor monitor) throws Exception {
        dialog.updateMultiPhaseProgress(1, "Starting...", 0);
        
        if (monitor.isCanceled()) {
            logger.info("AI API test generation cancelled before execution");
            return Status.CANCEL_STATUS;
        }

        logger.info("Executing AI API tests...");
        dialog.updateMultiPhaseProgress(1, "Assessing test results...", 50);

        List<TestType> selectedTestTypes = config.getSelectedTestTypes();
        List<String> selectedHttpMethods = config.getSelectedHttpMethods();

        int exitCode = reportGenerator.executeAiTests(monitor, config.getServerUrl(),
                selectedTestTypes, config.getSelectedApiPaths(),
                selectedHttpMethods, config.getAuth(),
                config.getAllHttpMethodsMap());

        // Checked again after the tests run, so a cancel during execution wins over the exit code
        // and skips tracking.
        if (monitor.isCanceled()) {
            logger.info("AI API test generation cancelled during execution");
            return Status.CANCEL_STATUS;
        }

        // Only codes 1, 191 and 192 fail the phase; any other value, including other nonzero
        // codes, is treated as success.
        if (isErrorExitCode(exitCode)) {
            logger.error("AI API Test generation failed with exit code: {}", exitCode);
            return new Status(IStatus.ERROR, "com.evvania.katalon.composer.webservice",
                    "API Test generation failed with exit code: " + exitCode);
        }

        String openApiSpecFilePath = reportGenerator.getCatsReportFolderPath();
        // An empty selection is reported as "ALL".
        String testTypesForTracking = selectedTestTypes.isEmpty() ? "ALL" :
                selectedTestTypes.stream().map(Enum::name).collect(Collectors.joining(","));
        String httpMethodsForTracking = selectedHttpMethods.isEmpty() ? "ALL" :
                String.join(",", selectedHttpMethods);
        // Only the folder's last name segment is tracked, or "unknown" when the path is null.
        Trackings.trackGenerateAiApiTests(openApiSpecFilePath != null ? (new File((openApiSpecFilePath))).getName() : "unknown", testTypesForTracking, httpMethodsForTracking);
        logger.info("AI API Test generation completed successfully");
        dialog.updateMultiPhaseProgress(1, "Complete!", 100);
        return Status.OK_STATUS;
    }

    private IStatus executeAiAnalysis(IProgressMonitor monitor) throws Exception {
        try {
            dialog.updateMultiPhaseProgress(2, "Starting analysis...", 0); // Reset dialog progress for AI analysis
            
            if (monitor.isCanceled()) {
                logger.info("AI API analysis cancelled before execution");
                return Status.CANCEL_STATUS;
            }

            // Generate runId for this test session
            String runId = UUID.randomUUID().toString();

            // Copy the Test summary report for AI analysis
            dialog.updateMultiPhaseProgress(2, "Preparing data...", 20);
            // A null path means the copy threw; the phase then stops with ERROR before anything is
            // saved.
            String catsSummaryPath = copyCatsSummaryForAiAnalysis(runId);
            
            if (catsSummaryPath == null) {
                logger.error("Failed to prepare Test summary for AI analysis");
                return new Status(IStatus.ERROR, "com.evvania.katalon.composer.webservice",
                        "Failed to prepare test results for AI analysis");
            }

            // Save test results to preferences for viewing later
            dialog.updateMultiPhaseProgress(2, "Saving test results...", 30);
            // Saving results is best effort: any failure here is logged and the AI analysis still
            // runs with the same summary path.
            try {
                AiTestingPreferencesManager prefsManager = new AiTestingPreferencesManager();
                TestResultStatisticsCalculator calculator = new TestResultStatisticsCalculator();

                ApiCollectionExecutionSummary executionSummary = reportGenerator.parseExecutionSummary(catsSummaryPath);
                if (executionSummary != null) {
                    TestResultStatistics statistics = calculator.calculateStatistics(executionSummary);

                    if (statistics != null) {
                        // Track AI API test count statistics
                        Trackings.trackGenerateAiApiTestsCount(statistics.totalTests(),
                                statistics.overall().passed(), statistics.overall().failed(),
                                statistics.overall().warnings());

                        // Load and save all preferences
                        AiTestingPreferences savePrefs = prefsManager.loadPreferences(config.getApiCollection());
                        prefsManager.saveTestResults(
                                config.getApiCollection(),
                                executionSummary,
                                statistics,
                                catsSummaryPath,
                                runId,
                                savePrefs
                        );
                    } else {
                        logger.warn("Failed to calculate statistics");
                    }
                } else {
                    logger.warn("Failed to parse execution summary");
                }
            } catch (Exception e) {
                logger.error("Failed to save test results (will continue with AI analysis)", e);
            }

            // Run AI analysis
            dialog.updateMultiPhaseProgress(2, "Execution in progress...", 50);
            AiReportGenerationService aiService = new AiReportGenerationService(
                config.getApiCollection(),
                config.getOpenApiSpecPath(),
                catsSummaryPath,
                runId
            );
            
            // Inject Eclipse dependencies for the AI service
            injectDependencies(aiService);

            // Implement retry logic for AI analysis - recoverable errors
            boolean aiAnalysisSuccessful = false;
            ErrorType finalErrorType = null;
            final int maxAttempts = 3;
            
            // Up to 3 calls with a 1 second pause before the 2nd and 3rd, so a fully failing run
            // waits at least 2 seconds. Errors the classifier returns null for are rethrown at
            // once and become an ERROR status in the outer catch.
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                try {
                    if (attempt > 1) {
                        // Reset progress for retry attempt to show fresh progress bar
                        dialog.updateMultiPhaseProgress(2, "Execution in progress...", 60);
                        logger.info("Retrying AI analysis (attempt {}/{})", attempt, maxAttempts);
                        
                        // Add small delay between retries
                        try {
                            Thread.sleep(1000); // 1 second delay between retries
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            logger.warn("Retry delay interrupted");
                            // Ends the phase as cancelled without recording the run id.
                            return Status.CANCEL_STATUS;
                        }
                    }
                    
                    aiService.run(monitor);
                    aiAnalysisSuccessful = true;
                    logger.info("AI analysis completed successfully on attempt {}", attempt);
                    break;
                    
                } catch (Exception e) {
                    ErrorType errorType = analyzeErrorForFallback(e);
                    
                    if (errorType == null) {
                        // Non-recoverable error - don't retry, just throw
                        logger.error("AI analysis failed on attempt {}/{} with non-recoverable error: {}", 
                                    attempt, maxAttempts, e.getMessage());
                        throw e;
                    }
                    
                    // Recoverable error - log and continue retry logic
                    logger.warn("AI analysis failed on attempt {}/{} due to {}: {}", 
                               attempt, maxAttempts, errorType.getDescription(), e.getMessage());
                    
                    if (attempt < maxAttempts) {
                        continue; // Will retry
                    } else {
                        // All retry attempts exhausted for recoverable error
                        finalErrorType = errorType;
                        // After the last recoverable failure the phase still returns OK; the
                        // result is only reported through the flag and the completion message.
                        aiAnalysisSkippedDueToTokens = true;
                        logger.warn("AI analysis failed after {} attempts due to {}. " +
                                   "Falling back to normal report generation.",
                                   maxAttempts, errorType.getDescription());
                    }
                }
            }
            
            // Set the completion message if AI analysis was skipped
            if (!aiAnalysisSuccessful && finalErrorType != null) {
                // Records the message and flag only; nothing is displayed here.
                showAiAnalysisFailedDialog(finalErrorType);
            }

            if (monitor.isCanceled()) {
                logger.info("AI analysis cancelled during execution");
                return Status.CANCEL_STATUS;
            }

            dialog.updateMultiPhaseProgress(2, "Analysis complete!", 100);
            
            // Set the runId in config for future reference
            config.setRunId(runId);
            
            logger.info("AI analysis completed successfully for runId: {}", runId);
            return Status.OK_STATUS;

        } catch (Exception e) {
            logger.error("Error during AI analysis", e);
            return new Status(IStatus.ERROR, "com.evvania.katalon.composer.webservice",
                "AI analysis failed: " + e.getMessage(), e);
        }
    }

    private String copyCatsSummaryForAiAnalysis(String runId) {
        try {
            CatsExecutionService catsExecutionService = new CatsExecutionService(
                config.getApiCollection(),
                config.getOpenApiSpecPath()
            );
            
            return catsExecutionService.copyCatsSummaryToOpenApiFolder(runId);
        } catch (Exception e) {
            logger.error("Failed to copy Test summary for AI analysis", e);
            return null;
        }
    }
    
    private void injectDependencies(AiReportGenerationService aiService) {
        try {
            IEclipseContext context = EclipseContextFactory.getServiceContext(
                FrameworkUtil.getBundle(this.getClass()).getBundleContext());
            
            if (context != null) {
                ContextInjectionFactory.inject(aiService, context);
            } else {
                logger.warn("Eclipse context not available, dependency injection may fail");
            }
        } catch (Exception e) {
            logger.error("Failed to inject dependencies into AI service", e);
        }
    }

    private boolean isErrorExitCode(int exitCode) {
        return (exitCode == EXIT_CODE_INVALID_INPUT_ERROR ||
                exitCode == EXIT_CODE_UNEXPECTED_EXECUTION_ERROR ||
                exitCode == EXIT_CODE_GENERAL_ERROR);
    }

    /**
     * Determines if an error is recoverable by retry and falls back to normal report generation.
     * Classifies the error by its message and any HTTP status code found in it.
     *
     * @param e the exception to analyze
     * @return ErrorType if recoverable, null if non-recoverable
     */
    private ApiAiTestGenerationJob.ErrorType analyzeErrorForFallback(Exception e) {
        if (e == null) {
            return null;
        }

        String message = e.getMessage();
        // A null or blank message is classed as recoverable and retried.
        if (message == null || message.trim().isEmpty()) {
            logger.warn("Empty or null error message detected");
            return ApiAiTestGenerationJob.ErrorType.EMPTY_MESSAGE;
        }

        String lowerMessage = message.toLowerCase();

        // Extract status code if present for more specific analysis
        int statusCode = extractStatusCode(message);
        
        // 4xx errors - recoverable for fallback
        if (statusCode >= 400 && statusCode < 500) {
            return getErrorTypeFor4xxStatus(statusCode, lowerMessage);
        }

        // 2xx response codes that should be handled (parsing/empty response issues)  
        if (statusCode >= 200 && statusCode < 300) {
            if (lowerMessage.contains("json") && (lowerMessage.contains("parse") || lowerMessage.contains("invalid") || lowerMessage.contains("malformed"))) {
                return ApiAiTestGenerationJob.ErrorType.PARSING_ERROR;
            }
            if (lowerMessage.contains("empty response") || lowerMessage.contains("null response") || lowerMessage.contains("no response")) {
                return ApiAiTestGenerationJob.ErrorType.EMPTY_RESPONSE;
            }
        }

        // Network and server errors - also recoverable
        if (lowerMessage.contains("timeout") || lowerMessage.contains("time out") ||
            (lowerMessage.contains("connection") && lowerMessage.contains("time"))) {
            return ApiAiTestGenerationJob.ErrorType.TIMEOUT_ERROR;
        }
        if (statusCode >= 500 || statusCode == -1) {
            return ApiAiTestGenerationJob.ErrorType.SERVER_ERROR;
        }

        // Non-recoverable error
        return null;
    }

    /**
     * Extracts HTTP status code from error message using regex patterns.
     *
     * @param message the error message
     * @return status code if found, -1 otherwise
     */
    private int extractStatusCode(String message) {
        if (message == null) {
            return -1;
        }

        // "status code NNN" takes precedence
        Pattern statusCodePattern = Pattern.compile("status code (\\d{3})");
        Matcher matcher = statusCodePattern.matcher(message.toLowerCase());
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // Fall through to the generic pattern
            }
        }

        // Otherwise take the first standalone 3-digit number in the HTTP status range
        Pattern codePattern = Pattern.compile("\\b(\\d{3})\\b");
        matcher = codePattern.matcher(message);
        while (matcher.find()) {
            try {
                int code = Integer.parseInt(matcher.group(1));
                if (code >= 200 && code < 600) {
                    return code;
                }
            } catch (NumberFormatException e) {
                // Try the next match
            }
        }

        // -1 is read by the classifier as a server error, not as "unknown".
        return -1;
    }
    
    /**
     * Maps 4xx status codes to appropriate error types for fallback logic.
     *
     * @param statusCode the HTTP status code
     * @param lowerMessage the lowercase error message for additional context
     * @return appropriate error type for the status code
     */
    private ApiAiTestGenerationJob.ErrorType getErrorTypeFor4xxStatus(int statusCode, String lowerMessage) {
        switch (statusCode) {
            case 400: // Bad Request
                // A 400 is a token limit only when the text says so; otherwise it is a plain bad
                // request.
                if (lowerMessage.contains("too many tokens") || lowerMessage.contains("token limit")) {
                    return ApiAiTestGenerationJob.ErrorType.TOKEN_LIMIT;
                }
                return ApiAiTestGenerationJob.ErrorType.BAD_REQUEST; // Generic 400
                
            case 401: // Unauthorized
            case 403: // Forbidden  
                return ApiAiTestGenerationJob.ErrorType.AUTH_ERROR;
                
            case 404: // Not Found
                // A 404 that mentions an organization is reported separately from a generic
                // missing resource.
                if (lowerMessage.contains("organization")) {
                    return ApiAiTestGenerationJob.ErrorType.ORG_ERROR;
                }
                return ApiAiTestGenerationJob.ErrorType.NOT_FOUND; // Generic 404
                
            case 429: // Too Many Requests
                return ApiAiTestGenerationJob.ErrorType.RATE_LIMIT;
                
            default: // Catch all other 4xx errors including generic ones
                // Check for specific patterns in message for better classification
                if (lowerMessage.contains("forbidden") || lowerMessage.contains("access denied")) {
                    return ApiAiTestGenerationJob.ErrorType.ACCESS_ERROR;
                }
                // Return a generic 4xx error type for unhandled status codes
                return ApiAiTestGenerationJob.ErrorType.CLIENT_ERROR;
        }
    }
    
    /**
     * Maps to the error analysis system.
     *
     * @param e the exception to check
     * @return true if it's a recoverable error requiring fallback
     */
    private boolean isTooManyTokensError(Exception e) {
        // True for every type the classifier retries, not only TOKEN_LIMIT.
        ApiAiTestGenerationJob.ErrorType errorType = analyzeErrorForFallback(e);
        return errorType != null; // Any recoverable error qualifies
    }
    
    /**
     * Sets the custom completion message for any AI analysis error with specific error reason
     * @param errorType the type of error that occurred
     */
    private void showAiAnalysisFailedDialog(ErrorType errorType) {
        // The message always opens with the success line, since this is only reached after phase 1
        // returned OK.
        customCompletionMessage = "\u2705 AI test execution completed successfully.\n\n" +
                                 getSpecificErrorMessage(errorType);
        aiAnalysisSkippedDueToTokens = true; // Reuse this flag for any AI analysis failure
    }
    
    /**
     * Gets appropriate error message based on fallback error type.
     *
     * @param errorType the type of error that occurred
     * @return user-friendly error message
     */
    private String getSpecificErrorMessage(ErrorType errorType) {
        // errorType must not be null; the only caller passes the last recoverable type.
        return switch (errorType) {
            case TOKEN_LIMIT ->
                "\u2139\ufe0f Due to the large API specification, AI insights could not be generated.";

            case RATE_LIMIT ->
                "AI enhanced report has not been generated due to rate limiting.";

            case AUTH_ERROR ->
                "AI enhanced report has not been generated due to authentication issues.";

            case ORG_ERROR ->
                "AI enhanced report has not been generated due to organization access issues.";

            case ACCESS_ERROR ->
                "AI enhanced report has not been generated due to access restrictions.";
                
            case BAD_REQUEST ->
                "AI enhanced report has not been generated due to a request error.";
                
            case NOT_FOUND ->
                "AI enhanced report has not been generated because a required resource was not found.";
                
            case CLIENT_ERROR ->
                "AI enhanced report has not been generated due to a client error.";

            case PARSING_ERROR ->
                "AI enhanced report has not been generated due to response parsing issues.";

            case EMPTY_RESPONSE ->
                "AI enhanced report has not been generated due to empty response from the AI service.";

            case TIMEOUT_ERROR ->
                "AI enhanced report has not been generated due to request timeout.";

            case SERVER_ERROR ->
                "AI enhanced report has not been generated due to server issues.";
                
            case EMPTY_MESSAGE ->
                "AI enhanced report has not been generated due to temporary network or service issues.";
        };
    }
    
    /**
     * Checks if AI analysis was skipped after a recoverable AI analysis error
     * @return true if AI analysis was skipped
     */
    public boolean wasAiAnalysisSkippedDueToTokens() {
        // True after any recoverable failure that outlasted the retries, whatever its type.
        return aiAnalysisSkippedDueToTokens;
    }
    
    /**
     * Gets the custom completion message for skipped AI analysis
     * @return custom completion message or null if not applicable
     */
    public String getCustomCompletionMessage() {
        return customCompletionMessage;
    }
}

/*
 * Drives one collection's AI testing from fuzzer run to HTML report. executeAiTests builds a
 * command line from the chosen server, paths, methods and test types and runs the fuzzer as a
 * separate process, which writes into a temporary folder named after the specification.
 * CatsExecutionService then copies the fuzzer's summary, under a run id, into the collection's AI
 * testing folder. downloadHtmlReportToUserFolder later reads that copy and, if present, the AI
 * analysis file with the same run id, renders one HTML page, saves it beside them and in
 * Downloads, and opens it. The collection and specification path passed to the constructor are the
 * only state; both folders are derived from them.
 */
package com.evvania.katalon.composer.webservice.report;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.parser.OpenApiSpecParser;
import com.evvania.katalon.composer.webservice.preferences.AiTestingPreferencesManager;
import com.evvania.katalon.composer.webservice.viewmodel.AIReportedIssue;
import com.evvania.katalon.composer.webservice.viewmodel.AIReportsResponse;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary.TestCaseSummary;
import com.evvania.katalon.composer.webservice.viewmodel.ComplianceReport;
import com.evvania.katalon.composer.webservice.viewmodel.StrategicRecommendation;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics.TestTypeStatistics;
import com.evvania.katalon.core.testobject.authorization.BasicRequestAuthorization;
import com.evvania.katalon.core.util.internal.NamingUtil;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the API fuzzer on a collection's OpenAPI specification, reads its summary, and writes and opens the HTML
 * report of a run. The fuzzer writes into a report folder of its own ({@link #getCatsReportFolderPath()}); the
 * runs' files are kept in the collection's AI testing folder ({@link #getHtmlReportFolder()}).
 */
public class ApiAiTestReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ApiAiTestReportGenerator.class);

    /**
     * The system property that holds the command starting the API fuzzer, its words separated by spaces; by
     * default the fuzzer's main class on this program's class path.
     */
    public static final String CATS_COMMAND_PROPERTY = "catsCommand";

    /**
     * Used only when the command property is blank; it is started with this program's own java
     * executable and class path.
     */
    public static final String DEFAULT_CATS_MAIN_CLASS = "stubs.fuzzer.Fuzzer";

    /**
     * Name of the summary the fuzzer writes into its report folder; CatsExecutionService copies it
     * from there under a run id.
     */
    public static final String CATS_SUMMARY_FILE_NAME = "cats-summary-report.json";

    /**
     * Source of the collection name used as the report title fallback, and of the AI testing
     * folder.
     */
    private final ApiCollectionEntity apiCollection;

    /**
     * Passed to the fuzzer as the contract. Its base name also names the fuzzer's report folder,
     * and the report title is read from it.
     */
    private final String openApiSpecFilePath;

    /**
     * Unknown properties are ignored so that extra fields in the summary or AI analysis JSON do
     * not make reading fail.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ApiAiTestReportGenerator(ApiCollectionEntity apiCollection, String openApiSpecFilePath) {
        this.apiCollection = apiCollection;
        this.openApiSpecFilePath = openApiSpecFilePath;
    }

    /**
     * Runs the fuzzer on the server for the chosen test types, paths and methods (all of them when none is
     * chosen), and waits for it; a cancelled monitor stops it.
     *
     * @return the fuzzer's exit code
     */
    public int executeAiTests(IProgressMonitor monitor, String serverUrl, List<TestType> testTypes,
            List<String> apiPaths, List<String> httpMethods, BasicRequestAuthorization auth,
            Map<String, String> allHttpMethodsMap) throws IOException, InterruptedException {
        // The folder is emptied before each run, so a summary left by an earlier run of a
        // specification with the same base name cannot be read as this run's.
        File reportFolder = new File(getCatsReportFolderPath());
        FileUtils.deleteDirectory(reportFolder);
        Files.createDirectories(reportFolder.toPath());
        // A new mutable list is needed because getCatsCommand returns an unmodifiable one.
        List<String> command = new ArrayList<>(getCatsCommand());
        command.add("--contract=" + openApiSpecFilePath);
        command.add("--server=" + serverUrl);
        command.add("--output=" + reportFolder.getAbsolutePath());
        // With no paths chosen, no --paths argument is passed at all.
        if (!apiPaths.isEmpty()) {
            command.add("--paths=" + String.join(",", apiPaths));
        }
        // Each method goes through the map, and any method missing from it is passed on unchanged.
        // The LinkedHashSet drops duplicates that arise after mapping and keeps first-seen order;
        // for example, ["get", "GET"] that both map to "GET" gives --httpMethods=GET. If both the
        // selection and the map are empty, the argument has an empty value.
        Set<String> methods = new LinkedHashSet<>();
        for (String method : httpMethods.isEmpty() ? allHttpMethodsMap.keySet() : httpMethods) {
            methods.add(allHttpMethodsMap.getOrDefault(method, method));
        }
        command.add("--httpMethods=" + String.join(",", methods));
        List<String> fuzzers = new ArrayList<>();
        // With no type chosen, the fuzzers of every TestType are joined in enum order. This is a
        // list, not a set, so a fuzzer shared by two types appears twice.
        for (TestType type : testTypes.isEmpty() ? List.of(TestType.values()) : testTypes) {
            fuzzers.addAll(type.getFuzzers());
        }
        command.add("--fuzzers=" + String.join(",", fuzzers));
        // The command is logged before the credentials are appended, so the logged command holds
        // no user name or password.
        logger.info("Running the API fuzzer: {}", command);
        if (auth != null) {
            command.add("--basicauth=" + auth.getUsername() + ":" + auth.getPassword());
        }
        // Standard error is merged into standard output and both go to cats.log in the report
        // folder, so the fuzzer never blocks on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(reportFolder, "cats.log")).start();
        // The 200 ms wait is a polling interval that lets cancellation be noticed while the fuzzer
        // runs.
        while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
            if (monitor.isCanceled()) {
                // Descendants are collected and destroyed before the parent, because once the
                // parent exits its children can no longer be reached through it.
                process.descendants().forEach(ProcessHandle::destroy);
                process.destroy();
                // After a cancel, the method still waits for the process to exit and returns that
                // exit code.
                return process.waitFor();
            }
        }
        return process.exitValue();
    }

    private List<String> getCatsCommand() {
        String command = System.getProperty(CATS_COMMAND_PROPERTY);
        if (StringUtils.isNotBlank(command)) {
            // The property value is split on runs of whitespace with no quoting, so no single
            // argument can contain a space.
            return List.of(command.trim().split("\\s+"));
        }
        return List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), DEFAULT_CATS_MAIN_CLASS);
    }

    /**
     * The fuzzer's report folder: cats-report/&lt;specification name&gt; in the temporary folder.
     */
    public String getCatsReportFolderPath() {
        // For example, /specs/petstore.yaml gives <tmpdir>/cats-report/petstore, with the base
        // name passed through NamingUtil.sanitizeFileName. Two specifications with the same base
        // name share one folder.
        return Paths.get(System.getProperty("java.io.tmpdir"), "cats-report",
                NamingUtil.sanitizeFileName(FilenameUtils.getBaseName(openApiSpecFilePath))).toString();
    }

    /**
     * @return the summary of the file; null when it cannot be read
     */
    public ApiCollectionExecutionSummary parseExecutionSummary(String summaryJsonPath) {
        try {
            // Jackson's parse and mapping errors are IOExceptions, so malformed JSON also ends in
            // the null return below.
            return objectMapper.readValue(new File(summaryJsonPath), ApiCollectionExecutionSummary.class);
        } catch (IOException e) {
            logger.error("Cannot read the test summary {}", summaryJsonPath, e);
            return null;
        }
    }

    /**
     * A new preferences manager is created on each call. Callers treat a null result as meaning
     * there is no folder to use.
     */
    public String getHtmlReportFolder() {
        return new AiTestingPreferencesManager().getHtmlReportFolder(apiCollection);
    }

    /**
     * Writes the HTML report of the run (ai_test_report_&lt;runId&gt;.html in the AI testing folder), copies it
     * to the user's Downloads folder and opens it in the browser; says where it is when no browser opens it.
     */
    public void downloadHtmlReportToUserFolder(String runId) {
        String folder = getHtmlReportFolder();
        // String.valueOf turns a null folder into the text "null", so this line cannot throw; the
        // check below rejects that case before the file is used.
        File summaryFile = new File(String.valueOf(folder), "tests-summary-report_" + runId + ".json");
        if (runId == null || folder == null || !summaryFile.isFile()) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "No Report",
                    "There is no test result to report yet. Please run Generate Test first.");
            return;
        }
        try {
            File report = new File(folder, "ai_test_report_" + runId + ".html");
            // The report is rebuilt from the summary on each call and replaces any earlier page
            // for the same run id.
            Files.writeString(report.toPath(), buildHtmlReport(runId, summaryFile), StandardCharsets.UTF_8);
            // Any existing copy with the same name in Downloads is replaced. The Downloads folder
            // is created if it does not exist.
            File download = new File(System.getProperty("user.home"), "Downloads/" + report.getName());
            Files.createDirectories(download.getParentFile().toPath());
            Files.copy(report.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("HTML report written to {}", download);
            // Program.launch returns false when no program is registered for the file, so the user
            // is told the path instead.
            if (!Program.launch(download.getAbsolutePath())) {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Report Saved",
                        "The HTML report is saved to " + download.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.error("Cannot write the HTML report of run {}", runId, e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    "Cannot write the HTML report: " + e.getMessage());
        }
    }

    private String buildHtmlReport(String runId, File summaryFile) throws IOException {
        ApiCollectionExecutionSummary summary = objectMapper.readValue(summaryFile,
                ApiCollectionExecutionSummary.class);
        // The statistics are computed from the test cases rather than read from a stored
        // statistics file.
        TestResultStatistics statistics = new TestResultStatisticsCalculator().calculateStatistics(summary);
        File analysisFile = new File(summaryFile.getParentFile(), "ai_analysis_" + runId + ".json");
        // The AI analysis is optional; when no file exists for the run id, the report shows a
        // single paragraph in its place.
        AIReportsResponse analysis = analysisFile.isFile()
                ? objectMapper.readValue(analysisFile, AIReportsResponse.class) : null;
        // The specification's info.title is used when it is not blank. An unreadable specification
        // makes the parser return null, and the collection name is used instead.
        String title = StringUtils.defaultIfBlank(new OpenApiSpecParser().parseTitle(openApiSpecFilePath),
                apiCollection.getName());
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append(" - API Test Report</title><style>body{font-family:sans-serif;margin:24px}"
                        + "table{border-collapse:collapse;margin-bottom:16px}td,th{border:1px solid #ccc;padding:4px 8px;"
                        + "text-align:left}.success{color:#4CAF50}.warn{color:#FF9800}.error{color:#F44336}</style>"
                        + "</head><body>\n")
                .append("<h1>").append(esc(title)).append(" - API Test Report</h1>\n<p>Run ").append(esc(runId))
                .append(" at ").append(esc(summary.timestamp())).append(", ").append(summary.executionTime())
                .append(" ms</p>\n<h2>Results</h2>\n<table><tr><th></th><th>Total</th><th>Passed</th><th>Warnings</th>"
                        + "<th>Errors</th></tr>\n");
        row(html, "All tests", statistics.overall());
        // Every TestType gets a row, in enum order. The calculator puts an entry for each type, so
        // this lookup finds one even for types that did not run.
        for (TestType type : TestType.values()) {
            row(html, type.getDisplayName(), statistics.statisticsByType().get(type));
        }
        html.append("</table>\n<h2>AI Compliance Report</h2>\n");
        if (analysis == null) {
            html.append("<p>No AI analysis was made for this run.</p>\n");
        } else {
            for (ComplianceReport report : analysis.getComplianceReport()) {
                html.append("<h3>").append(esc(report.getCategory())).append(": ").append(report.getScore())
                        .append("/100</h3>\n<p>").append(esc(report.getSummary())).append("</p>\n<ul>");
                report.getRecommendations().forEach(r -> html.append("<li>").append(esc(r)).append("</li>"));
                html.append("</ul>\n");
            }
            html.append("<h2>AI-Detected Issues</h2>\n<ul>");
            // listOf turns a missing issue or recommendation list into an empty one, which leaves
            // an empty section.
            for (AIReportedIssue issue : listOf(analysis.getAiDectedissues())) {
                html.append("<li><b>").append(esc(issue.getSeverity())).append(" - ").append(esc(issue.getTitle()))
                        .append("</b>: ").append(esc(issue.getDescription())).append("</li>");
            }
            html.append("</ul>\n<h2>Strategic Recommendations</h2>\n<ul>");
            for (StrategicRecommendation recommendation : listOf(analysis.getStrategicReccomentation())) {
                html.append("<li><b>").append(esc(recommendation.getPriority())).append(" - ")
                        .append(esc(recommendation.getTitle())).append("</b>: ")
                        .append(esc(recommendation.getDescription())).append("</li>");
            }
            html.append("</ul>\n");
        }
        html.append("<h2>Tests</h2>\n<table><tr><th>Id</th><th>Type</th><th>Fuzzer</th><th>Request</th>"
                + "<th>Scenario</th><th>Expected</th><th>Result</th><th>Details</th></tr>\n");
        for (TestCaseSummary testCase : summary.testCases()) {
            // The Type column stays empty for a fuzzer that belongs to no TestType.
            TestType type = TestType.fromFuzzer(testCase.fuzzer());
            // The result is also the cell's CSS class, so success, warn and error get the colours
            // from the style block and any other value gets none.
            html.append("<tr><td>").append(esc(testCase.id())).append("</td><td>")
                    .append(type != null ? esc(type.getDisplayName()) : "").append("</td><td>")
                    .append(esc(testCase.fuzzer())).append("</td><td>").append(esc(testCase.httpMethod())).append(' ')
                    .append(esc(testCase.path())).append("</td><td>").append(esc(testCase.scenario()))
                    .append("</td><td>").append(esc(testCase.expectedResult())).append("</td><td class=\"")
                    .append(esc(testCase.result())).append("\">").append(esc(testCase.result())).append("</td><td>")
                    .append(esc(testCase.resultDetails())).append("</td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    private static void row(StringBuilder html, String name, TestTypeStatistics counts) {
        // Total is the sum of the three counts. Because the calculator puts each test in exactly
        // one bucket, this matches the number of tests, e.g. 7 passed + 2 warned + 1 failed gives
        // 10.
        html.append("<tr><td>").append(esc(name)).append("</td><td>")
                .append(counts.passed() + counts.warnings() + counts.failed()).append("</td><td class=\"success\">")
                .append(counts.passed()).append("</td><td class=\"warn\">").append(counts.warnings())
                .append("</td><td class=\"error\">").append(counts.failed()).append("</td></tr>\n");
    }

    private static <T> List<T> listOf(List<T> list) {
        return list != null ? list : List.of();
    }

    /**
     * Null becomes an empty cell. Every other value is HTML-escaped, so text from the fuzzer or
     * the AI cannot add markup to the page.
     */
    private static String esc(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }
}

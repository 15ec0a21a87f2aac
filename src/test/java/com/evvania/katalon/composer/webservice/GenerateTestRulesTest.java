/*
 * Checks the rules behind Generate Test runs without opening any UI.
 * TestResultStatisticsCalculator sorts fuzzer results by test type. AiTestingPreferencesManager
 * saves and reloads the run history of an API collection under its report folder. Two private
 * methods of ApiAiTestGenerationJob are reached by reflection. collection() builds a fresh
 * collection entity in the temporary project on each call, and the manager derives every file
 * location from it.
 */
package com.evvania.katalon.composer.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.preferences.AiTestingPreferencesManager;
import com.evvania.katalon.composer.webservice.report.TestResultStatisticsCalculator;
import com.evvania.katalon.composer.webservice.service.ApiAiTestGenerationJob;
import com.evvania.katalon.composer.webservice.viewmodel.AiTestingPreferences;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary.TestCaseSummary;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultRun;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics.TestTypeStatistics;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the Generate Test runs rest on: how tests are counted, how the history is kept, how the job reads the
 * fuzzer's exit code and the AI's errors.
 */
class GenerateTestRulesTest {

    /**
     * An instance field, so each test gets its own directory, and each history starts empty.
     */
    @TempDir
    Path project;

    /**
     * Every call gives the same folder location and specification name, so separate entities
     * resolve to the same report folder.
     */
    private ApiCollectionEntity collection() {
        ProjectEntity entity = new ProjectEntity();
        entity.setFolderLocation(project.toString());
        ApiCollectionEntity collection = new ApiCollectionEntity();
        collection.setProject(entity);
        collection.setLocation(project.resolve("Object Repository/Pet Store").toString());
        collection.setOpenApiSpecFileName("petstore.yaml");
        return collection;
    }

    /**
     * Only the fuzzer name and the result differ between the tests built here.
     */
    private static TestCaseSummary test(String fuzzer, String result) {
        return new TestCaseSummary("t", "s", result, "d", fuzzer, "/pets", "GET", "2XX");
    }

    private static ApiCollectionExecutionSummary summary(String timestamp, TestCaseSummary... tests) {
        return new ApiCollectionExecutionSummary(List.of(tests), 1234, timestamp);
    }

    @Test
    void testsCountForTheTypeOfTheirFuzzerAndAreKeptAsCounted() {
        // Tracing the counts across seven tests: three succeed (HappyPath, SqlInjection, Other),
        // two error (RemoveFields, BypassAuthentication) and two warn (HappyPath,
        // VeryLargeStrings), giving (3, 2, 2). By type, POSITIVE is HappyPath (1, 0, 1), NEGATIVE
        // is RemoveFields (0, 1, 0), SECURITY is SqlInjection plus Bypass (1, 1, 0), and EDGE_CASE
        // is VeryLargeStrings (0, 0, 1). OtherFuzzer counts in the totals but in no type.
        ApiCollectionExecutionSummary summary = summary("2025-01-02 10:00:00 +0700", test("HappyPathFuzzer", "success"),
                test("HappyPathFuzzer", "warn"), test("RemoveFieldsFuzzer", "error"),
                test("SqlInjectionInStringFieldsFuzzer", "success"), test("BypassAuthenticationFuzzer", "error"),
                test("VeryLargeStringsFuzzer", "warn"), test("OtherFuzzer", "success"));
        TestResultStatistics statistics = new TestResultStatisticsCalculator().calculateStatistics(summary);
        assertEquals(7, statistics.totalTests());
        assertEquals(new TestTypeStatistics(3, 2, 2), statistics.overall());
        assertEquals(Map.of(TestType.POSITIVE, new TestTypeStatistics(1, 0, 1), TestType.NEGATIVE,
                new TestTypeStatistics(0, 1, 0), TestType.SECURITY, new TestTypeStatistics(1, 1, 0),
                TestType.EDGE_CASE, new TestTypeStatistics(0, 0, 1)), statistics.statisticsByType());

        AiTestingPreferencesManager manager = new AiTestingPreferencesManager();
        // Saved as "run-1" with a configuration that has a single test type, so the reload below
        // can check that the configuration comes back too.
        manager.saveTestResults(collection(), summary, statistics, null, "run-1", new AiTestingPreferences("c", "Smoke",
                "http://127.0.0.1:1", List.of(TestType.POSITIVE), List.of("/pets"), List.of("GET"), null));
        TestResultRun run = manager.loadLatestTestResult(collection());
        assertEquals(statistics, run.statistics());
        // The UTC offset at the end of the summary timestamp is not kept in the stored run.
        assertEquals("2025-01-02 10:00:00", run.timestamp());
        assertEquals(List.of(TestType.POSITIVE), run.configuration().testTypes());
        assertEquals("c", run.configuration().id());
    }

    @Test
    void historyKeepsTheTenNewestRunsAndDropsTheReportsOfOthers() throws Exception {
        AiTestingPreferencesManager manager = new AiTestingPreferencesManager();
        // The folder is created first because the summary, analysis and stray report files are
        // written into it before any save.
        File base = new File(manager.getHtmlReportFolder(collection()));
        base.mkdirs();
        ApiCollectionExecutionSummary summary = summary("2025-01-02T10:00:00Z", test("HappyPathFuzzer", "success"));
        TestResultStatistics statistics = new TestResultStatisticsCalculator().calculateStatistics(summary);
        // A report file that belongs to no run, which the history save must remove.
        Files.writeString(base.toPath().resolve("ai_test_report_stray.html"), "");
        // Eleven runs, each with its summary and analysis files written before the run is saved.
        for (int i = 1; i <= 11; i++) {
            for (String file : List.of("tests-summary-report_run-" + i + ".json", "ai_analysis_run-" + i + ".json")) {
                Files.writeString(base.toPath().resolve(file), "{}");
            }
            manager.saveTestResults(collection(), summary, statistics, null, "run-" + i, null);
        }
        // Runs come back newest first and capped at ten: run-11 down to run-2. Both files of run-1
        // are deleted, as is the stray report, while run-2's files remain.
        List<String> runIds = manager.loadTestResults(collection()).runs().stream().map(TestResultRun::runId).toList();
        List<String> expected = new ArrayList<>();
        for (int i = 11; i >= 2; i--) {
            expected.add("run-" + i);
        }
        assertEquals(expected, runIds);
        assertEquals("run-11", manager.loadTestResults(collection()).latestRunId());
        assertFalse(new File(base, "tests-summary-report_run-1.json").exists());
        assertFalse(new File(base, "ai_analysis_run-1.json").exists());
        assertFalse(new File(base, "ai_test_report_stray.html").exists());
        assertTrue(new File(base, "ai_analysis_run-2.json").exists());
    }

    @Test
    void fuzzerExitCodesAndAiErrorsAreClassified() throws Exception {
        // Built with null arguments only so that its private methods can be called.
        ApiAiTestGenerationJob job = new ApiAiTestGenerationJob("job", null, null, null);
        Method exitCode = ApiAiTestGenerationJob.class.getDeclaredMethod("isErrorExitCode", int.class);
        exitCode.setAccessible(true);
        Map<Integer, Object> failed = new LinkedHashMap<>();
        // Exit codes 0 and 2 are not errors, while 1, 191 and 192 are.
        for (int code : new int[] { 0, 1, 2, 191, 192 }) {
            failed.put(code, exitCode.invoke(job, code));
        }
        assertEquals(Map.of(0, false, 1, true, 2, false, 191, true, 192, true), failed);

        Method classify = ApiAiTestGenerationJob.class.getDeclaredMethod("analyzeErrorForFallback", Exception.class);
        classify.setAccessible(true);
        Map<String, String> types = new LinkedHashMap<>();
        // A LinkedHashMap keeps the messages in order, so the values line up with the expected
        // list. The null message is keyed as "null". For example, "400" with "tokens" gives
        // TOKEN_LIMIT while a plain "400" gives BAD_REQUEST, "404" with "organization" gives
        // ORG_ERROR, "200 fine" gives null, and a message with no status code gives SERVER_ERROR.
        for (String message : new String[] { null, "Failed: Rate limited (status code 429)",
                "HTTP 400: too many tokens in the prompt", "HTTP 400: bad field", "Incorrect API key (status code 401)",
                "status code 403", "404: organization not found", "404: no such model", "418: access denied",
                "422 unprocessable", "200 but invalid JSON", "200 with an empty response", "200 fine",
                "Request timeout after 60s", "connection time exceeded", "status code 503", "something broke on line 7" }) {
            Object type = classify.invoke(job, new Exception(message));
            types.put(String.valueOf(message), String.valueOf(type));
        }
        assertEquals(List.of("EMPTY_MESSAGE", "RATE_LIMIT", "TOKEN_LIMIT", "BAD_REQUEST", "AUTH_ERROR", "AUTH_ERROR",
                "ORG_ERROR", "NOT_FOUND", "ACCESS_ERROR", "CLIENT_ERROR", "PARSING_ERROR", "EMPTY_RESPONSE", "null",
                "TIMEOUT_ERROR", "TIMEOUT_ERROR", "SERVER_ERROR", "SERVER_ERROR"), new ArrayList<>(types.values()));
    }
}

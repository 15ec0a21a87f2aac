/*
 * Checks the rules a run's results are mapped by. Test case statuses map to outcomes through user
 * mappings. The run configuration named in the report folder selects test configuration ids.
 * Report files are chosen by extension, and only strings that are positive integers count as ids.
 * Every rule is exercised through its helper directly, with no server involved.
 */
package com.evvania.katalon.integration.azure.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.core.logging.model.TestCaseLogRecord;
import com.evvania.katalon.core.logging.model.TestStatus;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.setting.ReportFormatType;
import com.evvania.katalon.integration.azure.AzureIntegrationUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules a run's results are submitted by: status to outcome, run configuration to test configuration, report
 * files to attach, Azure test case ids.
 */
class MappingRulesTest {

    @TempDir
    Path reportFolder;

    /**
     * Builds a test case record with the given status. A null argument leaves the record's status
     * null, which is the case of a test that never got one.
     */
    private static TestCaseLogRecord testCase(TestStatus.TestStatusValue status) {
        TestCaseLogRecord record = new TestCaseLogRecord("Test Cases/A", "A");
        record.setStatus(status == null ? null : new TestStatus(status));
        return record;
    }

    @Test
    void statusesMapToTheUsersOutcomes() {
        // Only FAILED and PASSED have mappings. ERROR has none and gets null, and so does a record
        // with no status at all.
        ExecutionStatusHelper helper = new ExecutionStatusHelper(List.of(new ExecutionStatusMapping("FAILED",
                "Blocked"), new ExecutionStatusMapping("PASSED", "Passed")));
        assertEquals("Blocked", helper.getAzureStatus(testCase(TestStatus.TestStatusValue.FAILED)));
        assertNull(helper.getAzureStatus(testCase(TestStatus.TestStatusValue.ERROR)));
        assertNull(helper.getAzureStatus(testCase(null)));
    }

    @Test
    void runConfigurationsMapToTestConfigurations() throws Exception {
        // The report folder's execution.properties holds JSON whose Name, chrome, identifies the
        // run configuration.
        Files.writeString(reportFolder.resolve("execution.properties"), "{\"Name\":\"chrome\"}");
        TestSuiteLogRecord suite = new TestSuiteLogRecord("Test Suites/S", "S", reportFolder.toString());
        List<TestConfigurationMapping> mappings = List.of(new TestConfigurationMapping("Chrome", 5),
                new TestConfigurationMapping("Firefox", 6), new TestConfigurationMapping("All", 7),
                new TestConfigurationMapping("All", 5), new TestConfigurationMapping("All", null));
        // Traced in order: Chrome matches chrome despite the case and gives 5, Firefox doesn't
        // match, All gives 7, the second All repeats 5 and adds nothing, and the All with a null
        // id adds nothing. The result is [5, 7].
        assertEquals(List.of(5, 7), ExecutionMappingUtil.getSuitableConfigurations(suite, mappings));
        // subList(1, 2) keeps only the Firefox mapping, which doesn't fit a chrome run, so no
        // configuration is chosen.
        assertEquals(List.of(), ExecutionMappingUtil.getSuitableConfigurations(suite, mappings.subList(1, 2)));
    }

    @Test
    void reportFilesAndIdsAreChosen() {
        ReportFormatHelper helper = new ReportFormatHelper(List.of(ReportFormatType.LOG, ReportFormatType.HTML));
        // Extensions match without regard to case: .LOG matches LOG and .html matches HTML. csv
        // isn't among the selected formats.
        assertTrue(helper.match(new File("execution.LOG")));
        assertTrue(helper.match(new File("Smoke.html")));
        assertFalse(helper.match(new File("Smoke.csv")));
        assertTrue(AzureIntegrationUtil.isPositiveInteger("12"));
        // Refused here: zero, a negative value, trailing non-digits, 99999999999 (larger than the
        // int maximum of 2147483647) and null. Each value is passed as the assertion message.
        for (String notAnId : new String[] { "0", "-3", "12x", "99999999999", null }) {
            assertFalse(AzureIntegrationUtil.isPositiveInteger(notAnId), notAnId);
        }
    }
}

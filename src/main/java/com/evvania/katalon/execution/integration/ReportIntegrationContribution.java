package com.evvania.katalon.execution.integration;

import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.console.entity.ConsoleOption;

import java.util.List;
import java.util.Map;

/**
 * Sends the results of a run to an outside service once the run is over. Registered as a service under this
 * interface (see ApplicationBootstrap).
 */
public interface ReportIntegrationContribution {

    List<ConsoleOption<?>> getConsoleOptionList();

    void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception;

    /**
     * Whether the results of this suite are sent.
     */
    boolean isIntegrationActive(TestSuiteEntity testSuite);

    void uploadTestSuiteResult(TestSuiteLogRecord suiteLogRecord) throws Exception;

    void uploadTestSuiteCollectionResult(TestSuiteCollectionLogRecord collectionLogRecord) throws Exception;

    boolean isNeededTrackingData();

    Map<String, Object> getTrackingProperties();

    void fetchRemoteSettings();

    boolean isIntegrationEnabled();

    boolean canUploadTestSuiteCollectionReport();

    boolean isAllowedGenerateTestSuiteReportWhenRunningTestSuiteCollection();

    boolean isAllowedGenerateReport(TestSuiteEntity testSuite);
}

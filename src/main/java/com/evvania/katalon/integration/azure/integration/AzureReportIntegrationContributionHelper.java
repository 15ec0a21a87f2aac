/*
 * Static helpers that turn test execution logs into test-run results and report attachments. One
 * path gathers report files that match the configured formats. It reads them from each suite's log
 * folder and from a collection's report folder, zips folders and whole suites into temporary
 * files, and Base64-encodes the content. doesTestSuiteHasFailedOrErrorTestPoints produces the flag
 * that getTestSuiteAttachments checks when attachments are sent only on failure.
 * updateStatusForTestCaseResult copies outcome, error message and duration from each mapped log
 * record onto the result objects. The remaining helpers decide default upload, format point IDs,
 * substitute binding variables into text and filter points by configuration.
 */
package com.evvania.katalon.integration.azure.integration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evvania.katalon.core.helper.LogRecordHelper;
import com.evvania.katalon.core.logging.model.ILogRecord;
import com.evvania.katalon.core.logging.model.TestCaseLogRecord;
import com.evvania.katalon.core.logging.model.TestStatus;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.setting.ReportFormatType;
import com.evvania.katalon.core.testcase.Variable;
import com.evvania.katalon.core.testcase.VariableReport;
import com.evvania.katalon.core.util.internal.Base64;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.core.util.internal.ZipUtil;
import com.evvania.katalon.integration.azure.constant.StringConstants;
import com.evvania.katalon.integration.azure.model.AzureTestAttachment;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResult;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResultBody;
import com.evvania.katalon.integration.azure.model.AzureTestPoint;
import com.evvania.katalon.integration.azure.model.TestPointMapper;
import com.evvania.katalon.integration.azure.model.TestPointMappers;
import com.evvania.katalon.integration.azure.setting.AzureAttachmentSendingType;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;
import com.evvania.katalon.integration.azure.setting.ExecutionStatusHelper;
import com.evvania.katalon.integration.azure.setting.ExecutionStatusMapping;
import com.evvania.katalon.integration.azure.setting.ReportFormatHelper;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class AzureReportIntegrationContributionHelper {
    /**
     * Returns true only when every selector is absent: a null or empty plan ID list and null or
     * empty run name, build definition ID and release definition ID. StringUtils.isEmpty treats "
     * " as present, so a lone space in any string argument makes the result false.
     */
    public static boolean isUploadedByDefault(List<String> planIdParam, String testRunNameParam, String buildDefIdParam,
            String releaseDefIdParam) {
        if ((planIdParam == null || planIdParam.isEmpty()) && StringUtils.isEmpty(testRunNameParam)
                && StringUtils.isEmpty(buildDefIdParam) && StringUtils.isEmpty(releaseDefIdParam)) {
            return true;
        }
        return false;
    }

    /**
     * Yields one zip per selected suite plus every matching top-level entry of the collection
     * report folder. It returns an empty list when attachments are disabled, the report folder is
     * missing or no file types are configured.
     */
    public static List<AzureTestAttachment> getTestSuiteCollectionAttachments(AzureSettingStore store,
            TestSuiteCollectionLogRecord collectionLogRecord, List<TestSuiteLogRecord> testSuiteHasFailedOrErrorTestPoints) {
        if (!store.isIncludeAttachmentEnabled()) {
            return Collections.emptyList();
        }
        List<TestSuiteLogRecord> testSuiteNeededToAttach = new ArrayList<TestSuiteLogRecord>();
        // Under SEND_IF_FAILS only the caller's failed-or-error suites are attached; in every
        // other mode all suites of the collection are.
        if (store.getAttachmentSendingType() == AzureAttachmentSendingType.SEND_IF_FAILS) {
            testSuiteNeededToAttach = testSuiteHasFailedOrErrorTestPoints;
        } else {
            testSuiteNeededToAttach = collectionLogRecord.getTestSuiteRecords();
        }
        File collectionReportFolder = new File(collectionLogRecord.getReportFolder());
        if (!collectionReportFolder.exists() || !collectionReportFolder.isDirectory()) {
            return Collections.emptyList();
        }
        List<AzureTestAttachment> azureTestAttachments = new ArrayList<AzureTestAttachment>();
        List<ReportFormatType> reportFormatTypes = store.getAttachmentFileTypes();
        if (reportFormatTypes == null || reportFormatTypes.isEmpty()) {
            return Collections.emptyList();
        }
        if (!testSuiteNeededToAttach.isEmpty()) {
            for (TestSuiteLogRecord suiteLog : testSuiteNeededToAttach) {
                // Passing true bypasses the per-suite failure check, because the suite list was
                // already narrowed above; a suite with no matching files is skipped rather than
                // producing an empty zip.
                List<AzureTestAttachment> testSuiteAttachments = getTestSuiteAttachments(store, suiteLog, true);
                if (testSuiteAttachments.isEmpty()) {
                    continue;
                }
                // The zip takes the last segment of the suite's log folder, falling back to the
                // suite name when that is blank; a log folder "/reports/smoke" gives "smoke.zip".
                String zipFileName = StringUtils.defaultIfBlank(new File(suiteLog.getLogFolder()).getName(), suiteLog.getName());
                try {
                    File zipTestSuiteReport = createTempFile(zipFileName, ".zip");
                    List<Path> filePaths = new ArrayList<Path>();
                    for (AzureTestAttachment attachment : testSuiteAttachments) {
                        // These paths are the absolute paths set by getTestSuiteAttachments, so a
                        // matched folder enters the suite zip as its own temporary zip.
                        filePaths.add(Paths.get(attachment.getAbsolutePath()));
                    }
                    ZipUtil.compress(filePaths, Paths.get(zipTestSuiteReport.getAbsolutePath()));
                    AzureTestAttachment zippedTestSuiteAttachment = new AzureTestAttachment();
                    zippedTestSuiteAttachment.setFileName(zipTestSuiteReport.getName());
                    zippedTestSuiteAttachment.setStream(Base64.encodeFile(zipTestSuiteReport));
                    zippedTestSuiteAttachment.setAbsolutePath(zipTestSuiteReport.getAbsolutePath());
                    azureTestAttachments.add(zippedTestSuiteAttachment);
                } catch (IOException error) {
                    // An IO failure drops only this suite's zip; the remaining suites are still
                    // processed.
                    LogUtil.logError(error,
                            MessageFormat.format(StringConstants.MSG_ERROR_CANNOT_ENCODE_FILE, zipFileName + ".zip"));
                }
            }
        }
        // listFiles returns null when the folder cannot be read, and the method then returns an
        // empty list, which also discards any suite zips built above.
        File[] childFiles = collectionReportFolder.listFiles();
        if (childFiles == null) {
            return Collections.emptyList();
        }
        ReportFormatHelper helper = new ReportFormatHelper(reportFormatTypes);
        // Only direct children are examined. Unlike suite attachments, these entries get no
        // absolute path, only a name and encoded content.
        for (File file : childFiles) {
            if (helper.match(file)) {
                AzureTestAttachment attachment = new AzureTestAttachment();
                attachment.setFileName(file.getName());
                try {
                    attachment.setStream(Base64.encodeFile(file));
                    azureTestAttachments.add(attachment);
                } catch (IOException e) {
                    LogUtil.logError(MessageFormat.format(StringConstants.MSG_ERROR_CANNOT_ENCODE_FILE, file.getName()));
                }
            }
        }
        return azureTestAttachments;

    }

    /**
     * Each matching entry of the suite's log folder becomes one attachment. Files are encoded as
     * they are, and folders are first compressed into a zip. The flag only matters under
     * SEND_IF_FAILS, where false yields an empty list.
     */
    public static List<AzureTestAttachment> getTestSuiteAttachments(AzureSettingStore store, TestSuiteLogRecord suiteLogRecord,
            boolean hasFailedOrErrorTestPoints) {
        if (!store.isIncludeAttachmentEnabled()) {
            return Collections.emptyList();
        }
        if (store.getAttachmentSendingType() == AzureAttachmentSendingType.SEND_IF_FAILS) {
            if (!hasFailedOrErrorTestPoints) {
                return Collections.emptyList();
            }
        }
        List<ReportFormatType> reportFormatTypes = store.getAttachmentFileTypes();
        if (reportFormatTypes == null || reportFormatTypes.isEmpty()) {
            return Collections.emptyList();
        }
        File logFolder = new File(suiteLogRecord.getLogFolder());
        if (!logFolder.exists() || !logFolder.isDirectory()) {
            return Collections.emptyList();
        }
        File[] childFiles = logFolder.listFiles();
        if (childFiles == null) {
            return Collections.emptyList();
        }
        List<AzureTestAttachment> azureTestAttachments = new ArrayList<AzureTestAttachment>();
        ReportFormatHelper helper = new ReportFormatHelper(reportFormatTypes);
        for (File file : childFiles) {
            if (helper.match(file)) {
                AzureTestAttachment attachment = new AzureTestAttachment();
                try {
                    if (file.isFile()) {
                        attachment.setStream(Base64.encodeFile(file));
                        attachment.setFileName(file.getName());
                        attachment.setAbsolutePath(file.getAbsolutePath());
                    } else {
                        // A fresh temporary directory per folder lets the zip keep the folder's
                        // own name, for example "screenshots.zip", without colliding with other
                        // zips.
                        Path tempFolder = Files.createTempDirectory("katalon-ado");
                        File tempFile = new File(tempFolder.toFile(), file.getName() + ".zip");
                        ZipUtil.compressFolder(tempFile, file);
                        attachment.setStream(Base64.encodeFile(tempFile));
                        attachment.setFileName(tempFile.getName());
                        attachment.setAbsolutePath(tempFile.getAbsolutePath());
                    }
                    // Both branches set the name, so this check only drops entries whose name is
                    // blank.
                    if (StringUtils.isNotBlank(attachment.getFileName())) {
                        azureTestAttachments.add(attachment);
                    }
                } catch (IOException | ZipUtil.FileCompressionException error) {
                    LogUtil.logError(error,
                            MessageFormat.format(StringConstants.MSG_ERROR_CANNOT_ENCODE_FILE, file.getName()));
                }
            }
        }
        return azureTestAttachments;
    }

    /**
     * The file is built from a fixed name in java.io.tmpdir, with no random part as
     * File.createTempFile would add, so the zip keeps a readable name. Any existing file at that
     * path is deleted and an empty one created for ZipUtil to fill.
     */
    private static File createTempFile(String prefix, String suffix) throws IOException {
        File parent = new File(System.getProperty("java.io.tmpdir"));
        File temp = new File(parent, prefix + suffix);
        if (temp.exists()) {
            temp.delete();
        }
        temp.createNewFile();
        return temp;
    }

    /**
     * Wraps the IDs in angle brackets with commas and no spaces: points 12 and 15 give "<12,15>",
     * and an empty list gives "<>".
     */
    public static String getTestPointsIdString(List<AzureTestPoint> testPoints) {
        StringBuilder stringBuilder = new StringBuilder("<");
        stringBuilder.append(StringUtils.join(getTestPointsIds(testPoints), ','));
        stringBuilder.append(">");
        return stringBuilder.toString();
    }

    /**
     * IDs stay in list order, one slot per point.
     */
    private static int[] getTestPointsIds(List<AzureTestPoint> testPoints) {
        int[] testPointsIds = new int[testPoints.size()];
        for (int i = 0; i < testPoints.size(); i++) {
            testPointsIds[i] = testPoints.get(i).getId();
        }
        return testPointsIds;
    }

    /**
     * Every result in the body is mutated in place: each gets state "Completed" and the host name.
     * Only results whose mapper holds a log record are returned, with outcome, error message and
     * duration filled in.
     */
    public static AzureTestCaseResult[] updateStatusForTestCaseResult(String hostName, TestPointMappers testPointMappers,
            List<ExecutionStatusMapping> statusMappings, AzureTestCaseResultBody resultBody) {
        //copy the mappers to operate without impact on the original one
        testPointMappers = testPointMappers.copy();

        List<AzureTestCaseResult> updatedResults = new ArrayList<AzureTestCaseResult>();
        ExecutionStatusHelper helper = new ExecutionStatusHelper(statusMappings);

        // Iterates up to getCount(), so the value array must hold at least that many entries.
        for (int i = 0; i < resultBody.getCount(); i++) {
            // Get current test case result
            AzureTestCaseResult result = resultBody.getValue()[i];
            // get mapped test point
            TestPointMapper mapper = testPointMappers.getMapper(result.getTestPoint().getId());
            // get mapped TestCaseLogRecord object
            TestCaseLogRecord testCaseLogRecord = mapper.getTestCaseLogRecord();

            // Set before the null check below, so results left out of the returned array still
            // carry these two values.
            result.setState("Completed");
            result.setComputerName(hostName);

            if (testCaseLogRecord != null) {
                TestStatus testStatus = testCaseLogRecord.getStatus();
                if (testStatus != null) {
                    result.setOutcome(helper.getAzureStatus(testCaseLogRecord));
                    // The log message is copied only when the status value reports an error; other
                    // outcomes leave the error message untouched.
                    if (testStatus.getStatusValue().isError()) {
                        result.setErrorMessage(testCaseLogRecord.getMessage());
                    }
                }

                // Duration is end minus start in milliseconds; start 1000 and end 3500 give 2500.
                // A zero or negative difference leaves the duration unset.
                long duration = testCaseLogRecord.getEndTime() - testCaseLogRecord.getStartTime();
                if (duration > 0) {
                    result.setDurationInMs(duration);
                }
                // Removing the used mapper from the copy keeps it from being matched again, while
                // the caller's mappers stay unchanged.
                testPointMappers.remove(mapper);

                updatedResults.add(result);
            }
        }
        return updatedResults.toArray(new AzureTestCaseResult[updatedResults.size()]);
    }

    /**
     * Returns true as soon as a final FAILED or ERROR test case of this suite matches a mapped log
     * record with the same name whose parent suite has the same log folder. A null suite returns
     * false.
     */
    public static boolean doesTestSuiteHasFailedOrErrorTestPoints(TestSuiteLogRecord suiteLogRecord, TestPointMappers testPointMappers) throws Exception {
        if (suiteLogRecord == null) {
            return false;
        }

        ILogRecord[] records = suiteLogRecord.filterFinalTestCasesResult();
        for (ILogRecord logRecord : records) {
            if (logRecord instanceof TestCaseLogRecord) {
                TestCaseLogRecord testCaseLogRecord = (TestCaseLogRecord) logRecord;
                // getStatus() is dereferenced with no null check, unlike
                // updateStatusForTestCaseResult.
                boolean isTestCaseFailed = testCaseLogRecord.getStatus().getStatusValue().equals(TestStatus.TestStatusValue.FAILED);
                boolean isTestCaseError = testCaseLogRecord.getStatus().getStatusValue().equals(TestStatus.TestStatusValue.ERROR);
                if (isTestCaseFailed || isTestCaseError) {
                    for (TestPointMapper mapper : testPointMappers.get()) {
                        TestCaseLogRecord testCaseLog = mapper.getTestCaseLogRecord();
                        // Mappers without a log record never ran a test case and cannot match.
                        if (testCaseLog == null) {
                            continue;
                        }
                        // The same test case name can run in several suites. Both records must
                        // belong to a suite, and their log folders are compared next, so the
                        // failure is counted only for this suite.
                        boolean foundTestCaseLog = testCaseLog.getName().equals(testCaseLogRecord.getName());
                        boolean areTestCasesRunFromTestSuite = testCaseLog.getParentLogRecord() instanceof TestSuiteLogRecord
                                && testCaseLogRecord.getParentLogRecord() instanceof TestSuiteLogRecord;
                        if (foundTestCaseLog && areTestCasesRunFromTestSuite) {
                            TestSuiteLogRecord currentTestSuite = (TestSuiteLogRecord) testCaseLogRecord.getParentLogRecord();
                            TestSuiteLogRecord testSuiteOfCurrentTestPoint = (TestSuiteLogRecord) testCaseLog.getParentLogRecord();
                            if (currentTestSuite.getLogFolder().equals(testSuiteOfCurrentTestPoint.getLogFolder())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Input without "$" is returned unchanged and no bindings are parsed. Otherwise the bindings
     * are read as a JSON list from the "executionBindingVariables" property. StrSubstitutor
     * replaces "${name}" placeholders with matching values and leaves unknown placeholders as
     * written.
     */
    public static String parseVariablesFromInput(String inputWithVariables, TestCaseLogRecord logRecord) {
        if (!inputWithVariables.contains("$")) {
            return inputWithVariables;
        }
        String rawTestCaseVariables = LogRecordHelper.getProperty(logRecord, "executionBindingVariables");
        TypeReference<List<VariableReport>> typeReference = new TypeReference<List<VariableReport>>() {
        };
        List<VariableReport> dataBindings = JsonUtil.fromJson(rawTestCaseVariables, typeReference.getType());
        // Bindings with a null value are skipped. Collectors.toMap throws on a duplicate variable name.
        Map<String, String> variables = dataBindings.stream()
                .filter(variable -> variable.getValue() != null)
                .collect(Collectors.toMap(Variable::getName, VariableReport::getValue));

        StrSubstitutor sub = new StrSubstitutor(variables);
        String parsedString = sub.replace(inputWithVariables);
        // The stripping applies to the whole substituted string, not only to inserted values.
        return escapeValueFromListOrStringFormat(parsedString);
    }

    /**
     * Removes every "[", "]", "'" and ".0". A value "[1.0, 'b']" becomes "1, b", and literal text
     * such as "v2.0.1" becomes "v2.1".
     */
    private static String escapeValueFromListOrStringFormat(String value) {
        return value.replace("[", "").replace("]", "").replace("'", "").replace(".0", "");
    }

    /**
     * Keeps the points whose configuration ID appears in the list, in their original order; an
     * empty ID list yields an empty result.
     */
    public static List<AzureTestPoint> filterTestPointsByConfigurationIdList(List<AzureTestPoint> testPointList, List<Integer> configurationIdList) {
        return testPointList.stream().filter(testPoint -> configurationIdList.contains(testPoint.getConfiguration().getId())).collect(Collectors.toList());
    }
}

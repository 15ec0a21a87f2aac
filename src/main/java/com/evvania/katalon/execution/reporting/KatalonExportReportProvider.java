/*
 * Exports a saved report in a chosen format: a test suite as HTML, CSV summary, CSV details or
 * PDF, and a test suite collection as HTML only. Both export methods load the project's report
 * settings and choose a writer by exact match of the format label against the strings the two
 * getSupported methods return. For a label they don't match, they return null.
 */
package com.evvania.katalon.execution.reporting;

import com.katalon.vendors.jasper.PdfReportWriter;
import com.katalon.vendors.jasper.exception.JasperReportException;
import com.evvania.katalon.core.logging.KeywordLogger;
import com.evvania.katalon.core.logging.XMLParserException;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.reporting.ExportReportProvider;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.evvania.katalon.core.setting.ReportBundleSettingStore;
import com.evvania.katalon.core.setting.ReportSettings;
import com.evvania.katalon.core.util.internal.ExceptionsUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentException;

public class KatalonExportReportProvider implements ExportReportProvider {
    private static final KeywordLogger logger = KeywordLogger.getInstance(KatalonExportReportProvider.class);
    
    @Override
	public String[] getSupportedTypeForTestSuite() {
        // These labels are also the case keys in exportTestSuite, so renaming one here needs the
        // matching case renamed too.
        return new String[]{"HTML", "CSV (Summary)", "CSV (Details)", "PDF"};
    }

    @Override
	public String[] getSupportedTypeForTestSuiteCollection() {
        return new String[]{"HTML"};
    }

    @SuppressWarnings("incomplete-switch")
	@Override
	public File exportTestSuite(File exportLocation, String projectDir, String reportId, String formatType)
            throws IOException, URISyntaxException, XMLParserException, XMLStreamException {
        ReportSettings settings = ReportBundleSettingStore.getStore(projectDir).getSettings();
        File reportFolder = new File(projectDir, reportId);
        // Settings and the parsed log are loaded before the format is checked, so an unmatched
        // label still reads the report folder before returning null.
        TestSuiteLogRecord testSuiteLogRecord = ReportWriterUtil.parseTestSuiteLog(reportFolder.getAbsolutePath());
        // A switch on a String throws NullPointerException when formatType is null.
        switch(formatType) {
            case "HTML":
                ReportWriterUtil.writeHTMLReport(ReportWriterUtil.SuiteReportGenerationOptionsBuilder.create()
                    .suiteLogRecord(testSuiteLogRecord)
                    .settings(settings)
                    .reportDir(reportFolder)
                    .outputFile(exportLocation)
                .build());
                break;

            case "CSV (Summary)":
                // The two CSV cases differ only in the final boolean, false here for the summary
                // layout and true below for details.
                ReportWriterUtil.writeLogRecordToCSVFile(testSuiteLogRecord, exportLocation, Arrays.asList(testSuiteLogRecord.filterFinalTestCasesResult()), false);
                break;
                
            case "CSV (Details)":
                ReportWriterUtil.writeLogRecordToCSVFile(testSuiteLogRecord, exportLocation, Arrays.asList(testSuiteLogRecord.filterFinalTestCasesResult()), true);
                break;
                
            case "PDF":
                try {
                    PdfReportWriter.getInstance().exportTestSuiteToPdf(testSuiteLogRecord, exportLocation);
                } catch (JasperReportException e) {
                    // The Jasper failure is logged with its stack trace, then wrapped in
                    // IOException so callers deal only with the declared exception types.
                    logger.logWarning(ExceptionsUtil.getStackTraceForThrowable(e));
                    throw new IOException(e);
                }
                break;
                
            default:
                return null;
        }
        // For every matched suite format the caller's own exportLocation is returned as the
        // written file.
        return exportLocation;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
	public File exportTestSuiteCollection(File exportLocation, String projectDirLocation, String reportLocation, String formatType, TestSuiteCollectionLogRecord tscLogRecord)
            throws IOException, URISyntaxException, XMLParserException, XMLStreamException, DocumentException {
        switch(formatType) {
            case "HTML":
                ReportSettings settings = ReportBundleSettingStore.getStore(projectDirLocation).getSettings();
                // The output file is always index.html inside exportLocation, which serves as a
                // directory here and is also passed as outputDir.
                File testSuiteCollectionFile = new File(exportLocation, "index.html");
                ReportWriterUtil.writeCollectionHTMLReport(ReportWriterUtil.CollectionReportGenerationOptionsBuilder.create()
                    .collectionLogRecord(tscLogRecord)
                    .settings(settings)
                    .projectDir(new File(projectDirLocation))
                    .reportDir(new File(reportLocation))
                    .outputDir(exportLocation)
                    .outputFile(testSuiteCollectionFile)
                .build());
                return testSuiteCollectionFile;                
        }
        // Any label other than "HTML" falls through the switch and yields null.
        return null;
    }
}

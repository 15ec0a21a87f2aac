package com.evvania.katalon.core.reporting;

import com.evvania.katalon.core.logging.XMLParserException;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentException;

/**
 * Exports saved reports to the formats it names.
 */
public interface ExportReportProvider {

    String[] getSupportedTypeForTestSuite();

    String[] getSupportedTypeForTestSuiteCollection();

    /**
     * Writes the report of the suite in projectDir/reportId to exportLocation in formatType; null when the format
     * is not one of {@link #getSupportedTypeForTestSuite()}.
     */
    File exportTestSuite(File exportLocation, String projectDir, String reportId, String formatType)
            throws IOException, URISyntaxException, XMLParserException, XMLStreamException;

    /**
     * Writes the report of a collection into the folder exportLocation; returns the main file, or null when the
     * format is not one of {@link #getSupportedTypeForTestSuiteCollection()}.
     */
    File exportTestSuiteCollection(File exportLocation, String projectDirLocation, String reportLocation,
            String formatType, TestSuiteCollectionLogRecord tscLogRecord)
            throws IOException, URISyntaxException, XMLParserException, XMLStreamException, DocumentException;
}

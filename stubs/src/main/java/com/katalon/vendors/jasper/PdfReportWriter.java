/*
 * Stand-in for the maker's report library (not served): writes the PDF report of a test suite with the served
 * OpenPDF library.
 */
package com.katalon.vendors.jasper;

import com.evvania.katalon.core.logging.model.ILogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.katalon.vendors.jasper.exception.JasperReportException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfReportWriter {

    private static final PdfReportWriter INSTANCE = new PdfReportWriter();

    public static PdfReportWriter getInstance() {
        return INSTANCE;
    }

    /**
     * A summary of the suite, then one row per final test case result.
     */
    public void exportTestSuiteToPdf(TestSuiteLogRecord suite, File outputFile) throws JasperReportException {
        Document document = new Document(PageSize.A4);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph(suite.getName(), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18)));
            Font font = FontFactory.getFont(FontFactory.HELVETICA, 9);
            PdfPTable summary = new PdfPTable(2);
            summary.setSpacingBefore(8);
            String[][] rows = { { "Id", suite.getId() }, { "Host", suite.getHostName() },
                    { "Start", ReportWriterUtil.format(suite.getStartTime()) },
                    { "End", ReportWriterUtil.format(suite.getEndTime()) },
                    { "Duration (s)", ReportWriterUtil.duration(suite) },
                    { "Test cases", ReportWriterUtil.counts(suite) } };
            for (String[] row : rows) {
                summary.addCell(new Paragraph(row[0], font));
                summary.addCell(new Paragraph(row[1] == null ? "" : row[1], font));
            }
            document.add(summary);
            PdfPTable testCases = new PdfPTable(new float[] { 4, 2, 2, 6 });
            testCases.setSpacingBefore(12);
            for (String header : new String[] { "Test case", "Status", "Duration (s)", "Message" }) {
                testCases.addCell(new Paragraph(header, font));
            }
            for (ILogRecord testCase : suite.filterFinalTestCasesResult()) {
                testCases.addCell(new Paragraph(testCase.getId(), font));
                testCases.addCell(new Paragraph(testCase.getStatus().getStatusValue().name(), font));
                testCases.addCell(new Paragraph(ReportWriterUtil.duration(testCase), font));
                testCases.addCell(new Paragraph(testCase.getMessage() == null ? "" : testCase.getMessage(), font));
            }
            document.add(testCases);
            document.close();
        } catch (DocumentException | IOException e) {
            throw new JasperReportException(e);
        }
    }
}

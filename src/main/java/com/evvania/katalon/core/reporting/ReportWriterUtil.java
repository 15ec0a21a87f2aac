/*
 * Turns a suite's execution.log, a flat XML stream, into a tree of records, and renders such trees
 * as HTML or CSV written to disk as UTF-8. parseTestSuiteLog reads the file with StAX and builds a
 * suite record whose children are test cases, each holding the lines it logged. The HTML writers
 * list only the last run of each test case, through filterFinalTestCasesResult. The option
 * builders fill plain holders that the writers read directly. writeCollectionHTMLReport calls
 * writeHTMLReport once per suite, then writes a page linking the results.
 */
package com.evvania.katalon.core.reporting;

import com.evvania.katalon.core.logging.XMLParserException;
import com.evvania.katalon.core.logging.model.AbstractLogRecord;
import com.evvania.katalon.core.logging.model.ILogRecord;
import com.evvania.katalon.core.logging.model.MessageLogRecord;
import com.evvania.katalon.core.logging.model.TestCaseLogRecord;
import com.evvania.katalon.core.logging.model.TestStatus;
import com.evvania.katalon.core.logging.model.TestStatus.TestStatusValue;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.setting.ReportSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the execution log of a test suite (the format is in the README, "Execution log format") and writes its
 * reports: HTML, CSV, and the HTML page of a suite collection.
 */
public class ReportWriterUtil {

    /**
     * Each suite's report folder holds its log under this name, and parseTestSuiteLog reads it
     * from there.
     */
    public static final String EXECUTION_LOG_FILE_NAME = "execution.log";

    /**
     * Times are shown in the JVM's default zone, so the same log prints differently on machines in
     * other zones; e.g. 0 ms is 1970-01-01 00:00:00.000 under UTC.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /**
     * Eight columns; csvRow emits its cells in this same order.
     */
    private static final String CSV_HEADER = "Record,Name,Id,Start time,End time,Duration (s),Status,Message";

    private ReportWriterUtil() {
    }

    /**
     * Parses folder/execution.log. A test case that has no end element (the run was stopped or died) is
     * INCOMPLETE.
     */
    public static TestSuiteLogRecord parseTestSuiteLog(String folder)
            throws IOException, XMLParserException, XMLStreamException {
        File logFile = new File(folder, EXECUTION_LOG_FILE_NAME);
        // try-with-resources closes the file stream; the StAX reader is closed separately in
        // finally because closing it does not close the stream under it.
        try (InputStream in = Files.newInputStream(logFile.toPath())) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            try {
                return readTestSuite(reader, folder);
            } finally {
                reader.close();
            }
        }
    }

    private static TestSuiteLogRecord readTestSuite(XMLStreamReader reader, String folder)
            throws XMLStreamException, XMLParserException {
        // nextTag skips whitespace, comments and processing instructions and stops on the root's
        // start tag; any other content there makes it throw XMLStreamException.
        reader.nextTag();
        if (!"testSuite".equals(reader.getLocalName())) {
            throw new XMLParserException("Not an execution log: the root element is " + reader.getLocalName());
        }
        // The record keeps folder as its log folder; the collection page later uses it to name the
        // suite's page and show its path.
        TestSuiteLogRecord suite = new TestSuiteLogRecord(attribute(reader, "id"), attribute(reader, "name"), folder);
        suite.setStartTime(time(reader, "start"));
        // The end starts equal to the start and only grows, so a log with nothing after the root
        // gives a duration of 0.
        suite.setEndTime(suite.getStartTime());
        // current is the record that property, log and end elements attach to: the suite outside a
        // test case, or the open test case inside one.
        AbstractLogRecord current = suite;
        while (reader.hasNext()) {
            int event = reader.next();
            // This is checked before the START_ELEMENT filter because the closing testCase tag is
            // what returns later elements to the suite; without it, suite-level lines after a test
            // case would go into that test case.
            if (event == XMLStreamReader.END_ELEMENT && "testCase".equals(reader.getLocalName())) {
                current = suite;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "property":
                    // getElementText leaves the reader on the property's end tag, so the loop
                    // never sees that end tag as an event. A repeated property name replaces the
                    // earlier value.
                    current.getProperties().put(attribute(reader, "name"), reader.getElementText());
                    break;
                case "testCase":
                    // A test case id may appear again when a test is retried. Each occurrence
                    // becomes its own child, and filterFinalTestCasesResult later keeps the last
                    // one.
                    TestCaseLogRecord testCase = new TestCaseLogRecord(attribute(reader, "id"),
                            attribute(reader, "name"));
                    testCase.setStartTime(time(reader, "start"));
                    testCase.setEndTime(testCase.getStartTime());
                    // The status stays INCOMPLETE until an end element inside this test case
                    // replaces it.
                    testCase.setStatus(new TestStatus(TestStatusValue.INCOMPLETE));
                    // Test cases are always attached to the suite, so the tree is at most three
                    // levels deep: suite, test case, logged line.
                    suite.addChildRecord(testCase);
                    current = testCase;
                    break;
                case "log":
                    long logTime = time(reader, "time");
                    // When no test case is open, the line goes under the suite itself.
                    current.addChildRecord(new MessageLogRecord(reader.getElementText(), logTime));
                    // max keeps the end from moving back when lines are out of time order; e.g. an
                    // end of 5000 and a line at 4000 keep 5000.
                    current.setEndTime(Math.max(current.getEndTime(), logTime));
                    break;
                case "end":
                    // The end element's time replaces the end outright, even when an earlier
                    // logged line was later.
                    current.setEndTime(time(reader, "time"));
                    String status = reader.getAttributeValue(null, "status");
                    // An end element at suite level sets only the suite's time and message; the
                    // suite never gets a status, so its status stays null.
                    if (current != suite) {
                        // A missing or unknown status is a parse error, not INCOMPLETE.
                        current.setStatus(new TestStatus(statusValue(status)));
                    }
                    String message = reader.getElementText();
                    // An empty end element gives a null message, which the writers render as an
                    // empty cell.
                    current.setMessage(message.isEmpty() ? null : message);
                    break;
                default:
                    // Unknown element names stop the parse instead of being skipped, so every
                    // element the log may hold needs a case here.
                    throw new XMLParserException("Unknown element in the execution log: " + reader.getLocalName());
            }
            // Folds each record's end into the suite's, so the suite ends at the latest time seen
            // anywhere in the log.
            suite.setEndTime(Math.max(suite.getEndTime(), current.getEndTime()));
        }
        return suite;
    }

    private static String attribute(XMLStreamReader reader, String name) throws XMLParserException {
        String value = reader.getAttributeValue(null, name);
        // A missing attribute is reported with both the element and the attribute named.
        if (value == null) {
            throw new XMLParserException(
                    "The element " + reader.getLocalName() + " of the execution log has no " + name + " attribute");
        }
        return value;
    }

    private static long time(XMLStreamReader reader, String name) throws XMLParserException {
        String value = attribute(reader, name);
        try {
            // Times are plain longs; e.g. "12345" parses, while "1.2e4" or an empty value throws
            // and is reported as a bad time.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new XMLParserException("Not a time in milliseconds: " + name + "=\"" + value + "\"");
        }
    }

    private static TestStatusValue statusValue(String status) throws XMLParserException {
        try {
            // valueOf is case-sensitive, so "passed" fails while "PASSED" matches; a null status
            // throws NullPointerException, which is caught here as well.
            return TestStatusValue.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new XMLParserException("Unknown test status in the execution log: " + status);
        }
    }

    /**
     * Builds one suite page: a summary table, then one row per final test case numbered from 1,
     * each followed by one row per line logged in that run.
     */
    public static void writeHTMLReport(SuiteReportGenerationOptions options) throws IOException {
        TestSuiteLogRecord suite = options.suiteLogRecord;
        StringBuilder html = new StringBuilder();
        startPage(html, suite.getName());
        html.append("<table>\n");
        summaryRow(html, "Id", suite.getId());
        summaryRow(html, "Report folder", options.reportDir.getAbsolutePath());
        // A suite with no host name property gets an empty cell, because escape turns null into
        // "".
        summaryRow(html, "Host", suite.getHostName());
        summaryRow(html, "Start", format(suite.getStartTime()));
        summaryRow(html, "End", format(suite.getEndTime()));
        summaryRow(html, "Duration (s)", duration(suite));
        summaryRow(html, "Test cases", counts(suite));
        html.append("</table>\n<h2>Test cases</h2>\n<table>\n")
                .append("<tr><th>#</th><th>Test case</th><th>Status</th><th>Duration (s)</th><th>Message</th></tr>\n");
        // Only the last run of each test case id is listed, so lines logged by earlier retries do
        // not appear.
        ILogRecord[] testCases = suite.filterFinalTestCasesResult();
        for (int i = 0; i < testCases.length; i++) {
            ILogRecord testCase = testCases[i];
            // The status name is also the row's CSS class, matching the .PASSED, .FAILED, .ERROR
            // and .INCOMPLETE rules written by startPage.
            String status = testCase.getStatus().getStatusValue().name();
            // The Test case column shows the id, not the name.
            html.append("<tr class=\"").append(status).append("\"><td>").append(i + 1).append("</td><td>")
                    .append(escape(testCase.getId())).append("</td><td>").append(status).append("</td><td>")
                    .append(duration(testCase)).append("</td><td><pre>").append(escape(testCase.getMessage()))
                    .append("</pre></td></tr>\n");
            for (ILogRecord line : testCase.getChildRecords()) {
                // Only direct children are listed; in a parsed log, logged lines have no children
                // of their own.
                html.append("<tr class=\"log\"><td></td><td colspan=\"4\">").append(format(line.getStartTime()))
                        .append(" ").append(escape(line.getMessage())).append("</td></tr>\n");
            }
        }
        html.append("</table>\n</body>\n</html>\n");
        write(options.outputFile, html);
    }

    /**
     * One row for the suite and one for each given test case; with details, one more row for each line a test case
     * logged.
     */
    public static void writeLogRecordToCSVFile(TestSuiteLogRecord suiteLogRecord, File outputFile,
            List<ILogRecord> testCases, boolean details) throws IOException {
        // Rows end in CRLF, following the common CSV convention.
        StringBuilder csv = new StringBuilder(CSV_HEADER).append("\r\n");
        // The suite row carries the status counts in its Message column; its Status cell is empty
        // because a parsed suite has no status.
        csvRow(csv, "Test Suite", suiteLogRecord.getName(), suiteLogRecord.getId(), suiteLogRecord, counts(suiteLogRecord));
        // testCases are written exactly as given, so passing getChildRecords instead of
        // filterFinalTestCasesResult writes every retry.
        for (ILogRecord testCase : testCases) {
            csvRow(csv, "Test Case", testCase.getName(), testCase.getId(), testCase, testCase.getMessage());
            if (details) {
                for (ILogRecord line : testCase.getChildRecords()) {
                    // Log rows leave name and id empty. A logged line has no status, so its Status
                    // cell is empty too, and its duration is 0.000 because its start equals its
                    // end.
                    csvRow(csv, "Log", "", "", line, line.getMessage());
                }
            }
        }
        write(outputFile, csv);
    }

    /**
     * Writes the page of each suite of the collection into the output folder, named after the suite's report
     * folder, and the collection page that links them.
     */
    public static void writeCollectionHTMLReport(CollectionReportGenerationOptions options) throws IOException {
        TestSuiteCollectionLogRecord collection = options.collectionLogRecord;
        StringBuilder html = new StringBuilder();
        startPage(html, collection.getId());
        // Only the collection's own report folder is shown here; each suite page uses that suite's
        // log folder instead.
        html.append("<p>Report folder: ").append(escape(options.reportDir.getAbsolutePath())).append("</p>\n");
        html.append("<table>\n<tr><th>Test suite</th><th>Report folder</th><th>Start</th><th>Duration (s)</th>")
                .append("<th>Test cases</th></tr>\n");
        for (TestSuiteLogRecord suite : collection.getTestSuiteRecords()) {
            File suiteFolder = new File(suite.getLogFolder());
            // Each page is named after the last part of the suite's folder path, e.g. reports/run1
            // gives run1.html. Two suites whose folders end in the same name write to the same
            // file, and the later one replaces the earlier.
            File suitePage = new File(options.outputDir, suiteFolder.getName() + ".html");
            // The suite's log folder becomes that page's report folder, and the collection's
            // settings are passed on.
            writeHTMLReport(SuiteReportGenerationOptionsBuilder.create().suiteLogRecord(suite)
                    .settings(options.settings).reportDir(suiteFolder).outputFile(suitePage).build());
            // The link is the bare file name, so it works only while the collection page sits in
            // outputDir with the suite pages. Both paths are made absolute before relativize,
            // because it throws when one is absolute and the other is not; e.g. project /p and
            // folder /p/Reports/s give Reports/s.
            html.append("<tr><td><a href=\"").append(escape(suitePage.getName())).append("\">")
                    .append(escape(suite.getName())).append("</a></td><td>")
                    .append(escape(options.projectDir.getAbsoluteFile().toPath().relativize(suiteFolder.getAbsoluteFile().toPath()).toString()))
                    .append("</td><td>").append(format(suite.getStartTime())).append("</td><td>")
                    .append(duration(suite)).append("</td><td>").append(counts(suite)).append("</td></tr>\n");
        }
        html.append("</table>\n</body>\n</html>\n");
        write(options.outputFile, html);
    }

    /**
     * The title is escaped for both the title tag and the h1. The status class names in the style
     * must match the TestStatusValue names.
     */
    private static void startPage(StringBuilder html, String title) {
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(escape(title))
                .append("</title>\n<style>body{font-family:sans-serif}table{border-collapse:collapse}")
                .append("td,th{border:1px solid #ccc;padding:4px;text-align:left;vertical-align:top}")
                .append("pre{margin:0;white-space:pre-wrap}.PASSED{background:#e6f4ea}.FAILED{background:#fce8e6}")
                .append(".ERROR{background:#fef7e0}.INCOMPLETE{background:#eee}.log{color:#555;font-size:small}")
                .append("</style>\n</head>\n<body>\n<h1>").append(escape(title)).append("</h1>\n");
    }

    private static void summaryRow(StringBuilder html, String name, String value) {
        // name is written unescaped, so callers pass fixed labels; value is escaped, and a null
        // value gives an empty cell.
        html.append("<tr><th>").append(name).append("</th><td>").append(escape(value)).append("</td></tr>\n");
    }

    private static void csvRow(StringBuilder csv, String kind, String name, String id, ILogRecord record,
            String message) {
        // A null status gives an empty cell instead of failing, as happens for the suite and for
        // logged lines.
        String status = record.getStatus() == null ? "" : record.getStatus().getStatusValue().name();
        String[] cells = { kind, name, id, format(record.getStartTime()), format(record.getEndTime()),
                duration(record), status, message };
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i] == null ? "" : cells[i];
            // A cell is quoted only when it holds a comma, a quote or a line break, and quotes
            // inside it are doubled; e.g. a"b,c becomes "a""b,c".
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            csv.append(i == 0 ? "" : ",").append(cell);
        }
        csv.append("\r\n");
    }

    /**
     * "3 total, 2 passed, 1 failed, 0 error, 0 incomplete".
     */
    public static String counts(TestSuiteLogRecord suite) {
        // Counts come from final results, so a retried test case counts once; e.g. children A
        // FAILED, A PASSED, B PASSED give "2 total, 2 passed, 0 failed, 0 error, 0 incomplete".
        // The children are filtered again for each status, five passes in all.
        StringBuilder counts = new StringBuilder().append(suite.filterFinalTestCasesResult().length).append(" total");
        for (TestStatusValue value : TestStatusValue.values()) {
            counts.append(", ").append(suite.getTotalTestCasesWithStatus(value)).append(" ")
                    .append(value.name().toLowerCase(Locale.ROOT));
        }
        return counts.toString();
    }

    public static String format(long time) {
        return TIME_FORMAT.format(Instant.ofEpochMilli(time));
    }

    public static String duration(ILogRecord record) {
        // Milliseconds become seconds with three decimals, and Locale.ROOT always gives a dot as
        // the separator; e.g. start 1000 and end 3500 give 2.500, and an end before the start
        // gives a negative value.
        return String.format(Locale.ROOT, "%.3f", (record.getEndTime() - record.getStartTime()) / 1000.0);
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; e.g. a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void write(File outputFile, CharSequence content) throws IOException {
        // getAbsoluteFile comes first so a bare file name still has a parent, the working
        // directory. The result of mkdirs is ignored; if the folder cannot be made, writeString
        // throws.
        File parent = outputFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // writeString creates the file or truncates an existing one, so each run replaces the
        // earlier report.
        Files.writeString(outputFile.toPath(), content, StandardCharsets.UTF_8);
    }

    /**
     * A plain holder that the writers read through its private fields, which the enclosing class
     * can reach. writeHTMLReport needs suiteLogRecord, reportDir and outputFile to be set.
     */
    public static class SuiteReportGenerationOptions {

        private TestSuiteLogRecord suiteLogRecord;

        private ReportSettings settings;

        private File reportDir;

        private File outputFile;
    }

    public static class SuiteReportGenerationOptionsBuilder {

        /**
         * build returns this same instance, so calling a setter after build also changes options
         * already built.
         */
        private final SuiteReportGenerationOptions options = new SuiteReportGenerationOptions();

        public static SuiteReportGenerationOptionsBuilder create() {
            return new SuiteReportGenerationOptionsBuilder();
        }

        public SuiteReportGenerationOptionsBuilder suiteLogRecord(TestSuiteLogRecord suiteLogRecord) {
            options.suiteLogRecord = suiteLogRecord;
            return this;
        }

        public SuiteReportGenerationOptionsBuilder settings(ReportSettings settings) {
            options.settings = settings;
            return this;
        }

        public SuiteReportGenerationOptionsBuilder reportDir(File reportDir) {
            options.reportDir = reportDir;
            return this;
        }

        public SuiteReportGenerationOptionsBuilder outputFile(File outputFile) {
            options.outputFile = outputFile;
            return this;
        }

        public SuiteReportGenerationOptions build() {
            return options;
        }
    }

    /**
     * Fields left unset stay null. writeCollectionHTMLReport needs collectionLogRecord,
     * projectDir, reportDir and outputFile; a null outputDir puts the suite pages relative to the
     * working directory.
     */
    public static class CollectionReportGenerationOptions {

        private TestSuiteCollectionLogRecord collectionLogRecord;

        private ReportSettings settings;

        private File projectDir;

        private File reportDir;

        private File outputDir;

        private File outputFile;
    }

    public static class CollectionReportGenerationOptionsBuilder {

        /**
         * As with the suite builder, build hands out this one instance.
         */
        private final CollectionReportGenerationOptions options = new CollectionReportGenerationOptions();

        public static CollectionReportGenerationOptionsBuilder create() {
            return new CollectionReportGenerationOptionsBuilder();
        }

        public CollectionReportGenerationOptionsBuilder collectionLogRecord(
                TestSuiteCollectionLogRecord collectionLogRecord) {
            options.collectionLogRecord = collectionLogRecord;
            return this;
        }

        public CollectionReportGenerationOptionsBuilder settings(ReportSettings settings) {
            options.settings = settings;
            return this;
        }

        public CollectionReportGenerationOptionsBuilder projectDir(File projectDir) {
            options.projectDir = projectDir;
            return this;
        }

        public CollectionReportGenerationOptionsBuilder reportDir(File reportDir) {
            options.reportDir = reportDir;
            return this;
        }

        public CollectionReportGenerationOptionsBuilder outputDir(File outputDir) {
            options.outputDir = outputDir;
            return this;
        }

        public CollectionReportGenerationOptionsBuilder outputFile(File outputFile) {
            options.outputFile = outputFile;
            return this;
        }

        public CollectionReportGenerationOptions build() {
            return options;
        }
    }
}

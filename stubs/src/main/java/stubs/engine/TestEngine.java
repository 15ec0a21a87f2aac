/*
 * Stand-in for the test engine, the outside program that runs a test suite of a project. It reads the execution
 * settings that the console launcher wrote (the argument), the suite file (one test case id a line, "#" starts a
 * comment) and each test case's Groovy script (Scripts/<test case path>/*.groovy), runs the scripts, and writes the
 * execution log into the report folder beside the settings (README, "Execution log format"). A failed assert fails
 * a test case, any other throwable is an error, and what a script prints is logged. Exit code 0 when every test
 * case passed, else 1. A stopped engine (SIGTERM) ends its log with the running test case INCOMPLETE.
 */
package stubs.engine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class TestEngine {

    private static final String TEST_CASES_FOLDER = "Test Cases/";

    private final OutputStream out;

    private final XMLStreamWriter log;

    private boolean testCaseOpen;

    private boolean closed;

    TestEngine(File logFile) throws IOException, XMLStreamException {
        out = new FileOutputStream(logFile);
        log = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
    }

    public static void main(String[] args) throws Exception {
        File settingFile = new File(args[0]).getAbsoluteFile();
        JsonObject general = JsonParser.parseString(Files.readString(settingFile.toPath())).getAsJsonObject()
                .getAsJsonObject("execution").getAsJsonObject("general");
        File projectDir = new File(general.get("projectDir").getAsString());
        String testSuiteId = general.get("testSuite").getAsString();
        List<String> testCaseIds = Files.readAllLines(new File(projectDir, testSuiteId + ".ts").toPath()).stream()
                .map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .collect(Collectors.toList());
        TestEngine engine = new TestEngine(new File(settingFile.getParentFile(), "execution.log"));
        Runtime.getRuntime().addShutdownHook(new Thread(engine::close));
        boolean passed = engine.run(projectDir, testSuiteId, testCaseIds);
        engine.close();
        System.exit(passed ? 0 : 1);
    }

    boolean run(File projectDir, String testSuiteId, List<String> testCaseIds) throws XMLStreamException {
        synchronized (this) {
            log.writeStartDocument("UTF-8", "1.0");
            log.writeStartElement("testSuite");
            log.writeAttribute("id", testSuiteId);
            log.writeAttribute("name", testSuiteId.substring(testSuiteId.lastIndexOf('/') + 1));
            log.writeAttribute("start", String.valueOf(System.currentTimeMillis()));
            property("hostName", hostName());
            flush();
        }
        boolean passed = true;
        for (String testCaseId : testCaseIds) {
            startTestCase(testCaseId);
            String status = "PASSED";
            String message = null;
            String scriptPath = testCaseId.startsWith(TEST_CASES_FOLDER)
                    ? testCaseId.substring(TEST_CASES_FOLDER.length()) : testCaseId;
            File[] scripts = new File(projectDir, "Scripts/" + scriptPath)
                    .listFiles(file -> file.getName().endsWith(".groovy"));
            try (PrintWriter printed = new PrintWriter(new LogWriter(), true)) {
                if (scripts == null || scripts.length == 0) {
                    throw new IOException("No script for the test case in Scripts/" + scriptPath);
                }
                Binding binding = new Binding();
                binding.setProperty("out", printed);
                new GroovyShell(binding).evaluate(scripts[0]);
            } catch (AssertionError e) {
                status = "FAILED";
                message = e.getMessage();
            } catch (Throwable e) {
                status = "ERROR";
                message = e.toString();
            }
            passed &= "PASSED".equals(status);
            endTestCase(status, message);
            System.out.println(testCaseId + ": " + status);
        }
        return passed;
    }

    private synchronized void startTestCase(String testCaseId) throws XMLStreamException {
        if (closed) {
            return;
        }
        log.writeStartElement("testCase");
        log.writeAttribute("id", testCaseId);
        log.writeAttribute("name", testCaseId.substring(testCaseId.lastIndexOf('/') + 1));
        log.writeAttribute("start", String.valueOf(System.currentTimeMillis()));
        testCaseOpen = true;
        flush();
    }

    private synchronized void logLine(String line) {
        if (closed || !testCaseOpen) {
            return;
        }
        try {
            log.writeStartElement("log");
            log.writeAttribute("time", String.valueOf(System.currentTimeMillis()));
            log.writeCharacters(line);
            log.writeEndElement();
            flush();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void endTestCase(String status, String message) throws XMLStreamException {
        if (closed) {
            return;
        }
        end(status, message);
        log.writeEndElement();
        testCaseOpen = false;
        flush();
    }

    private void end(String status, String message) throws XMLStreamException {
        log.writeStartElement("end");
        log.writeAttribute("time", String.valueOf(System.currentTimeMillis()));
        if (status != null) {
            log.writeAttribute("status", status);
        }
        if (message != null) {
            log.writeCharacters(message);
        }
        log.writeEndElement();
    }

    private void property(String name, String value) throws XMLStreamException {
        log.writeStartElement("property");
        log.writeAttribute("name", name);
        log.writeCharacters(value);
        log.writeEndElement();
    }

    private void flush() throws XMLStreamException {
        log.flush();
    }

    /**
     * Ends the log; a test case still running is INCOMPLETE.
     */
    synchronized void close() {
        if (closed) {
            return;
        }
        try {
            if (testCaseOpen) {
                endTestCase("INCOMPLETE", "The run was stopped");
            }
            end(null, null);
            log.writeEndElement();
            log.writeEndDocument();
            log.close();
            out.close();
        } catch (XMLStreamException | IOException e) {
            e.printStackTrace();
        }
        closed = true;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /**
     * Logs each line a script prints.
     */
    private class LogWriter extends Writer {

        private final StringBuilder line = new StringBuilder();

        @Override
        public void write(char[] chars, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                if (chars[i] == '\n') {
                    logLine(line.toString());
                    line.setLength(0);
                } else if (chars[i] != '\r') {
                    line.append(chars[i]);
                }
            }
        }

        /**
         * Logs the part of a line printed so far.
         */
        @Override
        public void flush() {
            if (line.length() > 0) {
                logLine(line.toString());
                line.setLength(0);
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}

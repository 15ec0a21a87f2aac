/*
 * Drives the console entry point end to end with command-line arguments and checks the exit codes
 * it returns and the reports it writes. One ConsoleMain and one temporary project are built once
 * in start and shared by both tests. The project holds a .prj marker and a Smoke suite that lists
 * one test case. Each test sets the launcher-name system property itself before launching. The
 * reporting test writes an execution log by hand, then runs reporting mode first on a single suite
 * folder and then on the whole collection folder.
 */
package com.evvania.katalon.console.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleMainTest {

    @TempDir
    static Path dir;

    static Path project;

    static ConsoleMain consoleMain;

    @BeforeAll
    static void start() throws Exception {
        consoleMain = ConsoleApplication.start();
        // The project lives in a subfolder, so dir.resolve("none") names a sibling path that does
        // not exist.
        project = Files.createDirectories(dir.resolve("project"));
        Files.createFile(project.resolve("demo.prj"));
        Files.createDirectories(project.resolve("Test Suites"));
        Files.writeString(project.resolve("Test Suites/Smoke.ts"), "Test Cases/Login\n");
    }

    private static int launch(String... args) {
        return consoleMain.launch(args);
    }

    @Test
    void exitCodes() {
        // With the launcher-name property cleared, even a valid project path is expected to give
        // 4; the next line sets the property for every later call.
        System.clearProperty("eclipse.launcher.name");
        assertEquals(4, launch("-projectPath=" + project));
        System.setProperty("eclipse.launcher.name", "katalonc");
        // This and the next two calls each lack a usable project: no -projectPath at all, a folder
        // that does not exist, or the option given without a value; all three are expected to give
        // 5.
        assertEquals(5, launch("-testSuitePath=Test Suites/Smoke"));
        assertEquals(5, launch("-projectPath=" + dir.resolve("none")));
        assertEquals(5, launch("-testSuitePath=Test Suites/Smoke", "-projectPath"));
        // A properties file that does not exist and a suite path with no matching .ts file both
        // give 4, not the 5 of the missing-project cases above.
        assertEquals(4, launch("-projectPath=" + project, "-propertiesFile=" + dir.resolve("none.properties")));
        assertEquals(4, launch("-projectPath=" + project, "-testSuitePath=Test Suites/None"));
        // an unknown mode runs the suite; the licence is refused before anything runs
        assertEquals(2, launch("-mode=bogus", "-projectPath=" + project, "-testSuitePath=Test Suites/Smoke",
                "-unknownOption=1"));
    }

    @Test
    void reportingExportsEachFormat() throws IOException {
        System.setProperty("eclipse.launcher.name", "katalonc");
        Path collection = project.resolve("Reports/20240102_030405");
        Path smoke = Files.createDirectories(collection.resolve("Smoke"));
        // Login runs twice, FAILED then PASSED, so only its later run counts; Pay has no end
        // element and counts as incomplete, which gives the totals 3, 1 passed, 1 failed, 1
        // incomplete checked below.
        Files.writeString(smoke.resolve("execution.log"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <testSuite id="Test Suites/Smoke" name="Smoke" start="1000">
                  <property name="hostName">ci-01</property>
                  <testCase id="Test Cases/Login" name="Login" start="1100">
                    <end time="1200" status="FAILED">first try</end>
                  </testCase>
                  <testCase id="Test Cases/Login" name="Login" start="1300">
                    <log time="1350">opened, page</log>
                    <end time="1400" status="PASSED"/>
                  </testCase>
                  <testCase id="Test Cases/Cart" name="Cart" start="1500">
                    <end time="1900" status="FAILED">expected 2 but was 3</end>
                  </testCase>
                  <testCase id="Test Cases/Pay" name="Pay" start="2000">
                    <log time="2100">paying</log>
                  </testCase>
                </testSuite>
                """);
        // The file asks for execution mode, so reporting can only win through the command line,
        // and there it is given with spaces and mixed case.
        Files.writeString(dir.resolve("console.properties"),
                "mode=execution\nprojectPath=" + project + "\nreportFolder=Reports/20240102_030405/Smoke\n");
        // the command line wins over the arguments file
        assertEquals(0, launch("-mode= Reporting ", "-propertiesFile=" + dir.resolve("console.properties")));

        String html = Files.readString(smoke.resolve("Smoke.html"));
        assertTrue(html.contains("expected 2 but was 3") && html.contains("ci-01") && html.contains("INCOMPLETE"));
        List<String> summary = Files.readAllLines(smoke.resolve("Smoke.csv"));
        // Two leading lines, the second holding the suite totals, and then one line for each final
        // test case (Login, Cart, Pay): 2 + 3 = 5.
        assertEquals(5, summary.size());
        assertTrue(summary.get(1).endsWith("\"3 total, 1 passed, 1 failed, 0 error, 1 incomplete\""));
        assertTrue(summary.get(2).startsWith("Test Case,Login,") && summary.get(2).endsWith(",PASSED,"));
        List<String> details = Files.readAllLines(smoke.resolve("Smoke.details.csv"));
        assertEquals(7, details.size());
        assertTrue(details.get(3).startsWith("Log,,,") && details.get(3).endsWith(",,\"opened, page\""));
        assertTrue(details.get(4).endsWith(",0.400,FAILED,expected 2 but was 3"));
        assertTrue(details.get(5).contains(",INCOMPLETE,"));
        // Only the first four bytes are compared, the signature every PDF file starts with.
        assertEquals("%PDF", new String(Files.readAllBytes(smoke.resolve("Smoke.pdf")), 0, 4));

        // This time reportFolder names the collection folder itself, which is expected to yield an
        // index that links each suite's HTML copied beside it.
        assertEquals(0, launch("-mode=reporting", "-projectPath=" + project,
                "-reportFolder=" + collection));
        assertTrue(Files.readString(collection.resolve("index.html")).contains("href=\"Smoke.html\""));
        assertTrue(Files.isRegularFile(collection.resolve("Smoke.html")));
    }
}

package com.evvania.katalon.execution.launcher;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs a test suite in a test engine process. The launcher writes the execution settings of the run into the
 * report folder, starts the engine on them and lets it write the execution log beside them.
 */
public class ConsoleLauncher {

    public static final String EXECUTION_SETTING_FILE_NAME = "execution.properties";

    /**
     * The system property that names the main class of the test engine.
     */
    public static final String TEST_ENGINE_PROPERTY = "testEngine";

    public static final String DEFAULT_TEST_ENGINE = "stubs.engine.TestEngine";

    public enum LauncherStatus {
        WAITING, RUNNING, TERMINATED
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long order = SEQUENCE.incrementAndGet();

    private final TestSuiteEntity testSuite;

    private final IRunConfiguration runConfiguration;

    private final File reportFolder;

    private Process process;

    public ConsoleLauncher(TestSuiteEntity testSuite, IRunConfiguration runConfiguration, File reportFolder) {
        this.testSuite = testSuite;
        this.runConfiguration = runConfiguration;
        this.reportFolder = reportFolder;
    }

    public String getName() {
        return testSuite.getIdForDisplay() + " - " + runConfiguration.getName();
    }

    /**
     * Launchers sort in the order they were made.
     */
    public long getOrder() {
        return order;
    }

    public File getReportFolder() {
        return reportFolder;
    }

    public synchronized void start() throws IOException {
        reportFolder.mkdirs();
        File settingFile = new File(reportFolder, EXECUTION_SETTING_FILE_NAME);
        Files.writeString(settingFile.toPath(),
                new GsonBuilder().setPrettyPrinting().create().toJson(getExecutionSettings()), StandardCharsets.UTF_8);
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(System.getProperty(TEST_ENGINE_PROPERTY, DEFAULT_TEST_ENGINE));
        command.add(settingFile.getAbsolutePath());
        process = new ProcessBuilder(command).inheritIO().start();
    }

    /**
     * {"Name": run configuration, "execution": {"general": {the run configuration's properties, projectDir,
     * testSuite}}}
     */
    private Map<String, Object> getExecutionSettings() {
        Map<String, Object> general = new LinkedHashMap<>(runConfiguration.getProperties());
        general.put("projectDir", runConfiguration.getProjectDir());
        general.put("testSuite", testSuite.getIdForDisplay());
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("Name", runConfiguration.getName());
        settings.put("execution", Map.of("general", general));
        return settings;
    }

    /**
     * Asks the engine and what it started to end; the engine closes its log first.
     */
    public synchronized void stop() {
        if (process != null && process.isAlive()) {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }

    public synchronized LauncherStatus getStatus() {
        if (process == null) {
            return LauncherStatus.WAITING;
        }
        return process.isAlive() ? LauncherStatus.RUNNING : LauncherStatus.TERMINATED;
    }

    /**
     * Waits for the engine to end; its exit code: 0 when every test case passed.
     */
    public int waitFor() throws InterruptedException {
        Process started;
        synchronized (this) {
            started = process;
        }
        return started.waitFor();
    }
}

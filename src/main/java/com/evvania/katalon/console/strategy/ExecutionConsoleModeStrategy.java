/*
 * Runs one test suite from the console and returns the test engine's exit code. execute checks the
 * project path, the test suite path and the suite file, and only then activates the licence, so a
 * wrong argument fails before a licence is taken. launch opens the project, builds the suite
 * entity and passes each given console option to its contributor or integration. It then picks the
 * run configuration, launches the engine into a report folder stamped with the time, waits for it,
 * and hands the parsed results to each active report integration. The project is closed in a
 * finally block, whether the run ends normally or with an exception.
 */
package com.evvania.katalon.console.strategy;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.console.handlers.ActivationHandler;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.collector.ContributionCollector;
import com.evvania.katalon.execution.configuration.DefaultRunConfiguration;
import com.evvania.katalon.execution.configuration.contributor.IRunConfigurationContributor;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException.ConsoleArgument;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;
import com.evvania.katalon.execution.launcher.ConsoleLauncher;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.integration.testcloud.provider.TestCloudConfigurationProvider;
import com.evvania.katalon.logging.LogUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Runs a test suite of a project: -projectPath, -testSuitePath, and -browserType when a run configuration
 * contributor builds the run configuration; the options of the contributors and integrations go to them. Nothing
 * runs before the licence is activated.
 */
public class ExecutionConsoleModeStrategy implements ConsoleModeStrategy {

    /**
     * Name of the folder under the project that holds every run's reports, laid out as
     * Reports/yyyyMMdd_HHmmss/<suite name>.
     */
    public static final String REPORT_FOLDER_NAME = "Reports";

    @Inject
    private ActivationHandler activator;

    @Override
    public int execute(ConsoleLauncherEntity consoleLauncherEntity) throws Exception {
        // Throws a PROJECT argument error when -projectPath is missing or names no project, so the
        // getProjectFile call below is never given an unknown path.
        String projectPath = getProjectPath(consoleLauncherEntity);
        String testSuitePath = consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.TEST_SUITE_PATH_OPTION);
        if (testSuitePath == null) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.TEST_SUITE,
                    ExecutionMessageConstants.CONSOLE_MISSING_TEST_SUITE);
        }
        // Only checks that the suite file exists and ignores the returned file; this runs before
        // activate so that a wrong suite path fails without taking a licence.
        getTestSuiteFile(ProjectController.getInstance().getProjectFile(projectPath).getParentFile(), testSuitePath);

        // Throws ExecutionException when the API key is missing or refused, in which case nothing
        // below runs.
        activator.activate();

        return launch(consoleLauncherEntity, projectPath, testSuitePath);
    }

    /**
     * The project the -projectPath option names; a missing or wrong one is a PROJECT argument error.
     */
    static String getProjectPath(ConsoleLauncherEntity consoleLauncherEntity) throws InvalidConsoleArgumentException {
        String projectPath = consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.PROJECT_PATH_OPTION);
        if (projectPath == null) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.PROJECT,
                    ExecutionMessageConstants.CONSOLE_MISSING_PROJECT);
        }
        // getProjectFile returning null is what marks the path as naming no project.
        if (ProjectController.getInstance().getProjectFile(projectPath) == null) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.PROJECT,
                    MessageFormat.format(ExecutionMessageConstants.CONSOLE_INVALID_PROJECT, projectPath));
        }
        return projectPath;
    }

    private static File getTestSuiteFile(File projectFolder, String testSuitePath)
            throws InvalidConsoleArgumentException {
        // The suite extension is appended when the path lacks it, so "Test Suites/Smoke" and the
        // same path with the extension name the same file.
        String path = testSuitePath.endsWith(TestSuiteEntity.FILE_EXTENSION) ? testSuitePath
                : testSuitePath + TestSuiteEntity.FILE_EXTENSION;
        File testSuiteFile = new File(projectFolder, path);
        // isFile is false both for a missing path and for a directory, and either case is a
        // TEST_SUITE argument error.
        if (!testSuiteFile.isFile()) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.TEST_SUITE,
                    MessageFormat.format(ExecutionMessageConstants.CONSOLE_INVALID_TEST_SUITE, testSuitePath));
        }
        return testSuiteFile;
    }

    /**
     * The run itself, behind the licence check: opens the project, builds the run configuration, launches the
     * test engine on the suite and waits for it, then hands the results to the report integrations.
     * 
     * @return the exit code of the test engine
     */
    int launch(ConsoleLauncherEntity consoleLauncherEntity, String projectPath, String testSuitePath)
            throws Exception {
        // Opens the project; every step after this is inside the try block so that closeProject in
        // the finally block always runs.
        ProjectEntity project = ProjectController.getInstance().openProject(projectPath);
        try {
            TestSuiteEntity testSuite = new TestSuiteEntity();
            // The suite file is resolved again, this time against the folder of the opened
            // project.
            File testSuiteFile = getTestSuiteFile(new File(project.getFolderLocation()), testSuitePath);
            testSuite.setProject(project);
            testSuite.setLocation(testSuiteFile.getAbsolutePath());
            // The entity name drops a trailing ".ts", so "Smoke.ts" becomes "Smoke", and that name
            // is also the last part of the report folder.
            testSuite.setName(testSuiteFile.getName().replaceFirst("\\.ts$", ""));

            TestCloudConfigurationProvider
                    .setApiKey(consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.API_KEY_OPTION));
            // Runs before getRunConfiguration, so a contributor already holds the values of its
            // options when it is asked for the run configuration.
            setConsoleOptions(consoleLauncherEntity);
            IRunConfiguration runConfiguration = getRunConfiguration(consoleLauncherEntity, project);

            // The timestamp has a resolution of one second, so two runs of the same suite that
            // start in the same second get the same folder.
            File reportFolder = new File(project.getFolderLocation(), REPORT_FOLDER_NAME + File.separator
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + File.separator
                    + testSuite.getName());
            ConsoleLauncher launcher = new ConsoleLauncher(testSuite, runConfiguration, reportFolder);
            LogUtil.printOutputLine("Start " + launcher.getName() + ", report folder " + reportFolder);
            LauncherManager.getInstance().addLauncher(launcher);
            // Blocks until the test engine ends, and its exit code becomes the result of the
            // console run.
            int exitCode = launcher.waitFor();
            LogUtil.printOutputLine("End " + launcher.getName() + ", exit code " + exitCode);

            // The upload comes after the exit code is taken, and uploadResults catches every
            // exception, so a failing integration never changes the exit code.
            uploadResults(testSuite, reportFolder);
            return exitCode;
        } finally {
            ProjectController.getInstance().closeProject();
        }
    }

    private void setConsoleOptions(ConsoleLauncherEntity consoleLauncherEntity) throws Exception {
        // Only options that were given on the command line are passed on; a contributor keeps its
        // own state for any option that is absent.
        for (IRunConfigurationContributor contributor : ContributionCollector.getRunConfigurationContributors()) {
            for (ConsoleOption<?> option : contributor.getConsoleOptionList()) {
                // getOptionValue turns a value that cannot be converted to the option's declared
                // type into an argument error, and that error stops the run here.
                String value = consoleLauncherEntity.getOptionValue(option.getOption());
                if (value != null) {
                    contributor.setArgumentValue(option, value);
                }
            }
        }
        for (ReportIntegrationContribution integration : ContributionCollector.getReportIntegrationContributions()) {
            for (ConsoleOption<?> option : integration.getConsoleOptionList()) {
                String value = consoleLauncherEntity.getOptionValue(option.getOption());
                if (value != null) {
                    integration.setArgumentValue(option, value);
                }
            }
        }
    }

    private IRunConfiguration getRunConfiguration(ConsoleLauncherEntity consoleLauncherEntity, ProjectEntity project)
            throws Exception {
        String browserType = consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.BROWSER_TYPE_OPTION);
        // Without -browserType the run uses the default configuration for the project folder, and
        // no contributor is consulted.
        if (browserType == null) {
            return new DefaultRunConfiguration(project.getFolderLocation());
        }
        for (IRunConfigurationContributor contributor : ContributionCollector.getRunConfigurationContributors()) {
            // Ids are compared ignoring case and the first match wins, so -browserType=chrome
            // selects a contributor whose id is "Chrome".
            if (contributor.getId().equalsIgnoreCase(browserType)) {
                return contributor.getRunConfiguration(project.getFolderLocation());
            }
        }
        // Reached only when -browserType is given and no contributor id matches it.
        throw new InvalidConsoleArgumentException(ConsoleArgument.OPTION,
                MessageFormat.format(ExecutionMessageConstants.CONSOLE_UNKNOWN_BROWSER_TYPE, browserType));
    }

    private void uploadResults(TestSuiteEntity testSuite, File reportFolder) {
        for (ReportIntegrationContribution integration : ContributionCollector.getReportIntegrationContributions()) {
            try {
                // The report log is parsed separately for each active integration, and an
                // integration that is not active for this suite causes no parsing at all.
                if (integration.isIntegrationActive(testSuite)) {
                    TestSuiteLogRecord suiteLogRecord = ReportWriterUtil
                            .parseTestSuiteLog(reportFolder.getAbsolutePath());
                    integration.uploadTestSuiteResult(suiteLogRecord);
                }
            } catch (Exception e) {
                // A failure in one integration is logged under the suite's display id, and the
                // loop goes on with the next integration.
                LogUtil.printAndLogError(e, MessageFormat.format(ExecutionMessageConstants.CONSOLE_INTEGRATION_FAILED,
                        testSuite.getIdForDisplay()));
            }
        }
    }
}

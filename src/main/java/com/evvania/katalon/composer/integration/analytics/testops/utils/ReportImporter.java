/*
 * Downloads the report archive of a TestOps execution and unpacks it into the project's
 * downloaded-reports folder, inside a cancelable Eclipse Job. beginImport records one job per
 * execution id in a static map shared by every instance, so asking again for the same id returns
 * the running job instead of starting another. Each job builds an importer with the credentials
 * stored for the currently open project and calls start. start downloads the zip, which fills the
 * first half of 100 monitor units, then extracts it, renames its single top folder with the
 * execution id appended, moves it into place and posts an explorer refresh. Failures are logged
 * and shown in a dialog, and the job's map entry is removed whether it succeeds or fails.
 */
package com.evvania.katalon.composer.integration.analytics.testops.utils;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.dialogs.MultiStatusErrorDialog;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.integration.analytics.testops.constants.TestOpsStringConstants;
import com.evvania.katalon.composer.integration.analytics.testops.exception.DownloadFailedException;
import com.evvania.katalon.composer.integration.analytics.testops.exception.ExtractFileFailedException;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.internal.ZipUtil;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.integration.analytics.providers.ApiRequestDownloader;
import com.evvania.katalon.integration.analytics.providers.AuthenticationInfo;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ReportImporter {

    /**
     * Filled by buildResourcePath with the execution id, so id 42 gives
     * "api/v1/executions/42/download-file", a path that the downloader requests with authInfo.
     */
    private static final String EXECUTION_REPORT_DOWNLOAD_TEMPLATE = "api/v1/executions/%d/download-file";

    /**
     * Matched in belongsTo, so Eclipse job manager family queries such as find or cancel can
     * select these import jobs.
     */
    public static final String JOB_FAMILY_DOWNLOAD_REPORT = "katalon.composer.analytics.testops.report.download";

    private static final String REPORT_FOLDER_NAME = "Reports";

    private static final String DOWNLOADED_REPORT_FOLDER_NAME = "Downloaded From Katalon TestOps";

    /**
     * Holds at most one job per execution id; an entry is added before its job is scheduled and
     * removed when its run ends, or all at once by cancelAllJob.
     */
    private static final Map<Long, Job> activeJobs = new HashMap<>();

    private AnalyticsExecution execution;

    private ProjectEntity toProject;

    private IProgressMonitor monitor;

    private AuthenticationInfo authInfo;

    private ApiRequestDownloader downloader;

    private File reportZipFile;

    private File downloadedReportFolder;

    public AnalyticsExecution getExecution() {
        return execution;
    }

    public void setExecution(AnalyticsExecution execution) {
        this.execution = execution;
    }

    public ProjectEntity getToProject() {
        return toProject;
    }

    public void setToProject(ProjectEntity toProject) {
        this.toProject = toProject;
    }

    public IProgressMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public AuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthenticationInfo authInfo) {
        this.authInfo = authInfo;
    }

    public File getReportZipFile() {
        return reportZipFile;
    }

    public void setReportZipFile(File reportZipFile) {
        this.reportZipFile = reportZipFile;
    }

    public File getDownloadedReportFolder() {
        return downloadedReportFolder;
    }

    public void setDownloadedReportFolder(File downloadedReportFolder) {
        this.downloadedReportFolder = downloadedReportFolder;
    }

    /**
     * Takes every collaborator explicitly; the downloader is still created only inside
     * downloadReport.
     */
    public ReportImporter(AnalyticsExecution execution, ProjectEntity toProject, IProgressMonitor monitor,
            AuthenticationInfo authInfo, File reportZipFile, File downloadedReportFolder) {
        this.execution = execution;
        this.toProject = toProject;
        this.monitor = monitor;
        this.authInfo = authInfo;
        this.reportZipFile = reportZipFile;
        this.downloadedReportFolder = downloadedReportFolder;
    }

    /**
     * Used by the jobs: credentials come from the open project's settings, and the target folder
     * is <project>/Reports/Downloaded From Katalon TestOps; reportZipFile stays null until start
     * downloads it.
     */
    private ReportImporter(AnalyticsExecution execution, ProjectEntity toProject, IProgressMonitor monitor) {
        this.execution = execution;
        this.toProject = toProject;
        this.monitor = monitor;
        this.authInfo = getDefaultAuthenticationInfo();
        this.downloadedReportFolder = Paths.get(
                toProject.getFolderLocation(), REPORT_FOLDER_NAME, DOWNLOADED_REPORT_FOLDER_NAME).toFile();
    }

    public void start() throws DownloadFailedException, ExtractFileFailedException, FileNotFoundException {

        monitor.beginTask(TestOpsStringConstants.TASK_IMPORT_REPORT, 100);

        reportZipFile = downloadReport();

        // A missing file is an error only when the user did not cancel; a cancelled download may
        // return null or no file, and then the next check ends the run quietly.
        if (!monitor.isCanceled() && (reportZipFile == null || !reportZipFile.exists())) {
            throw new FileNotFoundException(TestOpsStringConstants.MSG_FILE_NOT_FOUND);
        }

        if (reportZipFile != null) {
            // The zip is kept on disk until the JVM exits rather than deleted after extraction.
            reportZipFile.deleteOnExit();
        }

        // If the user switched to another project during the download, extraction is skipped
        // without an error.
        if (monitor.isCanceled()
                || !ProjectController.getInstance().getCurrentProject().getId().equals(toProject.getId())) {
            return;
        }

        monitor.subTask(TestOpsStringConstants.TASK_EXTRACTING_FILES);
        
        // A false result means a report with the same name already exists, so no work is added and
        // no refresh is posted.
        if (extractReportFiles()) {
            monitor.worked(50);
            notifyReportChanges();
        }
    }

    public File downloadReport() throws DownloadFailedException {

        AtomicInteger worked = new AtomicInteger(0);
        AtomicBoolean isUndefinedLength = new AtomicBoolean(false);
        
        downloader = new ApiRequestDownloader(buildResourcePath(), authInfo, monitor);

        downloader.subcribeBeforeDownloadStarted((contentLength) -> {
            isUndefinedLength.set(true);
        });

        // Total is -1 when the length is unknown; then only the downloaded size is shown and no
        // work units are reported.
        downloader.subcribeDownloadProgressChanged((total, downloaded) -> {
            String sDownloaded = FileUtils.byteCountToDisplaySize(downloaded);
            String sTotal = total == -1 ? "" : "/" + FileUtils.byteCountToDisplaySize(total);
            getMonitor().subTask(TestOpsStringConstants.TASK_DOWNLOAD_FILES + ": " + sDownloaded + sTotal);
            if (total != -1) {
                // download accounts for the first half of the 100 work units
                int currrentPercent = (int) ((downloaded * 100.0) / (total * 2));
                // For total 200 MB and downloaded 100 MB, 100*100/400 gives 25, and only the
                // difference from the previous value is reported, so the sum never passes 50.
                monitor.worked(currrentPercent - worked.get());
                worked.set(currrentPercent);
            }
        });

        try {
            return downloader.download();
        } catch (Exception e) {
            // Any failure from the downloader, whatever its type, is wrapped so callers handle a
            // single exception type.
            throw new DownloadFailedException(TestOpsStringConstants.MSG_EXCEPTION_DOWNLOAD_FAILED, e);
        }
    }

    public boolean extractReportFiles() throws ExtractFileFailedException {
        try {
            // extract
            File tmpDir = Files.createTempDirectory("katalon_download_").toFile();
            ZipUtil.extract(reportZipFile, tmpDir);

            // The archive must unpack to exactly one top entry; anything else is treated as a
            // corrupt report.
            if (tmpDir.listFiles().length != 1) {
                throw new Exception(TestOpsStringConstants.MSG_FILE_CORRUPTED);
            }

            // rename it to include execution id at the end
            File reportFolder = tmpDir.listFiles()[0];
            // Adds the execution id as a suffix beside the original folder, so a folder "report"
            // for id 7 becomes "report_7" in the same temp directory.
            File processedReport = new File(new StringBuilder(reportFolder.getAbsolutePath())
                    .append("_")
                    .append(execution.getId())
                    .toString());

            // Scheduled before the rename and move, so the temp directory is removed at exit even
            // when a later step throws.
            FileUtils.forceDeleteOnExit(tmpDir);

            if (!reportFolder.renameTo(processedReport)) {
                throw new Exception(TestOpsStringConstants.MSG_CANNOT_PROCESS_FILE);
            }

            // The duplicate check uses the renamed name; on a match the warning is shown on the UI
            // thread and the extracted copy is left in the temp directory.
            if (Files.exists(Paths.get(downloadedReportFolder.getAbsolutePath(), processedReport.getName()))) {
                UISynchronizeService.syncExec(() -> {
                    MessageBox confirmBox = new MessageBox(Display.getCurrent()
                            .getActiveShell(), SWT.OK | SWT.ICON_WARNING);
                    confirmBox.setText(TestOpsStringConstants.MSG_REPORT_DUPPLICATE_TITLE);
                    confirmBox.setMessage(TestOpsStringConstants.MSG_REPORT_DUPPLICATE_MESSAGE);
                    confirmBox.open();
                });
                return false;
            }

            // With createDestDir true the downloaded-reports folder is created if it does not
            // exist yet.
            FileUtils.moveDirectoryToDirectory(processedReport, downloadedReportFolder, true);
            return true;

        } catch (Exception e) {
            // Every failure above, including the corrupt-file and rename cases, leaves here
            // wrapped in this exception.
            throw new ExtractFileFailedException(TestOpsStringConstants.MSG_EXEPTION_EXTRACT_FAILED, e);
        }
    }

    private String buildResourcePath() {
        return String.format(EXECUTION_REPORT_DOWNLOAD_TEMPLATE, execution.getId());
    }

    /**
     * Reads the settings of the currently open project, not of toProject.
     */
    public AuthenticationInfo getDefaultAuthenticationInfo() {
        AnalyticsSettingStore analyticsSettingStore = new AnalyticsSettingStore(
                ProjectController.getInstance().getCurrentProject().getFolderLocation());
        return new AuthenticationInfo(analyticsSettingStore.getServerEndpoint(), analyticsSettingStore.getEmail(),
                analyticsSettingStore.getPassword());
    }

    public void notifyReportChanges() {
        EventBrokerSingleton.getInstance().getEventBroker().post("EXPLORER/REFRESH", null);
    }

    /**
     * Begins a job to import a report from an execution
     * 
     * @param execution execution linked to the downloaded report
     * @param toProject the project the report will be imported to
     * @return a cancelable job that import the report
     */
    public static Job beginImport(AnalyticsExecution execution, ProjectEntity toProject) {

        // Null arguments fail here, before the map lookup uses the execution id.
        Objects.requireNonNull(execution);
        Objects.requireNonNull(toProject);

        // prevents duplicated job
        if (activeJobs.containsKey(execution.getId())) {
            // focus progress view
            try {
                // Brings the progress view forward for the job already running; a failure here is
                // only logged, and the existing job is still returned.
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
                        "org.eclipse.ui.views.ProgressView"); //$NON-NLS-1$
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
            return activeJobs.get(execution.getId());
        }

        // setup new job
        Job downloadJob = new Job(MessageFormat.format(TestOpsStringConstants.JOB_IMPORT_REPORT,
                String.valueOf(execution.getOrder()))) {

            @Override
            public boolean belongsTo(Object family) {
                return JOB_FAMILY_DOWNLOAD_REPORT.equals(family);
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ReportImporter importer = new ReportImporter(execution, toProject, monitor);
                    importer.start();
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    LoggerSingleton.logError(e);
                    UISynchronizeService.syncExec(() -> {
                        MultiStatusErrorDialog.showErrorDialog(e,
                                TestOpsStringConstants.MSG_EXCEPTION_IMPORT_FAILED, e.getMessage());
                    });
                    return Status.CANCEL_STATUS;
                } finally {
                    // Runs on success and on failure, so the map entry is always freed and the
                    // same execution can be imported again.
                    monitor.done();
                    removeJob(execution);
                }
            }

        };

        // Marks the job as user-initiated, so Eclipse shows it in the progress UI.
        downloadJob.setUser(true);
        // The entry is stored before schedule, so a job that finishes at once cannot call
        // removeJob before its entry exists and leave a stale one behind.
        activeJobs.put(execution.getId(), downloadJob);
        downloadJob.schedule();

        return downloadJob;
    }

    public static Job removeJob(AnalyticsExecution execution) {
        // Returns the removed job, or null if none was recorded for that id.
        return activeJobs.remove(execution.getId());
    }

    public static void cancelAllJob() {
        // Only requests cancellation; jobs still running later call removeJob on the cleared map,
        // which returns null, and the same ids can be imported again at once.
        activeJobs.values().forEach(job -> job.cancel());
        activeJobs.clear();
    }
}

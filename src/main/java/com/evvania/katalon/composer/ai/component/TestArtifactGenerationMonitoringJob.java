/*
 * Drives one AI test generation task in the background. It checks admin connectivity, submits the
 * payload, selected endpoints and test object maps through the controller, and then polls the task
 * every five seconds. Each endpoint that reaches completed is fetched once, recorded and sent to
 * the dialog, which also gets connectivity, failure and task updates on the UI thread. The dialog
 * and the three inputs are read in run, so their setters should be called before the job is
 * scheduled. The job ends when the monitor is cancelled, the task or an endpoint is cancelled, or
 * every endpoint has completed.
 */
package com.evvania.katalon.composer.ai.component;

import com.evvania.katalon.ai.core.model.ApiEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpointStatus;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTask;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTaskStatus;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTestObjectMap;
import com.evvania.katalon.ai.core.model.exception.TestArtifactGenerationException;
import com.evvania.katalon.ai.core.services.ITestArtifactGenerationController;
import com.evvania.katalon.composer.ai.generation.dialogs.TestArtifactGenerationDialog;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.services.IAdminService;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.progress.IProgressConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestArtifactGenerationMonitoringJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(TestArtifactGenerationMonitoringJob.class);

    @Inject
    private IAdminService adminService;

    /**
     * Endpoints already fetched and reported, keyed by endpoint id; its size is compared with the
     * task's endpoint count to detect completion.
     */
    private Map<String, TestArtifactGenerationEndpoint> completedEndpoints = new HashMap<>();

    @Inject
    private ITestArtifactGenerationController controller;

    private TestArtifactGenerationDialog dialog;

    /**
     * Result returned once the polling loop breaks.
     */
    private IStatus status;

    private TestArtifactGenerationTask task;

    String payload;
    List<ApiEndpoint> selectedApiEndPoints;
    List<TestArtifactGenerationTestObjectMap> testObjectMaps;

    public TestArtifactGenerationMonitoringJob(String name) {
        super(name);
    }

    /**
     * True only when the given job has PROPERTY_IN_DIALOG set to true; an unset property counts as
     * false.
     */
    public boolean isModal(Job job) {
        Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
        if (isModal == null) {
            return false;
        }
        return isModal.booleanValue();
    }


    public void setDialog(TestArtifactGenerationDialog dialog) {
        this.dialog = dialog;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSelectedApiEndPoints(List<ApiEndpoint> selectedApiEndPoints) {
        this.selectedApiEndPoints = selectedApiEndPoints;
    }

    public void setTestObjectMaps(List<TestArtifactGenerationTestObjectMap> testObjectMaps) {
        this.testObjectMaps = testObjectMaps;
    }


    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The action lets the progress view reopen the dialog, and it runs on the UI thread
        // because it touches widgets.
        setProperty(IProgressConstants.ICON_PROPERTY, Dialog.getImage("genai/auto_generate_testcase_ai.png"));
        setProperty(IProgressConstants.ACTION_PROPERTY, new Action("View generation progress") {
            @Override
            public void run() {
                UISynchronizeService.syncExec(() -> dialog.show());
            }
        });

        boolean isOnline = false;
        try {
            UISynchronizeService.syncExec(() -> dialog.setConnectivityStatus(ConnectivityStatus.CHECKING));
            // Any exception from the connection test is logged and treated as offline, so the job
            // ends with a DISCONNECTED warning before anything is submitted.
            isOnline = adminService.testAdminConnection();
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        if (!isOnline) {
            UISynchronizeService.syncExec(() -> dialog.setConnectivityStatus(ConnectivityStatus.DISCONNECTED));
            return Status.warning("DISCONNECTED");
        }

        UISynchronizeService.syncExec(() -> dialog.setConnectivityStatus(ConnectivityStatus.CONNECTED));
        try {
            // A failed submission marks the dialog as failed and ends the job with a SUBMIT
            // warning.
            task = controller.submitTask(payload, selectedApiEndPoints, testObjectMaps);
        } catch (TestArtifactGenerationException e) {
            logger.error(e.getMessage());
            UISynchronizeService.syncExec(() -> dialog.setGenerationFailedStatus());
            return Status.warning("SUBMIT");
        }
        UISynchronizeService.syncExec(() -> dialog.setGenerationTask(task));

        // Total work equals the number of endpoints, and each completed endpoint adds one unit.
        monitor.beginTask("Generate tests using AI...", task.getEndpoints().size());
        while (true) {
            // Cancellation is checked before and after the five-second sleep, so a cancel during
            // the wait ends the job without another poll.
            if (monitor.isCanceled()) {
                status = Status.CANCEL_STATUS;
                break;
            }
            // Wait for 5 seconds
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
            }
            if (monitor.isCanceled()) {
                status = Status.CANCEL_STATUS;
                break;
            }
            try {
                // If the refresh fails, the previous task value is kept and the next cycle
                // retries.
                task = controller.getTask(task.getId());
            } catch (TestArtifactGenerationException e) {
                logger.error("Cannot get generation task: " + task.getId(), e);
                continue;
            }
            if (task.getStatus() == TestArtifactGenerationTaskStatus.CANCELLED) {
                status = Status.CANCEL_STATUS;
                break;
            }
            for (TestArtifactGenerationEndpoint endpoint : task.getEndpoints()) {
                // A cancel here only stops the inner scan. The completion check below may still
                // end with OK; otherwise the next outer check replaces this with CANCEL_STATUS.
                if (monitor.isCanceled()) {
                    status = Status.OK_STATUS;
                    break;
                }
                // This local shadows the status field, so the field is written through
                // this.status.
                TestArtifactGenerationEndpointStatus status = endpoint.getStatus();
                if (status == TestArtifactGenerationEndpointStatus.CANCELLED) {
                    this.status = Status.CANCEL_STATUS;
                    // A cancelled endpoint never completes, so the job ends here.
                    return this.status;
                }
                if (completedEndpoints.containsKey(endpoint.getId())) { // avoid calling multiple times
                    continue;
                }
                if (status != TestArtifactGenerationEndpointStatus.COMPLETED) { // do not call if not completed
                    continue;
                }
                try {
                    // The full endpoint is fetched only once it is completed and not yet recorded;
                    // a failed fetch leaves it unrecorded, so the next poll retries it.
                    endpoint = controller.getEndpoint(task.getId(), endpoint.getId());
                } catch (TestArtifactGenerationException e) {
                    logger.error("Cannot get endpoint generation: " + endpoint.getId(), e);
                    continue;
                }
                if (status == TestArtifactGenerationEndpointStatus.COMPLETED) {
                    completedEndpoints.put(endpoint.getId(), endpoint);
                    // Copied to an effectively final variable for the lambda; asyncExec lets
                    // polling continue without waiting for the dialog update.
                    TestArtifactGenerationEndpoint finalEndpoint = endpoint;
                    UISynchronizeService.asyncExec(() -> dialog.updateEndpointStatus(task, finalEndpoint));
                    monitor.worked(1);
                }
            }
            // Done when every endpoint is recorded. For example, with three endpoints, two
            // completing on one poll and one on a later poll, the map reaches size three and the
            // job returns OK.
            if (completedEndpoints.size() == task.getEndpoints().size()) {
                status = Status.OK_STATUS;
                break;
            }

        }

        return status;
    }
}

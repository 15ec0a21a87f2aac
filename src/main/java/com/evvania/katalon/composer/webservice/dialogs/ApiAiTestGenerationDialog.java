/*
 * Runs one generation job in a non-blocking dialog. openAndGenerate opens the window, then creates
 * and schedules the job and listens for its end. Progress and the outcome are kept in the fields
 * phaseText, percent, log and done. refresh paints them, always on the UI thread through the
 * display captured in the constructor. So the state survives while the shell is closed for
 * background running and is repainted when the dialog reopens. Cancel asks the job to stop; once
 * the run is done, the same button closes the dialog.
 */
package com.evvania.katalon.composer.webservice.dialogs;

import com.evvania.katalon.composer.webservice.parts.ApiCollectionGenerateTestPart;
import com.evvania.katalon.composer.webservice.report.ApiAiTestReportGenerator;
import com.evvania.katalon.composer.webservice.service.ApiAiTestGenerationJob;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Runs a Generate Test run ({@link ApiAiTestGenerationJob}: the fuzzer, then the AI analysis) and shows its
 * phase, progress and log. "Run in Background" hides the dialog while the job goes on ({@link #show()} brings it
 * back); when the job succeeds the part is called back to show the run's results.
 */
public class ApiAiTestGenerationDialog extends Dialog {

    /**
     * Indexed by phase minus 1, so updateMultiPhaseProgress accepts only phases 1 and 2. Any other
     * phase throws ArrayIndexOutOfBoundsException inside the queued runnable.
     */
    private static final String[] PHASE_NAMES = { "Running API tests", "AI analysis" };

    /**
     * An id above IDialogConstants.CLIENT_ID, so it cannot clash with the standard JFace button
     * ids.
     */
    private static final int BACKGROUND_ID = IDialogConstants.CLIENT_ID + 1;

    private final ApiAiTestReportGenerator reportGenerator;

    private final ApiAiTestGenerationConfig config;

    private final ApiCollectionGenerateTestPart part;

    private final Display display;

    /**
     * The whole log since the run started. refresh writes all of it into the text box each time,
     * so nothing is lost while the shell is closed.
     */
    private final StringBuilder log = new StringBuilder();

    private ApiAiTestGenerationJob job;

    private Label lblPhase;

    private ProgressBar progressBar;

    private Text txtLog;

    private String phaseText = "Starting...";

    private int percent;

    /**
     * Set by finish. From then on, the Cancel button closes the dialog and Run in Background is
     * disabled.
     */
    private boolean done;

    public ApiAiTestGenerationDialog(Shell parentShell, ApiAiTestReportGenerator reportGenerator,
            ApiAiTestGenerationConfig config, ApiCollectionGenerateTestPart part) {
        super(parentShell);
        this.reportGenerator = reportGenerator;
        this.config = config;
        this.part = part;
        // Display.getCurrent is non-null only on a UI thread, so the dialog must be constructed on
        // one. Every later asyncExec goes through this display.
        this.display = Display.getCurrent();
        // With a non-blocking open, openAndGenerate can go on to create and schedule the job as
        // soon as open returns.
        setBlockOnOpen(false);
    }

    /**
     * Opens the dialog and starts the run.
     */
    public void openAndGenerate() {
        // open runs before the job is scheduled, so the widgets exist before any progress can
        // arrive.
        open();
        job = new ApiAiTestGenerationJob("AI API Test Generation", this, reportGenerator, config);
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // The listener's done runs on the job's thread, so the outcome is handed to the UI
                // thread before any widget is touched.
                display.asyncExec(() -> finish(event.getResult()));
            }
        });
        job.schedule();
    }

    /**
     * Brings the dialog back, e.g. after it was sent to the background.
     */
    public void show() {
        // If Run in Background closed the shell, open builds a new one. createDialogArea and the
        // button bar then refresh it with the kept phase text, percent and log.
        display.asyncExec(() -> {
            if (getShell() == null || getShell().isDisposed()) {
                open();
            }
            getShell().forceActive();
        });
    }

    /**
     * Shows the progress of a phase (1: running the tests, 2: the AI analysis); may be called from any thread.
     */
    public void updateMultiPhaseProgress(int phase, String message, int percent) {
        display.asyncExec(() -> {
            // Example: phase 2 with the message "Summarizing" gives "Phase 2 of 2 - AI analysis:
            // Summarizing". The same text is added to the log after an HH:mm:ss time stamp.
            this.phaseText = "Phase " + phase + " of 2 - " + PHASE_NAMES[phase - 1] + ": " + message;
            // The percent goes to the progress bar as given; no range is set, so the bar keeps
            // SWT's default of 0 to 100.
            this.percent = percent;
            log.append(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append("  ")
                    .append(phaseText).append('\n');
            refresh();
        });
    }

    /**
     * Runs on the UI thread once the job ends, whatever the outcome. On success the part is told
     * first, with whatever run id the config holds by then, and the job's own completion message
     * replaces the default text. Percent is set to 100 only on success, so a cancelled or failed
     * run keeps the last progress shown.
     */
    private void finish(IStatus result) {
        done = true;
        if (result.isOK()) {
            part.handleTestGenerationSuccess(reportGenerator, config.getRunId());
            phaseText = job.getCustomCompletionMessage() != null ? job.getCustomCompletionMessage()
                    : "AI test execution and analysis completed successfully.";
            percent = 100;
        } else if (result.getSeverity() == IStatus.CANCEL) {
            phaseText = "AI API test generation was cancelled.";
        } else {
            phaseText = "AI API test generation failed: " + result.getMessage();
        }
        log.append(phaseText).append('\n');
        // A dialog sent to the background is reopened so the outcome is shown.
        if (getShell() == null || getShell().isDisposed()) {
            open();
        }
        refresh();
    }

    private void refresh() {
        // Before createDialogArea has run, or after the shell has closed, there is nothing to
        // paint. The fields keep their values for the next refresh.
        if (lblPhase == null || lblPhase.isDisposed()) {
            return;
        }
        lblPhase.setText(phaseText);
        progressBar.setSelection(percent);
        txtLog.setText(log.toString());
        // Scrolls to the last line so the newest entry stays in view.
        txtLog.setTopIndex(txtLog.getLineCount() - 1);
        // The buttons exist here, because refresh is called at the end of
        // createButtonsForButtonBar, after both buttons are made. buttonPressed reads the same
        // done flag to close rather than cancel.
        if (done) {
            getButton(BACKGROUND_ID).setEnabled(false);
            getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.CLOSE_LABEL);
        }
        // Lays the area out again because the wrapping label's text, and so its height, changes.
        lblPhase.getParent().layout(true, true);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("AI API Test Generation");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        lblPhase = new Label(area, SWT.WRAP);
        GridData phaseGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The width hint lets the SWT.WRAP label wrap long phase texts instead of widening the
        // dialog.
        phaseGd.widthHint = 520;
        lblPhase.setLayoutData(phaseGd);
        progressBar = new ProgressBar(area, SWT.HORIZONTAL);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtLog = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        GridData logGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        logGd.heightHint = 160;
        txtLog.setLayoutData(logGd);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BACKGROUND_ID, "Run in Background", false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
        // Paints the state kept so far. This matters when the dialog reopens during or after a
        // run.
        refresh();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == BACKGROUND_ID) {
            // close only disposes the shell. The job keeps running, and finish or show can reopen
            // the dialog.
            close();
        } else if (!done && job != null) {
            // While the run is going, Cancel only asks the job to stop. The dialog stays open
            // until finish reports the CANCEL status. If job is still null, the press falls
            // through to close.
            job.cancel();
        } else {
            close();
        }
    }
}

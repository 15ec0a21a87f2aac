/*
 * Runs a staged dialog over one API collection: an endpoint panel, a progress panel and a test
 * case panel, stacked in one area and shown or hidden as the stages change. The constructor walks
 * the selected folder tree to gather the web service requests. generateTests turns the checked
 * requests into endpoint and test-object lists and schedules a monitoring job, which is given this
 * dialog; the status methods then move the dialog forward or back. Once every endpoint of the task
 * has reported, the test case panel is built, and saveTestCases writes the chosen test cases into
 * new tagged folders. Closing the dialog cancels the job.
 */
package com.evvania.katalon.composer.ai.generation.dialogs;

import com.evvania.katalon.ai.core.model.ApiEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTask;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTestObjectMap;
import com.evvania.katalon.composer.ai.component.ConnectivityStatus;
import com.evvania.katalon.composer.ai.component.TestArtifactEndpointSelectionComponent;
import com.evvania.katalon.composer.ai.component.TestArtifactGenerationMonitoringJob;
import com.evvania.katalon.composer.ai.component.TestArtifactTestCaseSelectionComponent;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Generates the tests of an API collection (the selection) with AI. It holds the endpoint panel, then shows the
 * progress of the monitoring job that generates their tests on the platform, then holds the test case panel,
 * whose selected test cases it adds to the project.
 */
public class TestArtifactGenerationDialog extends Dialog {

    /**
     * Tag set on the generated folder and on each endpoint folder that saveTestCases creates.
     */
    private static final String TEST_GENERATION_TAG = "API_Test_Generation";

    private final IEclipseContext context;

    private final ApiCollectionEntity apiCollection;

    /**
     * Every web service request found under the selected collection, filled once by the
     * constructor; it feeds the endpoint panel and is passed again to the test case panel.
     */
    private final List<WebServiceRequestEntity> requests = new ArrayList<>();

    /**
     * Endpoints the job has reported for the current run; its size drives the progress bar and the
     * completion check.
     */
    private final List<TestArtifactGenerationEndpoint> generatedEndpoints = new ArrayList<>();

    private Composite endpointView;

    private Composite progressView;

    private Composite testCaseView;

    private Label statusLabel;

    private ProgressBar progressBar;

    private TestArtifactEndpointSelectionComponent endpointSelection;

    private TestArtifactTestCaseSelectionComponent testCaseSelection;

    private TestArtifactGenerationMonitoringJob job;

    @Inject
    public TestArtifactGenerationDialog(Shell parentShell, IEclipseContext context,
            @Named(IServiceConstants.ACTIVE_SELECTION) FolderTreeEntity selection) throws Exception {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.context = context;
        // The cast assumes the selection wraps an ApiCollectionEntity; any other folder object
        // makes the constructor throw ClassCastException.
        this.apiCollection = (ApiCollectionEntity) selection.getObject();
        collectRequests(selection);
    }

    /**
     * Walks the tree depth-first: subfolders are searched recursively, and only elements whose
     * object is a WebServiceRequestEntity are kept, in tree order.
     */
    private void collectRequests(FolderTreeEntity folder) throws Exception {
        for (Object child : folder.getChildren()) {
            if (child instanceof FolderTreeEntity childFolder) {
                collectRequests(childFolder);
            } else if (child instanceof WebElementTreeEntity request
                    && request.getObject() instanceof WebServiceRequestEntity webService) {
                requests.add(webService);
            }
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Generate tests using AI");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(ComponentUtil.applyZoom(720), ComponentUtil.applyZoom(600));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        endpointView = ComponentBuilder.gridContainer(area).fill().build();
        // Created through ContextInjectionFactory so that its injected fields are filled from the
        // dialog's context.
        endpointSelection = ContextInjectionFactory.make(TestArtifactEndpointSelectionComponent.class, context);
        endpointSelection.setDialog(this);
        endpointSelection.setAvailableEndpoints(requests);
        endpointSelection.createSelectEndpointArea(endpointView);

        // The progress and test case panels are built now but hidden, so later stages only switch
        // visibility.
        progressView = ComponentBuilder.gridContainer(area).marginHorizontal(10).fillHorizontal().build();
        statusLabel = ComponentBuilder.label(progressView).fillHorizontal().build();
        progressBar = new ProgressBar(progressView, SWT.SMOOTH);
        progressBar.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false));
        ComponentUtil.hide(progressView);

        testCaseView = ComponentBuilder.gridContainer(area).fill().build();
        ComponentUtil.hide(testCaseView);
        return area;
    }

    /**
     * With no standard OK button, the return code is OK only when saveTestCases sets it before
     * closing.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // each panel has its own buttons
    }

    /**
     * Starts the monitoring job on the endpoints checked in the endpoint panel.
     */
    public void generateTests() {
        List<WebServiceRequestEntity> endpoints = endpointSelection.getSelectedEndpoints();
        List<ApiEndpoint> apiEndpoints = new ArrayList<>();
        List<TestArtifactGenerationTestObjectMap> testObjectMaps = new ArrayList<>();
        // Each checked request gives one ApiEndpoint (method and path) and one test object map
        // that also carries the request's display id, both in the same order.
        for (WebServiceRequestEntity endpoint : endpoints) {
            apiEndpoints.add(new ApiEndpoint(endpoint.getRestRequestMethod(), endpoint.getPath()));
            testObjectMaps.add(new TestArtifactGenerationTestObjectMap(endpoint.getRestRequestMethod(),
                    endpoint.getPath(), endpoint.getIdForDisplay()));
        }
        try {
            // Cleared before the new job starts so that a retry after a failure counts from zero.
            generatedEndpoints.clear();
            job = new TestArtifactGenerationMonitoringJob("Generate tests using AI...");
            ContextInjectionFactory.inject(job, context);
            job.setDialog(this);
            // If the OpenAPI specification cannot be read, the catch shows the error and the
            // panels stay as they were, because hiding happens only after this read.
            job.setPayload(FileUtils.readFileToString(apiCollection.getOpenApiSpecFile(), StandardCharsets.UTF_8));
            job.setSelectedApiEndPoints(apiEndpoints);
            job.setTestObjectMaps(testObjectMaps);
            progressBar.setSelection(0);
            endpointSelection.hide();
            showOnly(progressView);
            job.schedule();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            MessageDialog.openError(getShell(), "Generate tests using AI", e.getMessage());
        }
    }

    public void setConnectivityStatus(ConnectivityStatus status) {
        // DISCONNECTED ends the run as a failure; the other two only change the status text.
        switch (status) {
            case CHECKING -> statusLabel.setText("Checking the connection...");
            case CONNECTED -> statusLabel.setText("Connected. Submitting the endpoints...");
            case DISCONNECTED -> showFailure("Cannot connect. Please check your Internet connection and try again.");
        }
    }

    public void setGenerationFailedStatus() {
        showFailure("The tests could not be generated. Please try again.");
    }

    /**
     * The endpoint panel comes back under the failure, so that the user can try again.
     */
    private void showFailure(String message) {
        // The label turns red and stays red until setGenerationTask resets its colour; the
        // progress view stays visible and the endpoint panel comes back beside it.
        statusLabel.setText(message);
        statusLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        endpointSelection.show();
        getShell().layout(true, true);
    }

    public void setGenerationTask(TestArtifactGenerationTask task) {
        statusLabel.setForeground(null);
        statusLabel.setText(MessageFormat.format("Generating tests for {0} endpoints...", task.getEndpoints().size()));
        // The maximum is the task's endpoint count: with 5 endpoints, each reported endpoint moves
        // the bar by one fifth.
        progressBar.setMaximum(task.getEndpoints().size());
    }

    /**
     * Counts an endpoint whose tests are generated; once all are, the test case panel shows them.
     */
    public void updateEndpointStatus(TestArtifactGenerationTask task, TestArtifactGenerationEndpoint endpoint) {
        // A report that arrives after the dialog is closed is ignored, because its widgets are
        // disposed.
        if (getShell() == null || getShell().isDisposed()) {
            return;
        }
        generatedEndpoints.add(endpoint);
        progressBar.setSelection(generatedEndpoints.size());
        statusLabel.setText(MessageFormat.format("Generated tests for {0} of {1} endpoints.",
                generatedEndpoints.size(), task.getEndpoints().size()));
        // Completion goes by count alone. With 3 endpoints the third report builds the panel, a
        // repeated report of the same endpoint still counts, and once the count passes the total
        // the panel is not built again.
        if (generatedEndpoints.size() == task.getEndpoints().size()) {
            testCaseSelection = new TestArtifactTestCaseSelectionComponent();
            testCaseSelection.setDialog(this);
            testCaseSelection.createSelectTestCaseArea(testCaseView);
            testCaseSelection.setAvailableEndpoints(new ArrayList<>(generatedEndpoints), requests);
            showOnly(testCaseView);
        }
    }

    public void cancelEndpointSelection() {
        close();
    }

    public void cancelTestCaseSelection() {
        close();
    }

    /**
     * Adds the test cases selected in the test case panel to the project: the generated folder under the test
     * cases, a folder for each endpoint in it, and each test case with its script.
     */
    public void saveTestCases() {
        // Valid only after the test case panel exists; testCaseSelection stays null until every
        // endpoint has reported.
        FolderEntity generatedFolder = testCaseSelection.getAIGeneratedFolder();
        List<TestCaseEntity> testCases = testCaseSelection.getSelectedTestCases();
        try {
            FolderController folders = FolderController.getInstance();
            // The panel's folder serves as a template: a new folder with its name is added under
            // the same parent and saved with the tag.
            FolderEntity savedFolder = folders.addNewFolder(generatedFolder.getParentFolder(),
                    generatedFolder.getName());
            savedFolder.setTag(TEST_GENERATION_TAG);
            folders.saveFolder(savedFolder);
            for (TestCaseEntity testCase : testCases) {
                // For each test case, a new folder named after its current parent folder is added
                // and tagged, then the test case is moved into it and saved as new.
                FolderEntity endpointFolder = folders.addNewFolder(savedFolder, testCase.getParentFolder().getName());
                endpointFolder.setTag(TEST_GENERATION_TAG);
                folders.saveFolder(endpointFolder);
                testCase.setParentFolder(endpointFolder);
                TestCaseController.getInstance().saveNewTestCase(testCase);
            }
            // The explorer is asked to refresh only after every save has succeeded.
            EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/REFRESH", null);
            setReturnCode(OK);
            close();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            MessageDialog.openError(getShell(), "Cannot add test cases", e.getMessage());
        }
    }

    public void show() {
        getShell().setVisible(true);
        getShell().setActive();
    }

    private void showOnly(Composite view) {
        // Only the progress and test case panels are switched here; the endpoint panel is hidden
        // and shown through its own component.
        for (Composite each : new Composite[] { progressView, testCaseView }) {
            if (each != view) {
                ComponentUtil.hide(each);
            }
        }
        ComponentUtil.show(view);
        getShell().layout(true, true);
    }

    @Override
    public boolean close() {
        // Asks the job to stop on every close, whether after saving or from either cancel action.
        if (job != null) {
            job.cancel();
        }
        return super.close();
    }
}

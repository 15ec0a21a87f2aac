/*
 * Runs a three-screen dialog that turns an imported OpenAPI specification into saved test cases.
 * The user checks endpoints, waits while the step controller generates tests, then checks, renames
 * and adds the generated test cases. One checkbox tree viewer serves screens 1 and 3 by swapping
 * its input and content provider, and a separate composite holds the generation screen.
 * screenIndex decides which areas, buttons and step icons show; every change to it must be
 * followed by changeTitleAndProgress. Generation runs off the UI thread: a polling thread, or two
 * background jobs while the dialog is hidden, reports back through UI synchronization, and a
 * broker event named GEN_AI_TERMINATE_PROCESS stops that work.
 */
package com.evvania.katalon.composer.ai.generation.view;

import com.evvania.katalon.composer.ai.generation.controller.GenerateTestCasesController;
import com.evvania.katalon.composer.ai.generation.controller.GenerateTestCasesStepController;
import com.evvania.katalon.composer.ai.generation.controller.SelectTestCasesStepController;
import com.evvania.katalon.composer.ai.generation.dialogs.GenerateTestCaseFailedMessageDialog;
import com.evvania.katalon.composer.ai.generation.dialogs.GenerateTestCaseSuccessMessageDialog;
import com.evvania.katalon.composer.components.dialogs.CWizardDialog;
import com.evvania.katalon.composer.components.dialogs.CancelGenerationDialog;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.dialogs.TreeEntitySelectionNoFilterDialog;
import com.evvania.katalon.composer.components.impl.providers.EntityLabelProvider;
import com.evvania.katalon.composer.components.impl.tree.AbstractTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.FontUtil;
import com.evvania.katalon.composer.components.wizard.RenameWizard;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ObjectRepositoryController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.tracking.service.Trackings;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.widgets.WidgetFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.progress.IProgressConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@SuppressWarnings("restriction")
public class GenerateTestCasesView extends TreeEntitySelectionNoFilterDialog {

    /**
     * The checkbox tree behind both the endpoint list and the generated test case list. It is
     * assigned in createTreeViewer and reused after every provider swap.
     */
    private ContainerCheckedTreeViewer endpointsTree;

    /**
     * Leaf entries the user has checked; folders are kept out by onStageChangedTreeItem. The list
     * is rebuilt from the tree each time the tree input changes, and computeResult turns it into
     * the dialog result.
     */
    private List<Object> checkedItems;

    private Label lblImport;

    private Label lblSelectEndpoints;

    private Label lblGenerate;

    private Label lblSelectTC;

    private Canvas imgImport;

    private Canvas imgSelectEndpoints;

    private Canvas imgGenerate;

    private Canvas imgSelectTC;

    private Canvas resultLineImage;

    private Button btnCancel;

    private Button btnBack;

    private Button btnHide;

    private Button btnContinueAnyway;

    private Button btnAddOrContinue;

    private Button btnRetry;

    private Composite table;

    private GenerateTestCasesStepController generateController;

    private SelectTestCasesStepController selectTCController;

    private Composite generateTestCaseStepComposite;

    private Composite resultLineComposite;

    private StyledText resultLabel;

    /**
     * Current screen: 1 for endpoints, 2 for generation, 3 for test case selection. okPressed,
     * backPressed and openCancelDialog change it.
     */
    private int screenIndex;

    /**
     * Screen shown before the last move. changeTitleAndProgress reads it to tell a return from
     * screen 3, which must not restart generation, from a first arrival on screen 2.
     */
    private int previousScreenIndex;

    private int numOfLongTestCaseName = 0;

    private File openAPIFile;

    /**
     * Thread that polls the generators. It is interrupted by terminalAllThread, and that is also
     * the only place the generators are terminated.
     */
    private Thread waitingResult;

    /**
     * Root input for screen 1, kept so the endpoint tree can be restored after screen 3 replaced
     * the input.
     */
    private Object endpointInput;

    /**
     * Job created when the user hides the dialog. The terminate handler clears its progress-view
     * properties.
     */
    private Job hiddenJob;

    /**
     * True while the dialog is hidden. The inner polling job stops reporting once the action that
     * shows the dialog again sets it back to false.
     */
    private boolean isHide = false;

    /**
     * One-shot request to check every expanded element the next time the tree input is swapped.
     * handleSwitchTableTreeProvider consumes it and resets it.
     */
    private boolean checkFlag = false;

    private EventHandler terminateHandler;

    /**
     * One less than the number of elements checked right after the tree is first built, which
     * starts fully checked. For example, 9 checked elements give 8. Only tracking uses it.
     */
    private int totalAvailableEndpoints = 0;

    private static final int BUTTON_WIDTH = 120;

    private static final String SELECT_ENDPOINTS_SCREEN = "Select endpoints";

    private static final String GENERATE_TEST_CASES_SCREEN = "Generate test cases";

    private static final String SELECT_TEST_CASES_SCREEN = "Select test cases";

    private static final String IMPORT_SPECIFICATION = "Import specification";

    private static final String IMPORT_OPEN_API_SPECIFICATION_SUCCESSFULLY = "Imported Open API specification successfully.";

    private static final String SELECT_ENDPOINTS_TO_GENERATE_TEST_CASES = "Select endpoints to generate test cases:";

    private static final String SUCCESSFULLY_GENERATED_TEST_CASES = "Successfully generated {0} test cases using AI";

    private static final int STEP_ITEM_SEPARATOR_WIDTH = 10;

    /**
     * Custom button IDs; buttonPressed routes them alongside the standard IDialogConstants IDs.
     */
    private static final int CONTINUE_ANYWAY_ID = 1001;

    private static final int HIDE_ID = 1002;

    private static final int ADD_OR_CONTINUE = 1003;

    /**
     * The generated test case tree itself is not built here; the tree comes from the base dialog,
     * and createDialogArea lays out the rest.
     */
    public GenerateTestCasesView(Shell parent, File openAPISpecification) {
        super(parent, new TestCaseAIGenerationLabelProvider() {

            @Override
            protected String getText(ITreeEntity element) {
                // Each tree label gets a leading space, which keeps the text apart from the
                // checkbox and icon.
                return new StringBuilder(" ").append(super.getText(element)).toString();
            }

        }, new WebServiceAIGenerationContentProvider());
        // The dialog always opens on the endpoint screen. createStepList reads this value to
        // decide which step label starts bold.
        screenIndex = 1;
        previousScreenIndex = 1;
        this.openAPIFile = openAPISpecification;
        setTitle(SELECT_ENDPOINTS_SCREEN);
        setAllowMultiple(false);
        setDoubleClickSelects(false);
        generateController = new GenerateTestCasesStepController();
        selectTCController = new SelectTestCasesStepController();
        // Handles the terminate event: it stops the polling thread and the generators, then clears
        // the hidden job's keep and action properties so the job does not linger in the progress
        // view with a link back to this dialog.
        terminateHandler = new EventHandler() {

                    @Override
                    public void handleEvent(Event event) {
                        terminalAllThread();
                        if (hiddenJob != null) {
                            hiddenJob.setProperty(IProgressConstants.KEEPONE_PROPERTY, null);
                            hiddenJob.setProperty(IProgressConstants.ACTION_PROPERTY, null);
                            hiddenJob.setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.FALSE);
                        }
                    }

                };
        // The subscription lasts until closeAndUnsubscribe succeeds, so every path that really
        // closes the dialog must go through it.
        EventBrokerSingleton.getInstance().getEventBroker().subscribe("GEN_AI_TERMINATE_PROCESS", terminateHandler);
    }

    @SuppressWarnings("unchecked")
    protected Control createDialogArea(Composite parent) {
        // Seven columns fit the four step items and the three separators between them.
        Composite cpStepList = (Composite) ComponentBuilder.gridContainer(parent, 7)
                .marginTop(10)
                .marginBottom(10)
                .marginHorizontal(10)
                .fillHorizontal()
                .build();
        createStepList(cpStepList);
        Composite result = (Composite) ComponentBuilder.gridContainer(parent).marginLeft(5).marginRight(5).fill().build();
        createResultLine(result);
        setMessage(SELECT_ENDPOINTS_TO_GENERATE_TEST_CASES);
        // endpointsTree must exist once this call returns, because it is read a few lines later to
        // count endpoints.
        table = (Composite) super.createDialogArea(parent);

        generateTestCaseStepComposite = (Composite) ComponentBuilder.gridContainer(parent).marginTop(20).fill().build();
        // This replaces the controller made in the constructor, so any state set on the earlier
        // instance is dropped. Every later call uses this instance.
        generateController = new GenerateTestCasesStepController();
        generateController.initializationTestCaseStepView(generateTestCaseStepComposite);
        // The tree has just been fully checked in createTreeViewer, so this counts everything the
        // tree offers, minus one.
        totalAvailableEndpoints = endpointsTree.getCheckedElements().length - 1;
        // The generation area is built now but stays hidden until changeTitleAndProgress shows it
        // for screen 2.
        ComponentUtil.hide(generateTestCaseStepComposite);
        return parent;
    }

    /**
     * Builds the step indicator as pairs of icon and label with separators between them. The
     * import step starts done, the endpoint step is enabled, and the later steps start disabled.
     */
    private void createStepList(Composite parent) {
        Composite duo = (Composite) ComponentBuilder.gridContainer(parent, 2).build();
        imgImport = (Canvas) ComponentBuilder.image(duo, "genai/done.png").autoSize(24, 24).gridSpacing(0).build();
        lblImport = (Label) ComponentBuilder.label(duo)
                .text(IMPORT_SPECIFICATION)
                .width(ComponentUtil.applyZoom(115))
                .minWidth(ComponentUtil.applyZoom(110))
                .build();
        ComponentBuilder.separator(parent).width(ComponentUtil.applyZoom(STEP_ITEM_SEPARATOR_WIDTH)).gridSpacing(0).build();

        duo = (Composite) ComponentBuilder.gridContainer(parent, 2).build();
        imgSelectEndpoints = (Canvas) ComponentBuilder.image(duo, "genai/number2.png")
                .autoSize(24, 24)
                .gridSpacing(0)
                .build();
        lblSelectEndpoints = (Label) ComponentBuilder.label(duo).text(SELECT_ENDPOINTS_SCREEN)
                .width(ComponentUtil.applyZoom(100))
                .minWidth(ComponentUtil.applyZoom(90))
                .build();
        // screenIndex is 1 at this point because the constructor set it, so only this bold branch
        // runs. Later screens change the bold label through handleProgressBarAndImage.
        if (screenIndex == 1) {
            ComponentUtil.fontStyle(lblSelectEndpoints, SWT.BOLD);
        }
        ComponentBuilder.separator(parent).width(ComponentUtil.applyZoom(STEP_ITEM_SEPARATOR_WIDTH)).gridSpacing(0).build();

        duo = (Composite) ComponentBuilder.gridContainer(parent, 2).build();
        imgGenerate = (Canvas) ComponentBuilder.image(duo, "genai/number3.png").disable()
                .autoSize(24, 24)
                .gridSpacing(0)
                .build();
        lblGenerate = (Label) ComponentBuilder.label(duo).text(GENERATE_TEST_CASES_SCREEN)
                .width(ComponentUtil.applyZoom(110))
                .minWidth(ComponentUtil.applyZoom(100))
                .build();
        if (screenIndex == 2) {
            ComponentUtil.fontStyle(lblGenerate, SWT.BOLD);
        }
        ComponentBuilder.separator(parent).width(ComponentUtil.applyZoom(STEP_ITEM_SEPARATOR_WIDTH)).gridSpacing(0).build();

        duo = (Composite) ComponentBuilder.gridContainer(parent, 2).build();
        imgSelectTC = (Canvas) ComponentBuilder.image(duo, "genai/number4.png").autoSize(24, 24).disable().gridSpacing(0).build();
        lblSelectTC = (Label) ComponentBuilder.label(duo).text(SELECT_TEST_CASES_SCREEN)
                .width(ComponentUtil.applyZoom(110))
                .minWidth(ComponentUtil.applyZoom(100))
                .build();
        if (screenIndex == 3) {
            ComponentUtil.fontStyle(lblSelectTC, SWT.BOLD);
        }
    }

    private void createResultLine(Composite parent) {
        // Green banner in the light and dark themes. handleResultLine switches it to the warning
        // colour when generated names are too long.
        resultLineComposite = (Composite) ComponentBuilder.gridContainer(parent, 2)
                .margin(5)
                .fillHorizontal()
                .background(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"), ColorUtil.getColor("#557F79")))
                .backgroundMode(SWT.INHERIT_FORCE)
                .build();
        resultLineImage = (Canvas) ComponentBuilder.image(resultLineComposite, "genai/complete.png").autoSize(24, 24).gridSpacing(0).middle().build();
        // The banner uses a read-only StyledText with no caret rather than a label, so that
        // handleResultLine can bold part of the message and it still wraps.
        resultLabel = new StyledText(resultLineComposite, SWT.READ_ONLY);
        resultLabel.setEditable(false);
        resultLabel.setCaret(null);
        resultLabel.setWordWrap(true);
        resultLabel.setText(IMPORT_OPEN_API_SPECIFICATION_SUCCESSFULLY);
    }

    /**
     * Replaces the default button bar. The layout starts with zero columns and
     * createButtonsForButtonBar adds one for the single container that holds the left and right
     * button groups.
     */
    protected Control createButtonBar(Composite parent) {
        GridLayout layout = new GridLayout();
        layout.numColumns = 0;
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);

        Composite composite = WidgetFactory.composite(SWT.NONE)
                .layout(layout).layoutData(data).font(parent.getFont()).create(parent);
        createButtonsForButtonBar(composite);
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {

        ((GridLayout) parent.getLayout()).numColumns++;

        Composite cpButtons = (Composite) ComponentBuilder.gridContainer(parent, 2).fillHorizontal().build();

        Composite leftButtons = (Composite) ComponentBuilder.gridContainer(cpButtons).left().build();

        // Cancel and Continue anyway sit on the left and start hidden; handleDisplayButton and the
        // generation result turn them on.
        btnCancel = createButton(leftButtons, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        btnContinueAnyway = createButton(leftButtons, CONTINUE_ANYWAY_ID, "Continue anyway", false);

        ComponentUtil.setVisible(btnCancel, false);
        ComponentUtil.setVisible(btnContinueAnyway, false);

        Composite rightButtons = (Composite) ComponentBuilder.gridContainer(cpButtons, 2).right().build();

        // Back is never hidden by handleDisplayButton; buttonPressed decides what it does on each
        // screen.
        btnBack = createButton(rightButtons, IDialogConstants.BACK_ID, "Back", false);

        btnHide = createButton(rightButtons, HIDE_ID, "Hide", false);

        btnRetry = createButton(rightButtons, IDialogConstants.RETRY_ID, "Retry", true);

        // This button's label changes per screen (Generate tests, Continue, Add), but it always
        // routes to okPressed.
        btnAddOrContinue = createButton(rightButtons, ADD_OR_CONTINUE, "Generate tests", true);

        ComponentUtil.setVisible(btnHide, false);
        ComponentUtil.setVisible(btnRetry, false);
    }

    /**
     * Reruns generation for the endpoints that failed, not the whole selection. Hide comes back so
     * the user can send the retry to the background.
     */
    private void handleRetry() {
        ComponentUtil.setVisible(btnHide, true);
        ComponentUtil.setVisible(btnRetry, false);
        ComponentUtil.setVisible(btnContinueAnyway, false);
        List<Object> objectList = new ArrayList<Object>(generateController.getAllFailedEndPoints());
        handleGeneratingTestCaseScreen(objectList);
    }

    /**
     * Sends one tracking event for the current screen. The selected test case count is one less
     * than checkedItems: 5 checked gives 4, and an empty list gives 0 rather than -1. The endpoint
     * count is likewise the checked tree elements minus one.
     */
    private void trackingEvent(String clickAction, String result) {
        int totalAiApiTestCaseGenerated = generateController.getNumberOfGeneratedTestCase();
        int totalSelectedTestCase = checkedItems.size() > 0 ? checkedItems.size() - 1 : 0;
        int totalRenamedTestCase = 0;
        int totalAvailableEndpoint = totalAvailableEndpoints;
        int totalSelectedEndpoint = endpointsTree.getCheckedElements().length - 1;
        int percentage = generateController.getPercent();
        switch (screenIndex) {
            case 1:
                Trackings.trackAiApiTestGenerationSelectEndpointScreen(totalAvailableEndpoint, totalSelectedEndpoint,
                        SELECT_ENDPOINTS_SCREEN, clickAction);
                break;
            case 2:
                Trackings.trackAiApiTestGenerationGenerateTestCaseScreen(totalAiApiTestCaseGenerated, percentage, result, GENERATE_TEST_CASES_SCREEN,
                        clickAction);
                break;
            case 3:
                Trackings.trackAiApiTestGenerationSelectTestCaseScreen(totalAiApiTestCaseGenerated, totalSelectedTestCase, totalRenamedTestCase,
                        SELECT_TEST_CASES_SCREEN, clickAction);
                break;
        }
    }

    /**
     * Hides the dialog and moves progress reporting to the background. The outer job decides how
     * the user gets the dialog back, and the inner job reports progress out of 100 and shows the
     * dialog again when generation ends.
     */
    private void handleHideDialog() {
        getShell().setVisible(false);
        hiddenJob = new Job("Generate test cases using AI...") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                isHide = true;
                ProjectController.getInstance().setRunningInBackground(isHide);
                setProperty(IProgressConstants.ICON_PROPERTY,
                        GenerateTestCasesView.getImage("genai/auto_generate_testcase_ai.png"));
                // When the job is running in a modal progress dialog, the hidden dialog is shown
                // again at once. Otherwise the job is kept in the progress view with an action
                // that reopens it.
                if (isModal(this)) {
                    showResults();
                } else {
                    setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
                    setProperty(IProgressConstants.ACTION_PROPERTY, getReservationGenerationTestCasesAction());
                }
                Job generateAIJob = new Job("Generate test cases using AI...") {

                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        // Work is reported as deltas. If the first call gives 30 and a later poll
                        // gives 55, then worked(25) is reported, so the monitor adds up to the
                        // controller's own finished figure.
                        int finishedTask = selectTCController.calculateFinishedWork(
                                generateController.getRemainingTaskAndFailedTask(), generateController.getTotalTask());
                        monitor.beginTask("Generate test cases using AI...", 100);
                        monitor.worked(finishedTask);
                        // The loop polls every 500 ms while any generator remains.
                        while (generateController.getRemainingGenerator().size() > 0) {
                            try {
                                int newFinishedTask = selectTCController.calculateFinishedWork(
                                        generateController.getRemainingTaskAndFailedTask(), generateController.getTotalTask());
                                Thread.sleep(500);
                                monitor.worked(newFinishedTask - finishedTask);
                                finishedTask = newFinishedTask;
                                // Stop tracking once the dialog is shown again or the project is closed
                                if (!isHide || ProjectController.getInstance().getCurrentProject() == null) {
                                    return Status.OK_STATUS;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                        // Generation ended while the dialog was still hidden, so it is shown again
                        // on the UI thread.
                        UISynchronizeService.asyncExec(() -> getReservationGenerationTestCasesAction().run());
                        return Status.OK_STATUS;
                    }

                };
                generateAIJob.setUser(false);
                generateAIJob.schedule();
                return Status.OK_STATUS;
            }
        };
        hiddenJob.setUser(false);
        hiddenJob.schedule();
    }

    /**
     * A missing in-dialog property counts as not modal.
     */
    private boolean isModal(Job job) {
        Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
        if (isModal == null) {
            return false;
        }
        return isModal.booleanValue();
    }

    /**
     * Runs the reopen action synchronously because the calling job is not on the UI thread.
     */
    private void showResults() {
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                getReservationGenerationTestCasesAction().run();
            }
        });
    }

    /**
     * A new Action is built on each call. Running it clears the hidden state, tells
     * ProjectController that nothing runs in the background, and shows the shell again.
     */
    private Action getReservationGenerationTestCasesAction() {
        return new Action("View reservation status") {

            @Override
            public void run() {
                isHide = false;
                ProjectController.getInstance().setRunningInBackground(isHide);
                getShell().setVisible(true);
            }
        };
    }

    @Override
    public void setInput(Object input) {
        // Keeps the original input so screen 1 can restore it after screen 3 replaced the tree
        // input.
        super.setInput(input);
        endpointInput = input;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Cancel does not close the dialog. After confirmation, openCancelDialog stops generation
        // and returns to screen 1.
        if (buttonId == IDialogConstants.CANCEL_ID) {
            openCancelDialog(getShell(), "Cancel AI Test Generation?",
                    "All current generated test will be lost and this action cannot be undone");
        } else if (buttonId == CONTINUE_ANYWAY_ID) {
            // checkFlag makes screen 3 open with every generated test case checked.
            checkFlag = true;
            trackingEvent("Continue anyway", "succeed");
            okPressed();
        } else if (buttonId == IDialogConstants.BACK_ID) {
            // Leaving screen 2 would lose running generation, so Back asks for confirmation here
            // instead of moving back.
            if (screenIndex == 2) {
                openCancelDialog(getShell(), "Cancel AI Test Generation?",
                        "All current generated test will be lost and this action cannot be undone");
            } else {
                backPressed();
            }
        } else if (buttonId == HIDE_ID) {
            trackingEvent("Hide", "");
            handleHideDialog();
        } else if (buttonId == IDialogConstants.RETRY_ID) {
            trackingEvent("Retry", "fail");
            handleRetry();
        } else if (buttonId == ADD_OR_CONTINUE) {
            okPressed();
        }
    }

    @Override
    protected void okPressed() {
        // A shared guard on the shell can veto the press before any state changes.
        if (!DialogUtil.getCanClickOK(getShell())) { 
            return;
        }
        resetBoldProgressText();
        previousScreenIndex = screenIndex;
        trackingEvent(btnAddOrContinue.getText(), "");
        // Screens 0 to 2 only advance. Screen 3 saves the checked test cases: on success it closes
        // and reports how many TestCaseTreeEntity items were in the result. On failure, choice 0
        // deletes the generated folder and closes, and choice 1 sets CANCEL but leaves the dialog
        // open on screen 3.
        switch (screenIndex) {
            case 0:
            case 1:
            case 2:
                changeTitleAndProgress(++screenIndex);
                break;
            case 3:
                try {
                    if (generateTestCaseFromResponse()) {
                        setReturnCode(OK);
                        close();
                        GenerateTestCaseSuccessMessageDialog.open(getParentShell(), (int) Arrays.stream(getResult()).filter(TestCaseTreeEntity.class::isInstance).count());
                    } else {
                        int code = GenerateTestCaseFailedMessageDialog.open(getParentShell());
                        switch (code) {
                            case 0:
                                generateController.deleteAIGenFolder();
                                setReturnCode(OK);
                                close();
                                break;
                            case 1:
                                setReturnCode(CANCEL);
                                break;
                        }
                    }
                } catch (Exception e) {
                    LoggerSingleton.logError(e);
                }
                break;
            default:
                setReturnCode(OK);
                close();
        }
    }

    @Override
    public boolean close() {
        if (screenIndex == 2) {
            int status = openCancelDialog(getShell(), "Cancel AI Test Generation?",
                    "All current generated test will be lost and this action cannot be undone");
            if (status == 1) {
                return closeAndUnsubscribe();
            }
            return false;
        }
        return closeAndUnsubscribe();
    }

    /**
     * The terminate subscription is removed only if the base close actually happened, so a vetoed
     * close keeps the handler active.
     */
    private boolean closeAndUnsubscribe() {
        boolean closed = super.close();
        if (closed) {
            EventBrokerSingleton.getInstance().getEventBroker().unsubscribe(terminateHandler);
        }
        return closed;
    }

    private void backPressed() {
        // Ignores calls while Back is disabled.
        if (!btnBack.isEnabled() || btnBack.isDisposed()) {
            return;
        }
        trackingEvent("Back", "");
        previousScreenIndex = screenIndex;
        // Screen 1 closes with return code 5, a value that differs from OK (0) and CANCEL (1), so
        // the opener can tell this exit apart. Screens 2 and 3 step back one screen.
        switch (screenIndex) {
            case 0:
                close();
            default:
                setReturnCode(OK);
                close();
                break;
            case 1:
                setReturnCode(5);
                close();
                break;
            case 2:
            case 3:
                changeTitleAndProgress(--screenIndex);
                break;
        }
    }

    /**
     * Clears bold from all four step labels so only the label bolded next stands out.
     */
    private void resetBoldProgressText() {
        lblGenerate.setFont(FontUtil.REGULAR);
        lblSelectEndpoints.setFont(FontUtil.REGULAR);
        lblSelectTC.setFont(FontUtil.REGULAR);
        lblImport.setFont(FontUtil.REGULAR);
    }

    /**
     * redraw followed by update paints the new icon at once rather than waiting for the next paint
     * cycle.
     */
    private void setProgressImage(Canvas image, String imageKey) {
        image.setBackgroundImage(ImageManager.getImage(imageKey));
        image.redraw();
        image.update();
    }

    /**
     * Drops grayed elements, which the container tree reports for parents whose children are only
     * partly checked, then publishes what remains as the dialog result.
     */
    protected void computeResult() {
        ContainerCheckedTreeViewer treeViewer = (ContainerCheckedTreeViewer) getTreeViewer();
        List<Object> grayedItems = Arrays.asList(treeViewer.getGrayedElements());
        checkedItems.removeAll(grayedItems);
        setResult(checkedItems);
    }

    /**
     * Saves only the checked, non-grayed entries into the folders the generation step created. A
     * false return sends okPressed to the failure dialog.
     */
    private boolean generateTestCaseFromResponse() {
        computeResult();
        List<Object> selectedObjects = new ArrayList<Object>(Arrays.asList(getResult()));
        return new GenerateTestCasesController().generateAndSaveTestCases(selectedObjects, generateController.getAIParentFolder(),
                generateController.getListFolder());
    }

    @Override
    public TreeViewer createTreeViewer(Composite parent) {
        // The base dialog creates the viewer through doCreateTreeViewer, so this cast holds.
        endpointsTree = (ContainerCheckedTreeViewer) super.createTreeViewer(parent);

        try {
            endpointsTree.getTree().addListener(SWT.Selection, new Listener() {
                public void handleEvent(org.eclipse.swt.widgets.Event event) {
                    // Only checkbox toggles are handled. Selecting the toggled row and refreshing
                    // keeps the highlight and the parent check states in step with checkedItems.
                    if (event.detail == SWT.CHECK) {
                        TreeItem item = (TreeItem) event.item;
                        endpointsTree.getTree().setSelection(item);
                        onStageChangedTreeItem(item, item.getChecked());
                        endpointsTree.refresh();
                    }
                }
            });
            endpointsTree.addDoubleClickListener(new IDoubleClickListener() {

                @Override
                public void doubleClick(DoubleClickEvent event) {
                    TreeSelection selection = (TreeSelection) event.getSelection();
                    Object element = selection.getFirstElement();

                    // Double-click renames a generated test case. Sibling names from its parent
                    // folder go to the wizard to prevent clashes, and on a real change both the
                    // entity and the generated files on disk are renamed.
                    if (element instanceof TestCaseTreeEntity) {
                        TestCaseTreeEntity treeEntity = (TestCaseTreeEntity) element;
                        try {
                            TestCaseEntity entity = (TestCaseEntity) treeEntity.getObject();
                            List<String> existingNames = FolderController.getInstance().getChildrenNames(entity.getParentFolder());
                            RenameWizard renameWizard = new RenameWizard(treeEntity, existingNames);
                            CWizardDialog wizardDialog = new CWizardDialog(getShell(), renameWizard);
                            if (wizardDialog.open() == IDialogConstants.OK_ID) {

                                String oldName = entity.getName();
                                String newNameValue = renameWizard.getNewNameValue();
                                if (!StringUtils.equals(newNameValue, oldName)) {
                                    entity.setName(newNameValue);
                                    selectTCController.searchAndRenameFile(generateController.getListFolder(), oldName, newNameValue);
                                    selectTCController.increaseNumberOfRenamedFile();
                                    if (!resultLineComposite.isDisposed() || resultLineComposite.isVisible()) {
                                        // Renaming can clear a long-name warning, so the banner
                                        // message and colour are recomputed.
                                        handleResultLine();
                                    }
                                }
                                endpointsTree.update(element, null);
                                endpointsTree.refresh();
                            }
                        } catch (Exception e) {
                            LoggerSingleton.logError(e);
                        }
                    }
                }

            });

            // Expanding first makes every element known, so the next line checks the whole tree,
            // and checkedItems starts as that full set.
            endpointsTree.expandAll();

            endpointsTree.setCheckedElements(endpointsTree.getExpandedElements());
            checkedItems = new ArrayList<>(Arrays.asList(endpointsTree.getCheckedElements()));
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        return endpointsTree;
    }

    @SuppressWarnings("unused")
	private void enableEditing(TreeViewer treeViewer) {
        final TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
        column.getColumn().setWidth(150);
        column.setLabelProvider(new EntityLabelProvider());
        TreeViewer finalTreeViewer = treeViewer;
        TextCellEditor cellEditor = new BorderTextCellEditor(treeViewer.getTree());
        column.setEditingSupport(new EditingSupport(treeViewer) {

            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof AbstractTreeEntity) {
                    try {
                        AbstractTreeEntity data = (AbstractTreeEntity) element;
                        FileEntity entity = (FileEntity) data.getObject();
                        entity.setName(value.toString());
                        ObjectRepositoryController.getInstance().updateTestObject((WebElementEntity) entity);
                    } catch (Exception e) {

                    }
                }
                finalTreeViewer.update(element, null);
                finalTreeViewer.refresh();
            }

            @Override
            protected Object getValue(Object element) {
                if (element instanceof AbstractTreeEntity) {
                    try {
                        AbstractTreeEntity data = (AbstractTreeEntity) element;
                        FileEntity obj = (FileEntity) data.getObject();
                        return obj.getName();
                    } catch (Exception e) {
                    }
                }
                return element.toString();
            }

            @Override
            protected TextCellEditor getCellEditor(Object element) {
                return cellEditor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }
        });

        treeViewer.getControl().addControlListener(new ControlListener() {

            @Override
            public void controlResized(ControlEvent e) {
                column.getColumn().setWidth(((Tree) e.getSource()).getBounds().width);
            }

            @Override
            public void controlMoved(ControlEvent e) {
            }
        });
    }

    /**
     * Keeps checkedItems in step with a toggled row. Test case and web element rows are added once
     * or removed, and folder rows are never stored; their tree child items are visited recursively
     * with the same state. Add/Continue is enabled only while the list is non-empty.
     */
    private void onStageChangedTreeItem(TreeItem item, boolean isChecked) {
        Object element = item.getData();
        if (element instanceof TestCaseTreeEntity || element instanceof WebElementTreeEntity) {
            if (isChecked) {
                if (!checkedItems.contains(element)) {
                    checkedItems.add(element);
                }
            } else {
                checkedItems.remove(element);
            }
            if (checkedItems == null || checkedItems.isEmpty()) {
                btnAddOrContinue.setEnabled(false);
            } else {
                btnAddOrContinue.setEnabled(true);
            }
        } else if (element instanceof FolderTreeEntity) {
            try {
                checkedItems.remove(element);
                TreeItem[] items = item.getItems();
                for (TreeItem child : items) {
                    onStageChangedTreeItem(child, isChecked);
                }
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
        }
    }

    @Override
    protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
        // SWT.CHECK gives each row a checkbox; ContainerCheckedTreeViewer then keeps parent and
        // child check states consistent.
        return new ContainerCheckedTreeViewer(new Tree(parent, SWT.CHECK | style));
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        return true;
    }

    @Override
    protected void handleShellCloseEvent() {
        // A shared guard on the shell can veto closing from the window frame.
        if (!DialogUtil.getCanClose(getShell())) { 
            return;
        }
        super.handleShellCloseEvent();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Hides every optional button, then shows the set for the screen: Generate tests on 1, only
     * Hide on 2 while generation runs, and Add plus Cancel on 3.
     */
    private void handleDisplayButton(int screenIndex) {
        ComponentUtil.setVisible(btnHide, false);
        ComponentUtil.setVisible(btnRetry, false);
        ComponentUtil.setVisible(btnCancel, false);
        ComponentUtil.setVisible(btnAddOrContinue, false);
        ComponentUtil.setVisible(btnContinueAnyway, false);
        switch (screenIndex) {
            case 1:
                ComponentUtil.setText(btnAddOrContinue, "Generate tests");
                ComponentUtil.setVisible(btnAddOrContinue, true);
                ComponentUtil.setEnabledButton(btnAddOrContinue, true);
                break;
            case 2:
                ComponentUtil.setVisible(btnHide, true);
                break;
            case 3:
                ComponentUtil.setText(btnAddOrContinue, "Add");
                ComponentUtil.setVisible(btnAddOrContinue, true);
                ComponentUtil.setVisible(btnCancel, true);
                break;
        }

    }

    /**
     * Maps the screen to the step icons: steps before it show done.png, the current step shows its
     * number enabled with a bold label, and later steps show their number disabled.
     */
    private void handleProgressBarAndImage(int screenIndex) {
        resetBoldProgressText();
        switch (screenIndex) {
            case 1:
                imgSelectEndpoints.setEnabled(true);
                setProgressImage(imgSelectEndpoints, "genai/number2.png");
                ComponentUtil.fontStyle(lblSelectEndpoints, SWT.BOLD);

                imgGenerate.setEnabled(false);
                setProgressImage(imgGenerate, "genai/number3.png");
                imgSelectTC.setEnabled(false);
                setProgressImage(imgSelectTC, "genai/number4.png");
                break;
            case 2:
                imgSelectEndpoints.setEnabled(true);
                setProgressImage(imgSelectEndpoints, "genai/done.png");

                imgGenerate.setEnabled(true);
                setProgressImage(imgGenerate, "genai/number3.png");
                ComponentUtil.fontStyle(lblGenerate, SWT.BOLD);

                imgSelectTC.setEnabled(false);
                setProgressImage(imgSelectTC, "genai/number4.png");
                break;
            case 3:
                imgSelectEndpoints.setEnabled(true);
                setProgressImage(imgSelectEndpoints, "genai/done.png");

                imgGenerate.setEnabled(true);
                setProgressImage(imgGenerate, "genai/done.png");

                imgSelectTC.setEnabled(true);
                setProgressImage(imgSelectTC, "genai/number4.png");
                ComponentUtil.fontStyle(lblSelectTC, SWT.BOLD);
                break;
        }
    }

    /**
     * Starts generation for the given endpoints, then polls every 100 ms off the UI thread until
     * no generator remains or the connection fails, and reports the outcome on the UI thread.
     */
    private void handleGeneratingTestCaseScreen(List<Object> endpointsList) {
        generateController.generatingTestCase(endpointsList, openAPIFile);
        waitingResult = new Thread(() -> {
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            } while (generateController.getRemainingGenerator().size() > 0 && !generateController.isFailedConnection());
            UISynchronizeService.syncExec(() -> {
                // A failed connection offers Retry or Cancel and removes Hide.
                if (generateController.isFailedConnection()) {
                    ComponentUtil.setVisible(btnHide, false);
                    ComponentUtil.setVisible(btnRetry, true);
                    ComponentUtil.setVisible(btnCancel, true);
                } else if (generateController.isFinished()) {
                    // The shell title confirms the dialog is still on screen 2; if the user has
                    // left it, the finished result changes nothing.
                    if (getShell().getText().equals(GENERATE_TEST_CASES_SCREEN)) {
                        if (generateController.isGenerateSuccessed()) {
                            trackingEvent("Continue", "succeed");
                            checkFlag = true;
                            changeTitleAndProgress(++screenIndex);
                        } else {
                            // Partial failure: with nothing generated only Cancel is offered, and
                            // with some results Continue anyway lets the user keep them. Retry
                            // covers only the failed endpoints.
                            if (generateController.getNumberOfGeneratedTestCase() == 0) {
                                ComponentUtil.setVisible(btnCancel, true);
                            } else {
                                ComponentUtil.setVisible(btnContinueAnyway, true);
                            }
                            ComponentUtil.setVisible(btnHide, false);
                            ComponentUtil.setVisible(btnRetry, true);
                        }
                    }
                }
            });
        });
        waitingResult.start();
    }

    /**
     * Nothing is terminated unless a polling thread was started, since waitingResult is set only
     * by handleGeneratingTestCaseScreen.
     */
    private void terminalAllThread() {
        if (waitingResult != null) {
            waitingResult.interrupt();
            generateController.terminateTestCasesGenerators();
        }
    }

    /**
     * Refreshes icons and buttons, hides the tree, banner and generation areas, then shows the
     * ones for the given screen. Screen 2 starts generation with all checked endpoints only when
     * it was not reached by going back from screen 3.
     */
    private void changeTitleAndProgress(int screenIndex) {
        handleProgressBarAndImage(screenIndex);
        handleDisplayButton(screenIndex);
        ComponentUtil.hide(table);
        ComponentUtil.hide(resultLineComposite);
        ComponentUtil.hide(generateTestCaseStepComposite);
        switch (screenIndex) {
            case 1:
                resultLabel.setText(IMPORT_OPEN_API_SPECIFICATION_SUCCESSFULLY);
                getShell().setText(SELECT_ENDPOINTS_SCREEN);
                ComponentUtil.show(resultLineComposite);
                ComponentUtil.show(table);
                handleSwitchTableTreeProvider(screenIndex);
                break;
            case 2:
                getShell().setText(GENERATE_TEST_CASES_SCREEN);
                imgGenerate.setEnabled(true);
                ComponentUtil.show(generateTestCaseStepComposite);
                if (previousScreenIndex == 3) {
                    // Returning from screen 3 keeps the existing results and offers Continue
                    // instead of generating again.
                    ComponentUtil.setText(btnAddOrContinue, "Continue");
                    ComponentUtil.setVisible(btnHide, false);
                    ComponentUtil.setVisible(btnAddOrContinue, true);
                    ComponentUtil.setEnabledButton(btnAddOrContinue, true);
                } else {
                    handleGeneratingTestCaseScreen(Arrays.asList(endpointsTree.getCheckedElements()));
                }
                break;
            case 3:
                getShell().setText(SELECT_TEST_CASES_SCREEN);
                handleSwitchTableTreeProvider(screenIndex);
                handleResultLine();
                ComponentUtil.show(resultLineComposite);
                ComponentUtil.show(table);
                break;
            default:
                getShell().setText(SELECT_ENDPOINTS_SCREEN);
                ComponentUtil.show(table);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void handleSwitchTableTreeProvider(int screenIndex) {
        try {
            switch (screenIndex) {
                case 1:
                    endpointsTree.setInput(endpointInput);
                    endpointsTree.setContentProvider(new WebServiceAIGenerationContentProvider());
                    break;
                case 3:
                    endpointsTree.setInput(
                            new GenerateTestCasesController().generateInput(generateController.getListFolder(), generateController.getAIParentFolder()));
                    endpointsTree.setContentProvider(new TestCaseAIGenerationContentProvider());
                    break;
                default:
                    break;
            }
            endpointsTree.expandAll();
            if (checkFlag) {
                checkFlag = false;
                endpointsTree.setCheckedElements(endpointsTree.getExpandedElements());
                handleResultLine();
            }
            endpointsTree.refresh();
            checkedItems = new ArrayList<>(Arrays.asList(endpointsTree.getCheckedElements()));
        } catch (Exception e) {
            LoggerSingleton.logError(e);

        }
    }

    /**
     * The cast holds because the constructor passes a TestCaseAIGenerationLabelProvider subclass.
     */
    private TestCaseAIGenerationLabelProvider getLabelProvider() {
        return (TestCaseAIGenerationLabelProvider) endpointsTree.getLabelProvider();
    }

    /**
     * Chooses the banner from the label provider's set of over-long test case names: any entry
     * gives a warning with a count, otherwise the green banner with the number of generated test
     * cases.
     */
    private void handleResultLine() {
        int size = getLabelProvider().getLongNameSet().size();
        if (size > 0) {
            resultLineComposite.setBackground(ColorUtil.WARNING_BACKGROUND_LIGHT_COLOR);
            resultLineImage.setBackgroundImage(ImageManager.getImage("dialog/warning_20.png"));
            String msg = MessageFormat.format(
                    "Test cases successfully generated. {0} test case names exceed maximum length.\nDouble-click to rename highlighted test cases.",
                    size);
            resultLabel.setText(msg);
            // The bold range starts just after the first period and stops one character before the
            // end. Here the first period is at index 33, so the range starts at 34 with length
            // msg.length() - 35 and ends before the final period.
            int length = Math.subtractExact(msg.length(), msg.indexOf('.') + 2);
            StyleRange styleRange = new StyleRange(msg.indexOf('.') + 1, length, null, ColorUtil.WARNING_BACKGROUND_LIGHT_COLOR, SWT.BOLD);
            resultLabel.setStyleRange(styleRange);
        } else {
            resultLineComposite.setBackground(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"),
                    ColorUtil.getColor("#557F79")));
            resultLineImage.setBackgroundImage(ImageManager.getImage("genai/complete.png"));
            resultLabel.setText(
                    MessageFormat.format(SUCCESSFULLY_GENERATED_TEST_CASES, generateController.getNumberOfGeneratedTestCase()));
            resultLabel.setStyleRange(null);
        }
        // Packing resizes the banner to fit the new text, which can take two lines.
        resultLineComposite.pack();
    }

    /**
     * Any status other than OK (0) counts as confirming the cancel: generation stops, the dialog
     * returns to screen 1, and the generated folder is deleted. The status is returned so close()
     * can decide whether to close as well.
     */
    private int openCancelDialog(Shell parentShell, String dialogTitle, String dialogMessage) {
        CancelGenerationDialog dialog = new CancelGenerationDialog(parentShell, dialogTitle, null, dialogMessage, MessageDialog.WARNING, 0,
                null);
        int status = dialog.open();
        if (status != OK) {
            terminalAllThread();
            trackingEvent("Cancel", "terminated");
            screenIndex = 1;
            changeTitleAndProgress(screenIndex);
            generateController.deleteAIGenFolder();
        }
        return status;
    }

    /**
     * A text cell editor with a border whose minimum height is set from its font, so the field
     * does not get too short to show its text.
     */
    private class BorderTextCellEditor extends TextCellEditor {

        int minHeight = 0;

        public BorderTextCellEditor(Tree parent) {
            super(parent, SWT.BORDER);
            final Text txt = (Text) getControl();
            Font fnt = txt.getFont();
            FontData[] fontData = fnt.getFontData();
            if (fontData != null && fontData.length > 0) {
                // The font height plus 10 becomes the minimum height; if no font data is found,
                // the minimum stays 0 and getLayoutData leaves the default.
                minHeight = fontData[0].getHeight() + 10;
            }
        }

        @Override
        public LayoutData getLayoutData() {
            LayoutData data = super.getLayoutData();
            if (minHeight > 0) {
                data.minimumHeight = minHeight;
            }
            return data;
        }
    }
}

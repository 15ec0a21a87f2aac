package com.evvania.katalon.composer.mobile.objectspy.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.AbstractDialog;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.mobile.objectspy.actions.MobileAction;
import com.evvania.katalon.composer.mobile.objectspy.constant.ComposerMobileObjectspyMessageConstants;
import com.evvania.katalon.composer.mobile.objectspy.core.MobileInspectorController;
import com.evvania.katalon.composer.mobile.objectspy.element.CapturedMobileElementConverterV2;
import com.evvania.katalon.composer.mobile.objectspy.element.TreeMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.CapturedMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.SnapshotMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.util.ElementSelectionHelper;
import com.evvania.katalon.composer.mobile.objectspy.util.MobileElementHelper;
import com.evvania.katalon.controller.ObjectRepositoryController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.appium.driver.AppiumLogWatcher;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.execution.session.MobileSessionReceivedListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The mobile object spy: starts the app on a device through an Appium server, shows the device's screen
 * ({@link MobileDeviceView}) beside its element tree and the selected element's properties, runs the device view's
 * keywords on the device, captures elements and adds them to the object repository, saves the screenshot, and
 * tails the Appium server's log.
 */
public class MobileElementInspectorDialog extends AbstractDialog implements MobileSessionReceivedListener {

    private static final int CAPTURE_ID = IDialogConstants.CLIENT_ID + 1;

    private static final int ADD_TO_REPOSITORY_ID = IDialogConstants.CLIENT_ID + 2;

    private static final int SAVE_SCREENSHOT_ID = IDialogConstants.CLIENT_ID + 3;

    private static final int REFRESH_ID = IDialogConstants.CLIENT_ID + 4;

    private final String appiumServerUrl;

    private final String appiumLogFile;

    private final String platformName;

    private final String appFile;

    private final MobileInspectorController controller = new MobileInspectorController();

    private final ElementSelectionHelper selectionHelper = new ElementSelectionHelper();

    private final List<CapturedMobileElement> capturedElements = new ArrayList<>();

    private MobileDeviceView deviceView;

    private TreeViewer elementTreeViewer;

    private Table propertiesTable;

    private org.eclipse.swt.widgets.List capturedList;

    private Label lblStatus;

    private Text txtLog;

    private AppiumLogWatcher logWatcher;

    private TreeMobileElement rootElement;

    private TreeMobileElement selectedElement;

    private File screenshotFile;

    public MobileElementInspectorDialog(Shell parentShell, String appiumServerUrl, String appiumLogFile,
            String platformName, String appFile) {
        super(parentShell, true);
        this.appiumServerUrl = appiumServerUrl;
        this.appiumLogFile = appiumLogFile;
        this.platformName = platformName;
        this.appFile = appFile;
        setShellStyle(getShellStyle() | SWT.MAX);
    }

    @Override
    public String getDialogTitle() {
        return ComposerMobileObjectspyMessageConstants.DIA_TITLE_MOBILE_OBJECT_SPY;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(1100, 800);
    }

    @Override
    protected Control createDialogContainer(Composite parent) {
        Composite container = ComponentBuilder.gridContainer(parent, 2).fill().build();
        Composite left = ComponentBuilder.gridContainer(container).fill().width(380).build();
        ComponentBuilder.label(left).text("ELEMENTS").bold().build();
        elementTreeViewer = new TreeViewer(left, SWT.BORDER | SWT.SINGLE);
        elementTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        elementTreeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((TreeMobileElement) element).getChildrenElement().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((TreeMobileElement) element).getParentElement();
            }

            @Override
            public boolean hasChildren(Object element) {
                return !((TreeMobileElement) element).getChildrenElement().isEmpty();
            }
        });
        elementTreeViewer.setLabelProvider(new LabelProvider());
        ComponentBuilder.label(left).text("PROPERTIES").bold().build();
        propertiesTable = new Table(left, SWT.BORDER | SWT.FULL_SELECTION);
        GridData propertiesData = new GridData(SWT.FILL, SWT.FILL, true, false);
        propertiesData.heightHint = 180;
        propertiesTable.setLayoutData(propertiesData);
        propertiesTable.setHeaderVisible(true);
        for (String column : new String[] { "Name", "Value" }) {
            new TableColumn(propertiesTable, SWT.NONE).setText(column);
        }
        propertiesTable.getColumn(0).setWidth(120);
        propertiesTable.getColumn(1).setWidth(240);
        ComponentBuilder.label(left).text("CAPTURED OBJECTS").bold().build();
        capturedList = new org.eclipse.swt.widgets.List(left, SWT.BORDER | SWT.V_SCROLL);
        GridData capturedData = new GridData(SWT.FILL, SWT.FILL, true, false);
        capturedData.heightHint = 80;
        capturedList.setLayoutData(capturedData);

        deviceView = new MobileDeviceView(this);
        deviceView.createControls(container);

        lblStatus = ComponentBuilder.label(container).colSpan(2).fillHorizontal().build();
        txtLog = ComponentBuilder.text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL)
                .colSpan(2)
                .fillHorizontal()
                .height(100)
                .build();
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, CAPTURE_ID, ComposerMobileObjectspyMessageConstants.BTN_CAPTURE_OBJECT, false);
        createButton(parent, ADD_TO_REPOSITORY_ID, ComposerMobileObjectspyMessageConstants.BTN_ADD_TO_OBJECT_REPOSITORY,
                false);
        createButton(parent, SAVE_SCREENSHOT_ID, ComposerMobileObjectspyMessageConstants.BTN_SAVE_SCREENSHOT, false);
        createButton(parent, REFRESH_ID, ComposerMobileObjectspyMessageConstants.BTN_REFRESH, false);
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    /**
     * Tails the Appium log, then starts the app once the dialog shows.
     */
    @Override
    protected void setInput() {
        if (StringUtils.isNotBlank(appiumLogFile)) {
            logWatcher = AppiumLogWatcher.create(appiumLogFile, line -> txtLog.getDisplay().asyncExec(() -> {
                if (!txtLog.isDisposed()) {
                    txtLog.append(line + "\n");
                }
            }));
            logWatcher.start();
        }
        getShell().getDisplay().asyncExec(this::startSession);
    }

    @Override
    protected void registerControlModifyListeners() {
        elementTreeViewer.addSelectionChangedListener(event -> {
            Object selection = event.getStructuredSelection().getFirstElement();
            if (selection instanceof TreeMobileElement && selection != selectedElement) {
                selectedElement = (TreeMobileElement) selection;
                showProperties(selectedElement);
                deviceView.highlightElement(selectedElement);
            }
        });
    }

    private void startSession() {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("platformName", platformName);
        capabilities.put("appium:automationName", isIOS() ? "XCUITest" : "UiAutomator2");
        capabilities.put("appium:app", appFile);
        try {
            controller.startSession(appiumServerUrl, capabilities, this);
        } catch (Exception e) {
            String reason = StringUtils.defaultIfBlank(e.getMessage(), e.toString());
            setStatus(reason);
            new ErrorStartMobileApplicationHaveTroubleshootDialog(getShell(),
                    ComposerMobileObjectspyMessageConstants.DIA_ERROR_MSG_CANNOT_START_APPLICATION, reason,
                    ExceptionUtils.getStackTrace(e), isIOS()).open();
        }
    }

    private boolean isIOS() {
        return "iOS".equalsIgnoreCase(platformName);
    }

    @Override
    public void onMobileSessionReceived(String sessionBuilderId, String sessionId, String appiumUrl) {
        deviceView.refreshDeviceName(platformName + " at " + appiumUrl);
        setStatus("Session " + sessionId + " started");
        capture();
    }

    /**
     * Reads the screen again: its screenshot and its element tree.
     */
    private void capture() {
        try {
            if (screenshotFile == null) {
                screenshotFile = File.createTempFile("screenshot", ".png");
                screenshotFile.deleteOnExit();
            }
            controller.captureScreenshot(screenshotFile);
            rootElement = SnapshotMobileElement.parse(controller.getPageSource());
            selectedElement = null;
            elementTreeViewer.setInput(new Object[] { rootElement });
            elementTreeViewer.expandAll();
            deviceView.refreshDialog(screenshotFile, rootElement);
        } catch (Exception e) {
            setStatus("Cannot read the screen: " + e.getMessage());
        }
    }

    public void setSelectedElement(TreeMobileElement element) {
        selectedElement = element;
        elementTreeViewer.setSelection(new StructuredSelection(element), true);
        showProperties(element);
        deviceView.highlightElement(element);
    }

    private void showProperties(TreeMobileElement element) {
        propertiesTable.removeAll();
        element.getAttributes().forEach((name, value) -> {
            TableItem item = new TableItem(propertiesTable, SWT.NONE);
            item.setText(new String[] { name, value });
        });
    }

    /**
     * The top-most element at the point of the screen (device coordinates), captured; null where there is none.
     */
    public CapturedMobileElement captureMobileElement(int x, int y) {
        List<TreeMobileElement> elements = selectionHelper.findTopMostElementsByLocation(rootElement, x, y);
        return elements.isEmpty() ? null : new CapturedMobileElement(elements.get(0));
    }

    /**
     * Runs the keyword on the element (the selected one for null): captures it, or checks it against what the
     * device shows now (a wait checks for up to three seconds).
     */
    public void onActionChosen(MobileAction action, TreeMobileElement element) {
        TreeMobileElement target = element != null ? element : selectedElement;
        if (target == null) {
            return;
        }
        if (action == MobileAction.CaptureObject) {
            addCapturedElement(new CapturedMobileElement(target));
            return;
        }
        try {
            boolean waiting = action == MobileAction.WaitForElementPresent
                    || action == MobileAction.WaitForElementNotPresent;
            TreeMobileElement current = findByXpath(SnapshotMobileElement.parse(controller.getPageSource()),
                    target.getXpath());
            for (int i = 0; waiting && i < 10 && (current == null) == (action == MobileAction.WaitForElementPresent);
                    i++) {
                Thread.sleep(300);
                current = findByXpath(SnapshotMobileElement.parse(controller.getPageSource()), target.getXpath());
            }
            setStatus(action.getDescription() + " \"" + target.getName() + "\": " + evaluate(action, current));
        } catch (Exception e) {
            setStatus(action.getDescription() + " \"" + target.getName() + "\": " + e.getMessage());
        }
    }

    private static String evaluate(MobileAction action, TreeMobileElement current) {
        Map<String, String> attributes = current == null ? Map.of() : current.getAttributes();
        boolean visible = current != null
                && !"false".equals(attributes.getOrDefault("displayed", attributes.get("visible")));
        boolean checked = "true".equals(attributes.get("checked")) || "1".equals(attributes.get("value"));
        switch (action) {
            case VerifyElementExist:
            case WaitForElementPresent:
                return passed(current != null);
            case VerifyElementNotExist:
            case WaitForElementNotPresent:
                return passed(current == null);
            case VerifyElementVisible:
                return passed(visible);
            case VerifyElementNotVisible:
                return passed(!visible);
            case VerifyElementChecked:
                return passed(current != null && checked);
            case VerifyElementNotChecked:
                return passed(current != null && !checked);
            default:
                return current == null ? "failed (no such element)"
                        : "text is \"" + StringUtils.defaultString(StringUtils.firstNonBlank(attributes.get("text"),
                                attributes.get("label"), attributes.get("value"))) + "\"";
        }
    }

    private static String passed(boolean passed) {
        return passed ? "passed" : "failed";
    }

    private static TreeMobileElement findByXpath(TreeMobileElement element, String xpath) {
        if (element.getXpath().equals(xpath)) {
            return element;
        }
        for (TreeMobileElement child : element.getChildrenElement()) {
            TreeMobileElement found = findByXpath(child, xpath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void addCapturedElement(CapturedMobileElement element) {
        capturedElements.add(element);
        capturedList.add(element.getName());
        setStatus("Captured \"" + element.getName() + "\"");
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == CAPTURE_ID) {
            onActionChosen(MobileAction.CaptureObject, null);
        } else if (buttonId == ADD_TO_REPOSITORY_ID) {
            addToObjectRepository();
        } else if (buttonId == SAVE_SCREENSHOT_ID) {
            saveScreenshot();
        } else if (buttonId == REFRESH_ID) {
            capture();
        } else {
            close();
        }
    }

    /**
     * Saves the captured elements as test objects of the folder picked; those whose names are taken go the way
     * picked for them.
     */
    private void addToObjectRepository() {
        if (ProjectController.getInstance().getCurrentProject() == null || capturedElements.isEmpty()) {
            MessageDialog.openInformation(getShell(), getDialogTitle(), "Open a project and capture objects first.");
            return;
        }
        AddElementToObjectRepositoryDialogV2 dialog = new AddElementToObjectRepositoryDialogV2(getShell(),
                capturedElements);
        if (dialog.open() != OK) {
            return;
        }
        AddElementToObjectRepositoryDialogV2.AddToObjectRepositoryDialogResult result = dialog.getResult();
        List<ITreeEntity> added = new ArrayList<>();
        try {
            for (CapturedMobileElement element : capturedElements) {
                if (element.isConflicted()) {
                    new MobileElementHelper().addConflictedMobileElement(element, result, added);
                } else {
                    MobileElementEntity entity = new CapturedMobileElementConverterV2().convert(element,
                            result.getSelectedParentFolder().getObject());
                    ObjectRepositoryController.getInstance().updateTestObject(entity);
                    element.setScriptId(entity.getIdForDisplay());
                    added.add(new WebElementTreeEntity(entity, result.getSelectedParentFolder()));
                }
            }
            List<String> ids = new ArrayList<>();
            for (CapturedMobileElement element : capturedElements) {
                ids.add(element.getScriptId());
            }
            setStatus("Added " + added.size() + " object(s): " + String.join(", ", ids));
        } catch (Exception e) {
            setStatus("Cannot add the objects: " + e.getMessage());
        }
    }

    /**
     * Copies the screenshot to the file picked, first suggesting a free name in the project's folder (or the
     * user's home).
     */
    private void saveScreenshot() {
        if (screenshotFile == null) {
            return;
        }
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        File folder = new File(project != null ? project.getFolderLocation() : System.getProperty("user.home"));
        File suggested = new File(folder, "screenshot.png");
        for (int i = 1; suggested.exists(); i++) {
            suggested = new File(folder, "screenshot (" + i + ").png");
        }
        SaveScreenshotDialog dialog = new SaveScreenshotDialog(getShell());
        dialog.setFilePath(suggested.getPath());
        if (dialog.open() != OK || StringUtils.isBlank(dialog.getFilePath())) {
            return;
        }
        try {
            Files.copy(screenshotFile.toPath(), Paths.get(dialog.getFilePath()), StandardCopyOption.REPLACE_EXISTING);
            setStatus("Screenshot saved to " + dialog.getFilePath());
        } catch (Exception e) {
            setStatus("Cannot save the screenshot: " + e.getMessage());
        }
    }

    private void setStatus(String status) {
        if (!lblStatus.isDisposed()) {
            lblStatus.setText(StringUtils.defaultString(status));
        }
    }

    @Override
    public boolean close() {
        if (logWatcher != null) {
            logWatcher.stop();
        }
        try {
            controller.closeSession();
        } catch (Exception e) {
            setStatus(e.getMessage());
        }
        deviceView.setDisposed(true);
        return super.close();
    }
}

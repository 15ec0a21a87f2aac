/*
 * Lets the user review AI-generated API test cases in a checkbox tree before they are saved. The
 * test cases are grouped into one folder per endpoint, beneath a dated folder entity built under
 * the project's test case root. The host dialog calls setDialog first. It then calls
 * createSelectTestCaseArea to build a status banner, the tree and the Cancel/Add buttons. Last it
 * calls setAvailableEndpoints to build in-memory folder and test case entities and load them into
 * the tree. Check events and double-click renames keep the checkedItems list in step with the tree
 * and switch Add on or off depending on name validity and location length, while the banner
 * reports either the generated count or how many names need fixing.
 */
package com.evvania.katalon.composer.ai.component;

import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTestCase;
import com.evvania.katalon.composer.ai.generation.dialogs.TestArtifactGenerationDialog;
import com.evvania.katalon.composer.ai.generation.view.TestCaseAIGenerationContentProvider;
import com.evvania.katalon.composer.ai.generation.view.TestCaseAIGenerationLabelProvider;
import com.evvania.katalon.composer.components.dialogs.CWizardDialog;
import com.evvania.katalon.composer.components.dialogs.TestGenerationCancellationDialog;
import com.evvania.katalon.composer.components.impl.dialogs.TreeEntitySelectionNoFilterDialog;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.wizard.RenameWizard;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.util.Util;
import com.evvania.katalon.util.NameUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * Builds its content into a parent supplied by the host dialog through createSelectTestCaseArea,
 * and its buttons call back into that host.
 */
public class TestArtifactTestCaseSelectionComponent extends TreeEntitySelectionNoFilterDialog {

    /**
     * Prefix of the top-level folder name; createAIGenFolder appends the yyMMdd form of the
     * current date to it.
     */
    private static final String NAME_OF_AI_GENERATED_FOLDER = "AI-Generated - ";
    
    /**
     * Base button width in unscaled pixels, 100 on Windows and 150 elsewhere; createButtons scales
     * it with ComponentUtil.applyZoom.
     */
    private final int BUTTON_WIDTH = SystemUtils.IS_OS_WINDOWS  ? 100 : 150;
    
    /**
     * Tree entries currently checked; only test case entries are ever added to it, and
     * createTreeViewer and updateTree replace it wholesale. It feeds getSelectedTestCases and the
     * Add-button validation.
     */
    private List<Object> checkedItems;
    
    private ContainerCheckedTreeViewer endpointsTree;
    
    private Composite view;
    
    private Composite resultLineComposite;
    
    private StyledText resultLabel;
    
    private Canvas resultLineImage;
    
    private List<TestArtifactGenerationEndpoint> endpoints;
    
    /**
     * Request entities keyed by "METHOD path", filled in setAvailableEndpoints and read in
     * generateInput to name each endpoint folder.
     */
    private Map<String, WebServiceRequestEntity> availableEntities;
    
    /**
     * Test case tree entries renamed through double-click, appended once per confirmed rename, so
     * a test case renamed twice appears twice.
     */
    private List<Object> renamedItems;
    
    private Button btnAdd;
    
    /**
     * Shared by all instances; produces the six-digit yyMMdd date appended to the folder name.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    
    private TestArtifactGenerationDialog dialog;
    
    /**
     * In-memory folder under the test case root that parents the per-endpoint folders; its name
     * also appears in the dialog message.
     */
    private FolderEntity aiGeneratedFolder;
    
    public TestArtifactTestCaseSelectionComponent() {
        // Uses the shell active at construction time as parent, so the constructor must run on the
        // UI thread, where Display.getCurrent() is non-null.
        super(Display.getCurrent().getActiveShell(), new TestCaseAIGenerationLabelProvider() {
                @Override
                protected String getText(ITreeEntity element) {
                    // Prefixes every label with one space, so a test case named Login displays as
                    // " Login".
                    return new StringBuilder(" ").append(super.getText(element)).toString();
                }
            },
            new TestCaseAIGenerationContentProvider());
        // Single selection and no double-click selection leave double-click free for the rename
        // wizard registered in createTreeViewer.
        setAllowMultiple(false);
        setDoubleClickSelects(false);
        // Must run before setMessage, which reads this folder's name.
        aiGeneratedFolder = createAIGenFolder();
        setMessage(MessageFormat.format("Select test cases to add to folder {0} and review:", aiGeneratedFolder.getName()));
        renamedItems = new ArrayList<>();
    }
    
    public void setDialog(TestArtifactGenerationDialog dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Grayed elements are partly checked containers; removing them leaves only fully checked
     * entries as the result. removeAll changes checkedItems itself, so later getSelectedTestCases
     * calls see the trimmed list.
     */
    @Override
    protected void computeResult() {
        ContainerCheckedTreeViewer treeViewer = (ContainerCheckedTreeViewer) getTreeViewer();
        List<Object> grayedItems = Arrays.asList(treeViewer.getGrayedElements());
        checkedItems.removeAll(grayedItems);
        setResult(checkedItems);
    }

    /**
     * Must be called after setDialog, because createButtons reads the host dialog's shell, and
     * before setAvailableEndpoints, which needs btnAdd. Lays out banner, tree area and buttons top
     * to bottom in the given parent, which is kept as view for hide, show and dispose.
     */
    public void createSelectTestCaseArea(Composite parent) {
        this.view = parent;
        Composite result = ComponentBuilder.gridContainer(view)
                .marginLeft(10)
                .marginRight(10)
                .fillHorizontal()
                .build(); 
        createResultLine(result);
        
        // The inherited dialog area is built inside a fresh composite that fills the remaining
        // grid space, between the banner above and the buttons below.
        super.createDialogArea(ComponentBuilder.fromGrid(view)
                                            .fill()
                                            .build());
        
        createButtons(view);
    }
    
    /**
     * The cast relies on doCreateTreeViewer returning a ContainerCheckedTreeViewer. Failures while
     * adding listeners or seeding checks are logged, and the viewer is still returned.
     */
    @Override
    public TreeViewer createTreeViewer(Composite parent) {
        endpointsTree = (ContainerCheckedTreeViewer) super.createTreeViewer(parent);
        try {
            endpointsTree.getTree().addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Only checkbox toggles are handled and plain row selections pass through. The
                    // toggled row is also selected, checkedItems and Add are updated, and parent
                    // rows are updated before the refresh.
                    if (event.detail == SWT.CHECK) {
                        TreeItem item = (TreeItem) event.item;
                        endpointsTree.getTree().setSelection(item);
                        onStageChangedTreeItem(item, item.getChecked());
                        updateParentItems(item);
                        endpointsTree.refresh();
                    }
                }
            });
            endpointsTree.addDoubleClickListener(new IDoubleClickListener() {
                @Override
                public void doubleClick(DoubleClickEvent event) {
                    
                    TreeSelection selection = (TreeSelection) event.getSelection();
                    Object element = selection.getFirstElement();
                    
                    // Folders and any other rows are ignored, so only test cases can be renamed.
                    if (!(element instanceof TestCaseTreeEntity)) {
                        return;
                    }
                    
                    TestCaseTreeEntity treeEntity = (TestCaseTreeEntity) element;

                    try {
                        TestCaseEntity entity = (TestCaseEntity) treeEntity.getObject();
                        // Collects the locations of every entry in the test case's folder so the
                        // wizard can reject a name that collides with a sibling.
                        List<String> existingNames = entity.getParentFolder().getChildrenEntities()
                                            .stream()
                                            .map(FileEntity::getLocation)
                                            .collect(Collectors.toList());
                        
                        RenameWizard renameWizard = new RenameWizard(treeEntity, existingNames);
                        CWizardDialog wizardDialog = new CWizardDialog(getShell(), renameWizard);
                        // Cancelling the wizard leaves the entity, the tree and both lists
                        // untouched.
                        if (wizardDialog.open() == Dialog.OK) {
                            String oldName = entity.getName();
                            String newNameValue = renameWizard.getNewNameValue();
                            
                            // An unchanged name is not reassigned, but the refresh and validation
                            // below still run.
                            if (!StringUtils.equals(newNameValue, oldName)) {
                                entity.setName(newNameValue);
                            }
                            // Clearing the cached label data before update lets the provider
                            // rebuild what handleResultLine later reads through getLongNameSet.
                            getLabelProvider().resetData();
                            endpointsTree.update(treeEntity, null);
                            endpointsTree.refresh();
                            if (!resultLineComposite.isDisposed() || resultLineComposite.isVisible()) {
                                handleResultLine();
                            }
                            // Add is enabled and then switched off again if any checked test case
                            // still has an invalid name or a location of 255 characters or more.
                            // Unlike onStageChangedTreeItem, an empty checkedItems leaves it
                            // enabled here.
                            btnAdd.setEnabled(true);
                            for (Object checkedItem: checkedItems) {
                                if (checkedItem instanceof TestCaseTreeEntity) {
                                    TestCaseTreeEntity testCase = (TestCaseTreeEntity) checkedItem;
                                    if (NameUtil.isValidName(testCase.getText(), false) && isValidNameLength(testCase)) { continue; }
                                        btnAdd.setEnabled(false); 
                                }
                            }
                            // Recorded even when the name did not change, because any wizard
                            // closed with OK counts as a rename.
                            renamedItems.add(element);
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        LoggerSingleton.logError(e);
                    }    
                    
                }
            });
            // Checking the expanded folders makes the ContainerCheckedTreeViewer check their
            // children too, and checkedItems is then seeded from the checked test case rows only.
            endpointsTree.expandAll();
            endpointsTree.setCheckedElements(endpointsTree.getExpandedElements());
            
            checkedItems = new ArrayList<>(Arrays.asList(endpointsTree.getCheckedElements())
                    .stream()
                    .filter(e1 -> e1 instanceof TestCaseTreeEntity)
                    .toList());
            
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }

        return endpointsTree;
    }
    
    /**
     * Keeps checkedItems and the Add button in step with a checkbox change on one row. For a
     * folder it drops the folder itself and recurses into each child row with the same state.
     * Unchecking a folder of two test cases removes both, and after the second removal the list is
     * empty and Add is disabled. Exceptions are logged and the update stops.
     */
    private void onStageChangedTreeItem(TreeItem item, boolean isChecked) {
        try {
            Object element = item.getData();
            
            if (element instanceof TestCaseTreeEntity) {
                if (isChecked) {
                    // The contains check keeps a test case from being listed twice when events
                    // reach it more than once.
                    if (!checkedItems.contains(element)) {
                        checkedItems.add(element);
                    }
                } else {
                    checkedItems.remove(element);
                }
                // With nothing checked there is nothing to add.
                if (checkedItems == null || checkedItems.isEmpty()) {
                    btnAdd.setEnabled(false);
                    return;
                }
                
                btnAdd.setEnabled(true);
                // Enabled first, then a single checked test case with an invalid name or a
                // location of 255 or more characters is enough to turn it off.
                for (Object checkedItem: checkedItems) {
                    if (checkedItem instanceof TestCaseTreeEntity) {
                        TestCaseTreeEntity testCase = (TestCaseTreeEntity) checkedItem;
                        if (NameUtil.isValidName(testCase.getText(), false) && isValidNameLength(testCase)) { continue; }
                        btnAdd.setEnabled(false); 
                    }
                }
            } else if (element instanceof FolderTreeEntity) {
                try {
                    // Folders never stay in checkedItems; their state is carried by their
                    // children.
                    checkedItems.remove(element);
                    for (TreeItem child: item.getItems()) {
                        onStageChangedTreeItem(child, isChecked); 
                    }
                    
                    // This pass tests only location length, not name format; the recursive calls
                    // above already ran the full check for each child.
                    for (Object checkedItem: checkedItems) {
                        if (checkedItem instanceof TestCaseTreeEntity) {
                            TestCaseTreeEntity testCase = (TestCaseTreeEntity) checkedItem;
                            if (isValidNameLength(testCase)) { continue; }
                            btnAdd.setEnabled(false); 
                        }
                    }
                } catch (Exception e) {
                    LoggerSingleton.logError(e);
                    return;
                }

            }

        } catch (Exception e) {
            LoggerSingleton.logError(e);
            return;
        }
    }
    
    @Override
    protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
        // Adds SWT.CHECK to the caller's style so every row has a checkbox; createTreeViewer and
        // computeResult depend on this viewer type.
        return new ContainerCheckedTreeViewer(new Tree(parent, SWT.CHECK | style));
    }
    
    /**
     * Casts the viewer's provider back to the class set in the constructor, which exposes
     * resetData and getLongNameSet.
     */
    private TestCaseAIGenerationLabelProvider getLabelProvider() {
        return (TestCaseAIGenerationLabelProvider) endpointsTree.getLabelProvider();
    }
    
    /**
     * Builds a gray two-column bar with an empty left container and a right container holding
     * Cancel and Add. It reads dialog, so setDialog must come first.
     */
    private void createButtons(Composite parent) {
        Composite cpButtons = ComponentBuilder.gridContainer(parent, 2)
                .background(ColorUtil.GRAY_COLOR)
                .fillHorizontal()
                .marginTop(10)
                .marginBottom(20)
                .marginRight(10)
                .marginLeft(10)
                .build();
        
        // Empty left cell; the button group goes in the right cell.
        ComponentBuilder.gridContainer(cpButtons, 2)
                .bottom()
                .left()
                .build();
        
        Composite rightButtons = ComponentBuilder.gridContainer(cpButtons, 2)
                .bottom()
                .right()
                .build();
        
        ComponentBuilder.button(rightButtons)
                .text("Cancel")
                .width(ComponentUtil.applyZoom(BUTTON_WIDTH))
                .onClick(event -> {
                    // Only a CANCEL_ID answer from the confirmation abandons selection; any other
                    // result keeps the user here.
                    int result = confirmClosing();
                    if (result == IDialogConstants.CANCEL_ID) {
                        dialog.cancelTestCaseSelection();
                    }
                })
                .build();

        btnAdd = (Button) ComponentBuilder.button(rightButtons)
                .text("Add")
                .width(ComponentUtil.applyZoom(BUTTON_WIDTH))
                .onClick(event -> {
                    // Saving is delegated to the host dialog.
                    dialog.saveTestCases();
                })
                .defaultButton()
                .build();
        // Makes Enter in the host dialog's shell press Add.
        dialog.getShell().setDefaultButton(btnAdd);
    }
    
    /**
     * Builds the banner with warning styling and placeholder text; handleResultLine later replaces
     * its colours, icon and text once results are known.
     */
    private void createResultLine(Composite parent) {
        resultLineComposite = ComponentBuilder.gridContainer(parent, 2)
                .margin(5)
                .fillHorizontal()
                .background(ColorUtil.themeColor(ColorUtil.WARNING_BACKGROUND_LIGHT_COLOR, ColorUtil.getColor("#817542")))
                .backgroundMode(SWT.INHERIT_FORCE)
                .build();
        
        resultLineImage = (Canvas) ComponentBuilder.image(resultLineComposite, "dialog/warning_20.png")
                                                .autoSize(24, 24)
                                                .top()
                                                .build();
        
        resultLabel = (StyledText) ComponentBuilder.styledText(resultLineComposite, SWT.READ_ONLY)
                                               .text("Successfully generated {0} test cases using AI")
                                               .fillHorizontal()
                                               .verticalIndent(2)
                                               .bottom()
                                               .build();
    }
    
    /**
     * Rebuilds the tree for the given endpoints in this order: input, expansion, all checks,
     * banner, then checkedItems from the checked test case rows. Label data is reset first so no
     * state from an earlier input is reused.
     */
    private void updateTree(List<TestArtifactGenerationEndpoint> endpoints) {
        getLabelProvider().resetData();
        endpointsTree.setInput(generateInput(endpoints));
        endpointsTree.expandAll();
        endpointsTree.setAllChecked(true);
        handleResultLine();
        endpointsTree.refresh();
        checkedItems = new ArrayList<>(Arrays.asList(endpointsTree.getCheckedElements())
                                         .stream()
                                         .filter(e -> e instanceof TestCaseTreeEntity)
                                         .toList());
    }
    
    /**
     * Picks the banner state from the size of the label provider's long-name set. With 3 flagged
     * names it shows the warning colour and icon and a message counting 3. With none it shows the
     * completion colour and icon and the total generated count. The indent is 0 for the two-line
     * warning and 2 for the one-line success text.
     */
    private void handleResultLine() {
        int size = getLabelProvider().getLongNameSet().size();
        if (size > 0) {
            resultLineComposite.setBackground(ColorUtil.themeColor(ColorUtil.WARNING_BACKGROUND_LIGHT_COLOR, ColorUtil.getColor("#817542")));
            resultLineImage.setBackgroundImage(ImageManager.getImage("dialog/warning_20.png"));
            String msg = MessageFormat.format("Test cases successfully generated. {0} test case names exceed maximum length or have invalid format. \n Double-click to rename highlighted test cases.", size);
            resultLabel.setText(msg);
            resultLabel.setBackground(ColorUtil.themeColor(ColorUtil.WARNING_BACKGROUND_LIGHT_COLOR, ColorUtil.getColor("#817542")));
            ComponentUtil.setVerticalIndent(resultLabel, 0);
        } else {
            resultLineComposite.setBackground(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"), ColorUtil.getColor("#557F79")));
            resultLineImage.setBackgroundImage(ImageManager.getImage(ColorUtil.isDarkTheme() ? "genai/complete_dark.png" : "genai/complete_light.png"));
            resultLabel.setText(MessageFormat.format("Successfully generated {0} test cases using AI", numberOfGeneratedTestCase()));
            resultLabel.setBackground(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"), ColorUtil.getColor("#557F79")));
            ComponentUtil.setVerticalIndent(resultLabel, 2);
        }
    }
    
    /**
     * Sums test cases over all endpoints whether checked or not, so endpoints with 3 and 4 test
     * cases give 7. Requires endpoints set by setAvailableEndpoints.
     */
    private int numberOfGeneratedTestCase() {
        int total = 0;
        for (TestArtifactGenerationEndpoint ep: endpoints) {
            total += ep.getTestCases().size();
        }
        return total;
    }
    
    /**
     * Creates one folder tree entry per endpoint, holding new in-memory test case entities built
     * from the generated names and scripts. Add is disabled if any generated test case, checked or
     * not, has an invalid name or a location of 255 characters or more. An exception stops the
     * loop, is logged, and the folders built so far are returned.
     */
    private ITreeEntity[] generateInput(List<TestArtifactGenerationEndpoint> endpoints) {
        boolean isEnable = true;
        List<ITreeEntity> treeEntities = new ArrayList<>();
        try {
            for (TestArtifactGenerationEndpoint ep: endpoints) {
                // Key uses the same "METHOD path" form as setAvailableEndpoints, e.g. "GET
                // /users".
                String folderName = new StringBuilder(String.valueOf(ep.getMethod()))
                                                .append(" ")
                                                .append(ep.getPath())
                                                .toString();
                
                WebServiceRequestEntity entity = availableEntities.get(folderName);
                
                // Finds the sub-folder created for this endpoint id, or the top folder if none
                // matches. The folder is then renamed to the request entity's name, so a later
                // lookup by id no longer matches it.
                FolderEntity testCaseFolder = getParentFolder(aiGeneratedFolder, ep.getId());
                testCaseFolder.setName(entity.getName());
                testCaseFolder.setFolderType(FolderEntity.FolderType.GENAI);
                List<FileEntity> tcEntityList = new ArrayList<>();
                for (TestArtifactGenerationTestCase tc: ep.getTestCases()) {
                    TestCaseEntity testCaseEntity = new TestCaseEntity();
                    // getBaseName drops any directory and extension, so "tests/Get user.groovy"
                    // becomes "Get user".
                    testCaseEntity.setName(FilenameUtils.getBaseName(tc.getName()));
                    testCaseEntity.setTestCaseGuid(Util.generateGuid());
                    testCaseEntity.setTag("API_Test_Generation");
                    testCaseEntity.setProject(aiGeneratedFolder.getProject());
                    testCaseEntity.setParentFolder(testCaseFolder);
                    // getBytes() encodes the script text with the platform default charset.
                    testCaseEntity.setScriptContents(tc.getScript().getBytes());
                    tcEntityList.add(testCaseEntity);
                    if(!NameUtil.isValidName(testCaseEntity.getName(), false)
                            || testCaseEntity.getLocation().length() >= 255) { isEnable = false; }
                }
                // Replaces the folder's children with this endpoint's test cases.
                testCaseFolder.setChildrenEntities(tcEntityList);
                FolderTreeEntity testCaseFolderTreeEntity = new FolderTreeEntity(testCaseFolder, null);
                treeEntities.add(testCaseFolderTreeEntity);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        btnAdd.setEnabled(isEnable);
        return treeEntities.toArray(i -> new ITreeEntity[i]);
    }
    
    /**
     * Returns the child whose name equals endpointName, or parentFolder itself when none does; the
     * cast assumes a matching child is a folder.
     */
    private FolderEntity getParentFolder(FolderEntity parentFolder, String endpointName) {
        for (FileEntity folder: parentFolder.getChildrenEntities()) {
            if (folder.getName().equals(endpointName)) return (FolderEntity) folder;
        }
        return parentFolder;
    }
    
    /**
     * Accepts both tree wrappers and bare TestCaseEntity objects and returns the underlying
     * entities in input order. Each entity's parent folder gets its children replaced with an
     * empty list, which changes the shared folder objects. A failure on a wrapper is printed and
     * that entry is skipped.
     */
    private List<TestCaseEntity> convertObjectToTestCaseEntity(List<Object> objects) {
        List<TestCaseEntity> testCases = new ArrayList<>();
        for (Object entity: objects) {
            if (entity instanceof TestCaseTreeEntity) {
                try {
                    TestCaseTreeEntity webTree = (TestCaseTreeEntity) entity;
                    // Wrappers that do not hold a TestCaseEntity are skipped.
                    if (!(webTree.getObject() instanceof TestCaseEntity)) { continue; }
                    TestCaseEntity testCaseEntity = (TestCaseEntity) webTree.getObject();
                    testCaseEntity.getParentFolder().setChildrenEntities(new ArrayList<>());
                    testCases.add(testCaseEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (entity instanceof TestCaseEntity) {
                TestCaseEntity testCaseEntity = (TestCaseEntity) entity;
                testCaseEntity.getParentFolder().setChildrenEntities(new ArrayList<>());
                testCases.add(testCaseEntity);
            }
        }
        return testCases;
    }
    
    /**
     * Builds, without saving, a folder entity under the project's test case root, copying the
     * root's folder type and project. The dated name goes through getAvailableFolderName against
     * the root before use. Returns null if any step throws.
     */
    private FolderEntity createAIGenFolder() {
        try {
            ProjectEntity currentProj = ProjectController.getInstance().getCurrentProject();
            FolderEntity testCaseRootFolder = FolderController.getInstance().getTestCaseRoot(currentProj);
            String name = MessageFormat.format(NAME_OF_AI_GENERATED_FOLDER + "{0}", dateFormat.format(new Date()));

            FolderEntity AIGenFolder = new FolderEntity();
            AIGenFolder.setParentFolder(testCaseRootFolder);
            AIGenFolder.setDescription("folder");
            AIGenFolder.setFolderType(testCaseRootFolder.getFolderType());
            AIGenFolder.setProject(testCaseRootFolder.getProject());
            AIGenFolder.setName(FolderController.getInstance().getAvailableFolderName(testCaseRootFolder, name));
            AIGenFolder.setTag("API_Test_Generation");

            return AIGenFolder;
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            return null;
        }
    }
    
    /**
     * Replaces the top folder's children with one folder per endpoint, each named by endpoint id,
     * so generateInput can find it through getParentFolder. Because the children are set only at
     * the end, a logged failure leaves them unchanged.
     */
    private void createSubAIGenFolderBasedOnEndpoint() {
        try {
            List<FileEntity> childrenFolders = new ArrayList<>();
            for (TestArtifactGenerationEndpoint endpoint: endpoints) {
                
                FolderEntity folder = new FolderEntity();
                folder.setName(endpoint.getId());
                folder.setParentFolder(aiGeneratedFolder);
                folder.setDescription("folder");
                folder.setFolderType(aiGeneratedFolder.getFolderType());
                folder.setProject(aiGeneratedFolder.getProject());
                folder.setTag("API_Test_Generation");

                childrenFolders.add(folder);
            }
            
            aiGeneratedFolder.setChildrenEntities(childrenFolders);
            
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }
    
    /**
     * True only when the entity's location is shorter than 255 characters. A null location counts
     * as length 0 and passes, and any exception, such as a failed cast, gives false.
     */
    private boolean isValidNameLength(TestCaseTreeEntity tcTreeEntity) {
        try {
            FileEntity entity = (FileEntity) tcTreeEntity.getObject();
            System.out.println(entity.getLocation());
            if (StringUtils.length(entity.getLocation()) < 255) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Must be called after createSelectTestCaseArea, since updateTree enables or disables btnAdd.
     * Folders are created before updateTree so that generateInput finds one per endpoint.
     */
    public void setAvailableEndpoints(List<TestArtifactGenerationEndpoint> endpoints, List<WebServiceRequestEntity> entities) {
        this.endpoints = endpoints;
        this.availableEntities = new HashMap<>();
        entities.forEach(e -> {
            String id = MessageFormat.format("{0} {1}", e.getRestRequestMethod(), e.getPath());
            availableEntities.put(id, e);
        });
        // create one sub folder per endpoint
        createSubAIGenFolderBasedOnEndpoint();
        updateTree(endpoints);
    }
    
    /**
     * Converts the current checkedItems; convertObjectToTestCaseEntity also empties each entity's
     * parent folder children.
     */
    public List<TestCaseEntity> getSelectedTestCases() {
        return convertObjectToTestCaseEntity(checkedItems);
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public List<Object> getRenamedSelectTestCases() {
        return renamedItems;
    }
    
    public FolderEntity getAIGeneratedFolder() {
        return aiGeneratedFolder;
    }
    
    /**
     * Acts on the composite passed to createSelectTestCaseArea.
     */
    public void hide() {
        ComponentUtil.hide(view);
    }
    
    public void show() {
        ComponentUtil.show(view);
    }
    
    /**
     * Disposes that composite itself along with everything built inside it.
     */
    public void dispose() {
        view.dispose();
    }
    
    /**
     * Returns the confirmation dialog's open() result; the Cancel button treats CANCEL_ID as the
     * choice to discard.
     */
    public int confirmClosing() {
        return new TestGenerationCancellationDialog("All currently generated test cases will be lost. Are you sure you want to cancel?", "Resume process").open();

    }
}

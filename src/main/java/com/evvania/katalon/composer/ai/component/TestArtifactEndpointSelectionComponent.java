/*
 * Shows web service requests as a checkable folder tree inside a host generation dialog, lets the
 * user pick which endpoints to generate tests for, and returns the picked requests as
 * WebServiceRequestEntity objects. setAvailableEndpoints turns the requests into folder nodes for
 * the tree input. createSelectEndpointArea builds a success banner, the tree and the Cancel and
 * Generate buttons. Each check click updates the shared checkedItems list that
 * getSelectedEndpoints and computeResult read. The host dialog must be set through setDialog
 * before the area is built, because the buttons call it and register with its shell.
 */
package com.evvania.katalon.composer.ai.component;

import com.evvania.katalon.composer.ai.generation.dialogs.TestArtifactGenerationDialog;
import com.evvania.katalon.composer.ai.generation.view.TestCaseAIGenerationLabelProvider;
import com.evvania.katalon.composer.ai.generation.view.WebServiceAIGenerationContentProvider;
import com.evvania.katalon.composer.components.impl.dialogs.TreeEntitySelectionNoFilterDialog;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class TestArtifactEndpointSelectionComponent extends TreeEntitySelectionNoFilterDialog {

    /**
     * Base button width before zoom scaling: 100 on Windows, 150 elsewhere.
     */
    private final int BUTTON_WIDTH = SystemUtils.IS_OS_WINDOWS ? 100 : 150;

    @Inject
    IEventBroker eventBroker;

    /**
     * Holds checked leaf entries (WebElementTreeEntity) only, never folders, so its size is the
     * number of selected endpoints; seeded in createTreeViewer and changed on each check click.
     */
    private List<Object> checkedItems;
    private ContainerCheckedTreeViewer endpointsTree;
    private Composite view;
    private Button btnGenerateTest;
    private Composite resultLineComposite;
    private StyledText resultLabel;
    private TestArtifactGenerationDialog dialog;

    @Inject
    public TestArtifactEndpointSelectionComponent() {
        super(Display.getCurrent().getActiveShell(), new TestCaseAIGenerationLabelProvider() {
            @Override
            protected String getText(ITreeEntity element) {
                return " " + super.getText(element);
            }

        }, new WebServiceAIGenerationContentProvider());

        // Single selection and no double-click selection, so endpoints are chosen only through the
        // check boxes handled in createTreeViewer.
        setAllowMultiple(false);
        setDoubleClickSelects(false);
        setMessage("Select endpoints to generate test cases:");
    }

    public void setDialog(TestArtifactGenerationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void computeResult() {
        ContainerCheckedTreeViewer treeViewer = (ContainerCheckedTreeViewer) getTreeViewer();
        // Grayed elements are partly checked containers; removing them from checkedItems itself
        // changes the list in place, so the published result holds only fully checked entries.
        List<Object> grayedItems = Arrays.asList(treeViewer.getGrayedElements());
        checkedItems.removeAll(grayedItems);

        setResult(checkedItems);
    }

    /**
     * Builds the banner, the tree area and the button row in that order on the given parent, which
     * becomes the composite that hide and show toggle.
     */
    public void createSelectEndpointArea(Composite parent) {
        view = parent;
        Composite result = ComponentBuilder.gridContainer(view).marginLeft(10).marginRight(10).fillHorizontal()
                .build();
        createResultLine(result);
        super.createDialogArea(ComponentBuilder.fromGrid(view).fill().build());
        createButtons(view);
    }

    @Override
    public TreeViewer createTreeViewer(Composite parent) {
        // The cast holds because doCreateTreeViewer creates a ContainerCheckedTreeViewer.
        endpointsTree = (ContainerCheckedTreeViewer) super.createTreeViewer(parent);
        try {
            endpointsTree.getTree().addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Only check box clicks count; plain row selections are ignored. The clicked
                    // row is selected, the list and button updated, and parents recomputed before
                    // the refresh redraws the tree.
                    if (event.detail == SWT.CHECK) {
                        TreeItem item = (TreeItem) event.item;
                        endpointsTree.getTree().setSelection(item);
                        onStageChangedTreeItem(item, item.getChecked());
                        updateParentItems(item);
                        endpointsTree.refresh();
                    }
                }
            });

            // Expanding everything and then checking every expanded element starts with all
            // visible entries selected, and checkedItems is seeded from the WebElementTreeEntity
            // leaves so it matches those check marks.
            endpointsTree.expandAll();
            endpointsTree.setCheckedElements(endpointsTree.getExpandedElements());
            checkedItems = new ArrayList<>(Arrays.asList(endpointsTree.getCheckedElements()).stream()
                    .filter(e -> e instanceof WebElementTreeEntity).toList());
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        return endpointsTree;
    }

    @Override
    protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
        return new ContainerCheckedTreeViewer(new Tree(parent, SWT.CHECK | style));
    }

    /**
     * Keeps checkedItems in step with one clicked item and, for a folder, with each child item
     * recursively, then enables Generate only while at least one endpoint is checked; other
     * element types are ignored.
     */
    private void onStageChangedTreeItem(TreeItem item, boolean isChecked) {
        Object element = item.getData();
        if (element instanceof WebElementTreeEntity) {
            if (isChecked) {
                // The contains check stops an endpoint from being listed twice when a folder and
                // then its child are checked.
                if (!checkedItems.contains(element)) {
                    checkedItems.add(element);
                }
            } else {
                checkedItems.remove(element);
            }

            if (checkedItems != null && !checkedItems.isEmpty()) {
                btnGenerateTest.setEnabled(true);
            } else {
                btnGenerateTest.setEnabled(false);
            }
        } else if (element instanceof FolderTreeEntity) {
            try {
                // Folders are never kept in the list; the folder's new state is passed down, so
                // unchecking a folder with two endpoints removes both, and the button turns off if
                // none remain.
                checkedItems.remove(element);
                for (TreeItem child : item.getItems()) {
                    onStageChangedTreeItem(child, isChecked);
                }
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
        }
    }

    private void createButtons(Composite parent) {
        Composite cpButtons = ComponentBuilder.gridContainer(parent, 2).background(ColorUtil.GRAY_COLOR)
                .fillHorizontal().marginTop(10).marginBottom(20).marginRight(10).build();

        // Empty left container that fills the row so the button group sits at the right.
        ComponentBuilder.gridContainer(cpButtons, 2).fillHorizontal().bottom().left().build();
        Composite rightButtons = ComponentBuilder.gridContainer(cpButtons, 2).fillHorizontal().bottom().right()
                .build();

        ComponentBuilder.button(rightButtons).text("Cancel").width(ComponentUtil.applyZoom(BUTTON_WIDTH))
                .onClick(event -> dialog.cancelEndpointSelection()).build();

        btnGenerateTest = ComponentBuilder.button(rightButtons).text("Generate tests")
                .width(ComponentUtil.applyZoom(BUTTON_WIDTH)).onClick(event -> dialog.generateTests()).defaultButton()
                .build();

        // Makes Generate tests the shell's default button; dialog must already be set here.
        dialog.getShell().setDefaultButton(btnGenerateTest);
    }

    private void createResultLine(Composite parent) {
        // Tinted banner with separate light and dark theme colors; INHERIT_FORCE makes the icon
        // and text share its background.
        resultLineComposite = ComponentBuilder.gridContainer(parent, 2)
                .margin(5)
                .fillHorizontal()
                .background(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"), ColorUtil.getColor("#557F79")))
                .backgroundMode(SWT.INHERIT_FORCE)
                .build();
        ComponentBuilder
                .image(resultLineComposite,
                        ColorUtil.isDarkTheme() ? "genai/complete_dark.png" : "genai/complete_light.png")
                .autoSize(24, 24)
                .top()
                .build();

        resultLabel = ComponentBuilder.styledText(resultLineComposite, SWT.READ_ONLY)
                .text("Imported Open API specification successfully.")
                .verticalIndent(2)
                .build();
        // The text is display-only: not editable, no caret, and wrapped to the banner width.
        resultLabel.setEditable(false);
        resultLabel.setCaret(null);
        resultLabel.setWordWrap(true);
    }

    public void setAvailableEndpoints(List<WebServiceRequestEntity> entities) {
        setInput(convertListRequestToTreeView(entities));
    }

    /**
     * Reads checkedItems directly, without computeResult's gray filtering; the list holds only
     * WebElementTreeEntity leaves, which are unwrapped to their requests.
     */
    public List<WebServiceRequestEntity> getSelectedEndpoints() {
        return convertObjectToWebServiceRequestEntity(checkedItems);
    }

    public void hide() {
        ComponentUtil.hide(view);
    }

    public void show() {
        ComponentUtil.show(view);
    }


    /**
     * Builds the tree input from the requests' parent folders only. The first request's folder
     * gives a shared root, and each request with a non-null parent folder yields one node under
     * it, added once as judged by equals. Three requests in folders A, A and B give nodes A and B
     * if equal folders make equal nodes. An empty list fails on get(0).
     */
    private ITreeEntity[] convertListRequestToTreeView(List<WebServiceRequestEntity> entities) {
        FolderTreeEntity folderTreeEntity = TreeEntityUtil
                .getFolderTreeEntity(entities.get(0).getParentFolder());
        List<ITreeEntity> treeEntities = new ArrayList<>();
        for (WebServiceRequestEntity entity : entities) {
            FolderTreeEntity parentTree = folderTreeEntity;
            if (entity.getParentFolder() != null) {
                parentTree = new FolderTreeEntity(entity.getParentFolder(), folderTreeEntity);
                if (!treeEntities.contains(parentTree)) {
                    treeEntities.add(parentTree);
                }
            }
        }
        return treeEntities.toArray(new ITreeEntity[0]);
    }

    /**
     * Unwraps WebElementTreeEntity items whose object is a WebServiceRequestEntity and accepts
     * bare WebServiceRequestEntity items, keeping list order; other items are skipped, and an item
     * whose getObject throws is printed and skipped.
     */
    private List<WebServiceRequestEntity> convertObjectToWebServiceRequestEntity(List<Object> objects) {
        List<WebServiceRequestEntity> webService = new ArrayList<>();
        for (Object entity : objects) {
            if (entity instanceof WebElementTreeEntity) {
                WebElementTreeEntity webTree = (WebElementTreeEntity) entity;
                try {
                    Object object = webTree.getObject();
                    if (object instanceof WebServiceRequestEntity) {
                        WebServiceRequestEntity ws = (WebServiceRequestEntity) object;
                        webService.add(ws);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (entity instanceof WebServiceRequestEntity) {
                WebServiceRequestEntity ws = (WebServiceRequestEntity) entity;
                webService.add(ws);
            }
        }
        return webService;
    }
}

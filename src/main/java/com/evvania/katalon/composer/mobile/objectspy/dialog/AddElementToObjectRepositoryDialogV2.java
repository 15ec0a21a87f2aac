package com.evvania.katalon.composer.mobile.objectspy.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.AbstractDialog;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.mobile.objectspy.constant.ComposerMobileObjectspyMessageConstants;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.CapturedMobileElement;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ObjectRepositoryController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks the folder of the object repository that captured elements are added to, and, when test objects of their
 * names are in it already, what to do with those.
 */
public class AddElementToObjectRepositoryDialogV2 extends AbstractDialog {

    private static final String OBJECT_REPOSITORY_FOLDER = "Object Repository";

    public enum ConflictOptions {
        CREATE_NEW_OBJECT("Add as a new object with a free name"),
        REPLACE_EXISTING_OBJECT("Replace the existing object"),
        MERGE_CHANGE_TO_EXISTING_OBJECT("Merge the changes into the existing object");

        private final String text;

        private ConflictOptions(String text) {
            this.text = text;
        }
    }

    public static class AddToObjectRepositoryDialogResult {

        private final FolderTreeEntity selectedParentFolder;

        private final ConflictOptions selectedConflictOption;

        private final List<MobileElementEntity> allConflictedElementEntities;

        public AddToObjectRepositoryDialogResult(FolderTreeEntity selectedParentFolder,
                ConflictOptions selectedConflictOption, List<MobileElementEntity> allConflictedElementEntities) {
            this.selectedParentFolder = selectedParentFolder;
            this.selectedConflictOption = selectedConflictOption;
            this.allConflictedElementEntities = allConflictedElementEntities;
        }

        public FolderTreeEntity getSelectedParentFolder() {
            return selectedParentFolder;
        }

        public ConflictOptions getSelectedConflictOption() {
            return selectedConflictOption;
        }

        public List<MobileElementEntity> getAllConflictedElementEntities() {
            return allConflictedElementEntities;
        }
    }

    private final List<CapturedMobileElement> elements;

    private final List<FolderEntity> folders = new ArrayList<>();

    private final List<MobileElementEntity> conflictedEntities = new ArrayList<>();

    private final List<Button> optionButtons = new ArrayList<>();

    private Combo cbFolder;

    private Label lblConflicts;

    private AddToObjectRepositoryDialogResult result;

    public AddElementToObjectRepositoryDialogV2(Shell parentShell, List<CapturedMobileElement> elements) {
        super(parentShell, false);
        this.elements = elements;
    }

    @Override
    public String getDialogTitle() {
        return ComposerMobileObjectspyMessageConstants.DIA_TITLE_ADD_TO_OBJECT_REPOSITORY;
    }

    @Override
    protected Control createDialogContainer(Composite parent) {
        Composite container = ComponentBuilder.gridContainer(parent, 2).fill().width(480).margin(5).build();
        ComponentBuilder.label(container).text(ComposerMobileObjectspyMessageConstants.LBL_FOLDER).build();
        cbFolder = new Combo(container, SWT.READ_ONLY);
        cbFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblConflicts = ComponentBuilder.label(container, SWT.WRAP).colSpan(2).fillHorizontal().build();
        ComponentBuilder.label(container).text(ComposerMobileObjectspyMessageConstants.LBL_CONFLICT_OPTION).bold()
                .colSpan(2).build();
        for (ConflictOptions option : ConflictOptions.values()) {
            Button button = new Button(container, SWT.RADIO);
            button.setText(option.text);
            button.setData(option);
            button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            optionButtons.add(button);
        }
        optionButtons.get(0).setSelection(true);
        return container;
    }

    /**
     * The object repository's folders, the root first.
     */
    @Override
    protected void setInput() {
        String error = null;
        try {
            File root = new File(ProjectController.getInstance().getCurrentProject().getFolderLocation(),
                    OBJECT_REPOSITORY_FOLDER);
            root.mkdirs();
            addFolders(FolderController.getInstance().getFolder(root.getPath()));
        } catch (IOException e) {
            error = StringUtils.defaultString(e.getMessage());
        }
        folders.forEach(folder -> cbFolder.add(folder.getRelativePath()));
        cbFolder.select(0);
        if (!folders.isEmpty()) {
            updateConflicts();
        }
        if (error != null) {
            lblConflicts.setText(error);
        }
        getShell().pack();
    }

    private void addFolders(FolderEntity folder) throws IOException {
        folders.add(folder);
        for (FileEntity child : FolderController.getInstance().getChildren(folder)) {
            if (child instanceof FolderEntity) {
                addFolders((FolderEntity) child);
            }
        }
    }

    @Override
    protected void registerControlModifyListeners() {
        cbFolder.addListener(SWT.Selection, e -> updateConflicts());
    }

    /**
     * Marks each element whose name a test object of the folder has, and lets an option be chosen for them.
     */
    private void updateConflicts() {
        FolderEntity folder = folders.get(cbFolder.getSelectionIndex());
        conflictedEntities.clear();
        List<String> messages = new ArrayList<>();
        for (CapturedMobileElement element : elements) {
            String path = folder.getLocation() + File.separator + StringUtils.trim(element.getName())
                    + WebElementEntity.getWebElementFileExtension();
            WebElementEntity existing;
            try {
                existing = ObjectRepositoryController.getInstance().getWebElement(path);
            } catch (IOException e) {
                existing = null;
            }
            element.setConflicted(existing instanceof MobileElementEntity);
            if (element.isConflicted()) {
                conflictedEntities.add((MobileElementEntity) existing);
                messages.add(MessageFormat.format(ComposerMobileObjectspyMessageConstants.MSG_ELEMENT_EXISTS_IN_FOLDER,
                        element.getName()));
            }
        }
        lblConflicts.setText(messages.stream().collect(Collectors.joining("\n")));
        optionButtons.forEach(button -> button.setEnabled(!messages.isEmpty()));
        getShell().layout(true, true);
    }

    @Override
    protected void okPressed() {
        ConflictOptions option = optionButtons.stream()
                .filter(Button::getSelection)
                .map(button -> (ConflictOptions) button.getData())
                .findFirst()
                .orElse(ConflictOptions.CREATE_NEW_OBJECT);
        result = new AddToObjectRepositoryDialogResult(
                new FolderTreeEntity(folders.get(cbFolder.getSelectionIndex()), null), option,
                new ArrayList<>(conflictedEntities));
        super.okPressed();
    }

    public AddToObjectRepositoryDialogResult getResult() {
        return result;
    }
}

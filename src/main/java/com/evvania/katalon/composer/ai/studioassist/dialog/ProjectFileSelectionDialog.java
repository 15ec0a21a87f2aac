/*
 * Shows a multi-select tree whose roots are the open project's test case, test suite and object
 * repository folders, found by path under the project folder. The input is the array of root tree
 * entities, and the content provider returns that array unchanged as the top level. When the
 * dialog closes, the result is narrowed to tree entities that are not folders.
 */
package com.evvania.katalon.composer.ai.studioassist.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.TreeEntitySelectionNoFilterDialog;
import com.evvania.katalon.composer.components.impl.providers.EntityLabelProvider;
import com.evvania.katalon.composer.components.impl.providers.EntityProvider;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Picks files of the open project to attach to a question: the test cases, test suites and test objects under the
 * project's root folders.
 */
public class ProjectFileSelectionDialog extends TreeEntitySelectionNoFilterDialog {

    /**
     * Folder names under the project directory that become roots, in this order; a name with no
     * folder there is skipped.
     */
    private static final String[] ROOT_FOLDERS = { FolderController.TEST_CASE_ROOT_FOLDER_NAME, "Test Suites",
            "Object Repository" };

    public ProjectFileSelectionDialog(Shell parent) {
        // Overrides getElements so the input array itself is the list of top-level elements.
        super(parent, new EntityLabelProvider(), new EntityProvider() {
            @Override
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }
        });
        setTitle("Attach Files from Project");
        setMessage("Select the files to attach:");
        setAllowMultiple(true);
        // Roots are read once, when the dialog is built.
        setInput(getRootFolders());
    }

    private static Object[] getRootFolders() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        List<FolderTreeEntity> roots = new ArrayList<>();
        // With no open project the loop runs over an empty array, so the tree has no roots and
        // project is never dereferenced.
        for (String name : project == null ? new String[0] : ROOT_FOLDERS) {
            // Each root is read separately: a failure is logged and the other folders still load.
            try {
                FolderEntity folder = FolderController.getInstance()
                        .getFolder(new File(project.getFolderLocation(), name).getPath());
                if (folder != null) {
                    // The null parent makes the folder a top-level node.
                    roots.add(new FolderTreeEntity(folder, null));
                }
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
        }
        return roots.toArray();
    }

    /**
     * The files chosen; chosen folders are not files.
     */
    public List<ITreeEntity> getSelectedItems() {
        Object[] result = getResult();
        // A null result gives an empty list; folders and non-entities are dropped, so choosing
        // only folders also gives an empty list.
        return result == null ? List.of()
                : Arrays.stream(result).filter(each -> each instanceof ITreeEntity && !(each instanceof FolderTreeEntity))
                        .map(ITreeEntity.class::cast).toList();
    }
}

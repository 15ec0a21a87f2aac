package com.evvania.katalon.composer.ai.studioassist.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.TreeEntitySelectionNoFilterDialog;
import com.evvania.katalon.composer.components.impl.providers.EntityLabelProvider;
import com.evvania.katalon.composer.components.impl.providers.EntityProvider;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestSuiteTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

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

    private static final String[] ROOT_FOLDERS = { FolderController.TEST_CASE_ROOT_FOLDER_NAME, "Test Suites",
            "Object Repository" };

    public ProjectFileSelectionDialog(Shell parent) {
        super(parent, new EntityLabelProvider(), new ProjectFileProvider());
        setTitle("Attach Files from Project");
        setMessage("Select the files to attach:");
        setAllowMultiple(true);
        setInput(getRootFolders());
    }

    private static Object[] getRootFolders() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        List<FolderTreeEntity> roots = new ArrayList<>();
        for (String name : project == null ? new String[0] : ROOT_FOLDERS) {
            try {
                FolderEntity folder = FolderController.getInstance()
                        .getFolder(new File(project.getFolderLocation(), name).getPath());
                if (folder != null) {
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
        return result == null ? List.of()
                : Arrays.stream(result).filter(each -> each instanceof ITreeEntity && !(each instanceof FolderTreeEntity))
                        .map(ITreeEntity.class::cast).toList();
    }

    /**
     * The folders' files as nodes of their kind, test suites included.
     */
    private static class ProjectFileProvider extends EntityProvider {

        @Override
        public Object[] getElements(Object input) {
            return (Object[]) input;
        }

        @Override
        public Object[] getChildren(Object parent) {
            if (!(parent instanceof FolderTreeEntity folder)) {
                return new Object[0];
            }
            List<Object> children = new ArrayList<>();
            try {
                for (FileEntity child : FolderController.getInstance().getChildren(folder.getObject())) {
                    if (child instanceof FolderEntity childFolder) {
                        children.add(new FolderTreeEntity(childFolder, folder));
                    } else if (child instanceof TestCaseEntity testCase) {
                        children.add(new TestCaseTreeEntity(testCase, folder));
                    } else if (child instanceof TestSuiteEntity testSuite) {
                        children.add(new TestSuiteTreeEntity(testSuite, folder));
                    } else if (child instanceof WebElementEntity webElement) {
                        children.add(new WebElementTreeEntity(webElement, folder));
                    }
                }
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
            return children.toArray();
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof FolderTreeEntity;
        }
    }
}

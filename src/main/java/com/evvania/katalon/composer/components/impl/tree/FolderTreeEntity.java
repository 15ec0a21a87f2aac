/*
 * Turns a folder entity into a tree node whose children are built on first request: the child
 * entities come from FolderController, or, for a childless generated folder, from directories on
 * disk, and each is wrapped in the node class of its kind. The result is cached for the node's
 * life, and hasChildren goes through the same cache, so asking it builds the children too.
 * Equality rests on the folder's name and location, not on node identity.
 */
package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.folder.FolderEntity.FolderType;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A folder in a tree; its children (folders, test cases, test suites, test objects) are read once, when first
 * asked for.
 */
public class FolderTreeEntity extends AbstractTreeEntity {

    /**
     * Null until the first getChildren call; never rebuilt afterwards, so later changes are not
     * seen by this node.
     */
    private Object[] children;

    public FolderTreeEntity(FolderEntity folder, FolderTreeEntity parentFolderTreeEntity) {
        super(folder, parentFolderTreeEntity);
    }

    @Override
    public FolderEntity getObject() {
        return (FolderEntity) entity;
    }

    @Override
    public boolean hasChildren() throws Exception {
        return getChildren().length > 0;
    }

    /**
     * Synchronized so two threads cannot build the cache twice.
     */
    @Override
    public synchronized Object[] getChildren() throws Exception {
        if (children == null) {
            List<Object> treeEntities = new ArrayList<>();
            // Children of any kind other than the four below get no node and are left out.
            for (FileEntity child : getChildEntities()) {
                if (child instanceof FolderEntity folder) {
                    treeEntities.add(new FolderTreeEntity(folder, this));
                } else if (child instanceof TestCaseEntity testCase) {
                    treeEntities.add(new TestCaseTreeEntity(testCase, this));
                } else if (child instanceof TestSuiteEntity testSuite) {
                    treeEntities.add(new TestSuiteTreeEntity(testSuite, this));
                } else if (child instanceof WebElementEntity webElement) {
                    treeEntities.add(new WebElementTreeEntity(webElement, this));
                }
            }
            children = treeEntities.toArray();
        }
        return children;
    }

    /**
     * A folder of generated test cases that was given no children holds one test case for each folder of
     * scripts in it, under the generation's script folder that its parent folder is named after.
     */
    private List<FileEntity> getChildEntities() throws Exception {
        FolderEntity folder = getObject();
        // The generated path is taken only for a GENAI folder with no child entities and a parent;
        // every other folder asks FolderController.
        if (folder.getFolderType() != FolderType.GENAI || !folder.getChildrenEntities().isEmpty()
                || folder.getParentFolder() == null) {
            return FolderController.getInstance().getChildren(folder);
        }
        List<FileEntity> testCases = new ArrayList<>();
        // The path is relative, built from the parent folder's name and then this folder's name,
        // and resolves against the process's working directory; e.g. a folder "Run" under "Gen"
        // lists the directories in Gen/Run.
        File[] scriptFolders = new File(folder.getParentFolder().getName(), folder.getName())
                .listFiles(File::isDirectory);
        // listFiles gives null when the path is not a readable directory, which leaves the folder
        // with no children.
        for (File scriptFolder : scriptFolders == null ? new File[0] : scriptFolders) {
            TestCaseEntity testCase = new TestCaseEntity();
            testCase.setName(scriptFolder.getName());
            testCase.setParentFolder(folder);
            testCase.setProject(folder.getProject());
            testCases.add(testCase);
        }
        // Sorted by name, so script folders "b" and "a" show as a, then b.
        testCases.sort((a, b) -> a.getName().compareTo(b.getName()));
        return testCases;
    }

    /**
     * Two nodes are the same folder when they have its name and place.
     */
    @Override
    public boolean equals(Object object) {
        // The class check keeps a subclass node from equaling a plain folder node; Objects.equals
        // accepts a null name or location.
        return object instanceof FolderTreeEntity other && other.getClass() == getClass()
                && Objects.equals(getObject().getName(), other.getObject().getName())
                && Objects.equals(getObject().getLocation(), other.getObject().getLocation());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal nodes hash alike.
        return Objects.hash(getObject().getName(), getObject().getLocation());
    }
}

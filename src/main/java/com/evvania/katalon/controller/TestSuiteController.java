package com.evvania.katalon.controller;

import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads the test suites of a project: "Test Suites/A" is the file "Test Suites/A.ts".
 */
public class TestSuiteController {

    private static final TestSuiteController INSTANCE = new TestSuiteController();

    private TestSuiteController() {
    }

    public static TestSuiteController getInstance() {
        return INSTANCE;
    }

    /**
     * The test suite of the project with the id, e.g. "Test Suites/Smoke"; null when there is none.
     */
    public TestSuiteEntity getTestSuiteByDisplayId(String displayId, ProjectEntity project) throws IOException {
        File file = new File(project.getFolderLocation(), displayId + TestSuiteEntity.FILE_EXTENSION);
        FolderEntity parentFolder = FolderController.getInstance().getFolder(project, file.getParentFile());
        if (!file.isFile() || parentFolder == null) {
            return null;
        }
        return loadTestSuite(parentFolder, file);
    }

    TestSuiteEntity loadTestSuite(FolderEntity parentFolder, File file) {
        TestSuiteEntity testSuite = new TestSuiteEntity();
        testSuite.setName(FilenameUtils.getBaseName(file.getName()));
        testSuite.setParentFolder(parentFolder);
        testSuite.setProject(parentFolder.getProject());
        return testSuite;
    }
}

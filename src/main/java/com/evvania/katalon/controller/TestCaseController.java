package com.evvania.katalon.controller;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads and writes the test cases of a project. A test case "Test Cases/A/B" is the file "Test Cases/A/B.tc"; its
 * script is the Groovy file in "Scripts/A/B/" ({@link #SCRIPT_FILE_NAME} when it has none yet), where the test
 * engine runs it.
 */
public class TestCaseController {

    public static final String SCRIPT_ROOT_FOLDER_NAME = "Scripts";

    public static final String SCRIPT_FILE_NAME = "Script.groovy";

    private static final TestCaseController INSTANCE = new TestCaseController();

    private TestCaseController() {
    }

    public static TestCaseController getInstance() {
        return INSTANCE;
    }

    /**
     * Makes and writes a test case of the name, with a new id and an empty script, in the folder.
     */
    public TestCaseEntity newTestCase(FolderEntity parentFolder, String name) throws IOException {
        TestCaseEntity testCase = new TestCaseEntity();
        testCase.setName(name);
        testCase.setParentFolder(parentFolder);
        testCase.setProject(parentFolder.getProject());
        testCase.setTestCaseGuid(Util.generateGuid());
        saveNewTestCase(testCase);
        return testCase;
    }

    /**
     * Writes a test case that the project does not hold yet, with its script contents; without them it keeps the
     * script already in its script folder, or gets an empty one.
     */
    public void saveNewTestCase(TestCaseEntity testCase) throws IOException {
        File file = new File(testCase.getLocation());
        if (file.exists()) {
            throw new FileAlreadyExistsException(file.getAbsolutePath());
        }
        EntityFiles.write(file, testCase);
        File scriptFile = getScriptFile(testCase);
        Files.createDirectories(scriptFile.getParentFile().toPath());
        byte[] scriptContents = testCase.getScriptContents();
        if (scriptContents != null || !scriptFile.exists()) {
            Files.write(scriptFile.toPath(), scriptContents != null ? scriptContents : new byte[0]);
        }
    }

    /**
     * The test case of the current project with the id, e.g. "Test Cases/Login"; null when there is none.
     */
    public TestCaseEntity getTestCaseByDisplayId(String displayId) throws IOException {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        File file = new File(project.getFolderLocation(), displayId + TestCaseEntity.FILE_EXTENSION);
        FolderEntity parentFolder = FolderController.getInstance().getFolder(project, file.getParentFile());
        if (!file.isFile() || parentFolder == null) {
            return null;
        }
        return loadTestCase(parentFolder, file);
    }

    TestCaseEntity loadTestCase(FolderEntity parentFolder, File file) throws IOException {
        TestCaseEntity testCase = EntityFiles.read(file, TestCaseEntity.class);
        testCase.setName(FilenameUtils.getBaseName(file.getName()));
        testCase.setParentFolder(parentFolder);
        testCase.setProject(parentFolder.getProject());
        File scriptFile = getScriptFile(testCase);
        if (scriptFile.isFile()) {
            testCase.setScriptContents(Files.readAllBytes(scriptFile.toPath()));
        }
        return testCase;
    }

    private static File getScriptFile(TestCaseEntity testCase) {
        File scriptFolder = getScriptFolder(testCase);
        File[] scripts = scriptFolder.listFiles(file -> file.isFile() && file.getName().endsWith(".groovy"));
        return scripts != null && scripts.length > 0 ? scripts[0] : new File(scriptFolder, SCRIPT_FILE_NAME);
    }

    /**
     * The folder of the scripts of a test case or of the test cases in a folder: "Scripts/A/B" for "Test Cases/A/B";
     * null for an entity outside "Test Cases".
     */
    static File getScriptFolder(FileEntity entity) {
        String prefix = FolderController.TEST_CASE_ROOT_FOLDER_NAME + "/";
        String id = entity.getIdForDisplay();
        if (!id.startsWith(prefix)) {
            return null;
        }
        return new File(entity.getProject().getFolderLocation(),
                SCRIPT_ROOT_FOLDER_NAME + File.separator + id.substring(prefix.length()));
    }
}

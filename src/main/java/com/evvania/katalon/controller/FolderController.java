package com.evvania.katalon.controller;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.folder.FolderEntity.FolderType;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Reads, makes and deletes the folders of a project. A folder is a directory; its root folder under the project
 * folder ("Test Cases", "Test Suites", "Object Repository") gives its type.
 */
public class FolderController {

    public static final String TEST_CASE_ROOT_FOLDER_NAME = "Test Cases";

    private static final Map<String, FolderType> ROOT_FOLDER_TYPES = Map.of(TEST_CASE_ROOT_FOLDER_NAME,
            FolderType.TESTCASE, "Test Suites", FolderType.TESTSUITE, "Object Repository", FolderType.WEBELEMENT);

    private static final FolderController INSTANCE = new FolderController();

    private FolderController() {
    }

    public static FolderController getInstance() {
        return INSTANCE;
    }

    public FolderEntity getTestCaseRoot(ProjectEntity project) throws IOException {
        return loadFolder(project, null, new File(project.getFolderLocation(), TEST_CASE_ROOT_FOLDER_NAME));
    }

    /**
     * The folder of the current project at the location; null when there is no such folder.
     */
    public FolderEntity getFolder(String location) throws IOException {
        return getFolder(ProjectController.getInstance().getCurrentProject(), new File(location));
    }

    FolderEntity getFolder(ProjectEntity project, File folder) throws IOException {
        Path projectPath = new File(project.getFolderLocation()).getAbsoluteFile().toPath().normalize();
        Path path = folder.getAbsoluteFile().toPath().normalize();
        if (!folder.isDirectory() || !path.startsWith(projectPath) || path.equals(projectPath)) {
            return null;
        }
        FolderEntity parent = null;
        File current = projectPath.toFile();
        for (Path part : projectPath.relativize(path)) {
            current = new File(current, part.toString());
            parent = loadFolder(project, parent, current);
        }
        return parent;
    }

    private FolderEntity loadFolder(ProjectEntity project, FolderEntity parent, File directory) throws IOException {
        File metadata = new File(directory, FolderEntity.METADATA_FILE_NAME);
        FolderEntity folder = metadata.isFile()
                ? EntityFiles.read(metadata, FolderEntity.class, ApiCollectionEntity.class)
                : new FolderEntity();
        folder.setName(directory.getName());
        folder.setProject(project);
        if (parent == null) {
            folder.setLocation(directory.getAbsolutePath());
            folder.setFolderType(ROOT_FOLDER_TYPES.get(directory.getName()));
        } else {
            folder.setParentFolder(parent);
            folder.setFolderType(parent.getFolderType());
        }
        return folder;
    }

    /**
     * Makes the folder of the name in the parent folder, or gives it when it is there already.
     */
    public FolderEntity addNewFolder(FolderEntity parentFolder, String name) throws IOException {
        File directory = new File(parentFolder.getLocation(), name);
        FileUtils.forceMkdir(directory);
        return loadFolder(parentFolder.getProject(), parentFolder, directory);
    }

    /**
     * Writes the folder, with what it holds of its own in its metadata file.
     */
    public void saveFolder(FolderEntity folder) throws IOException {
        EntityFiles.write(new File(folder.getLocation(), FolderEntity.METADATA_FILE_NAME), folder);
    }

    /**
     * Deletes the folder with all it holds, and the scripts of its test cases.
     */
    public void deleteFolder(FolderEntity folder) throws IOException {
        FileUtils.deleteDirectory(new File(folder.getLocation()));
        File scriptFolder = TestCaseController.getScriptFolder(folder);
        if (scriptFolder != null) {
            FileUtils.deleteDirectory(scriptFolder);
        }
    }

    /**
     * The folders, test cases, test objects and test suites in the folder, by name; for a folder that is built in
     * memory, the children it was given.
     */
    public List<FileEntity> getChildren(FolderEntity folder) throws IOException {
        File[] files = folder.getLocation() == null ? null : new File(folder.getLocation()).listFiles();
        if (files == null) {
            return folder.getChildrenEntities();
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        List<FileEntity> children = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                children.add(loadFolder(folder.getProject(), folder, file));
            } else if (name.endsWith(TestCaseEntity.FILE_EXTENSION)) {
                children.add(TestCaseController.getInstance().loadTestCase(folder, file));
            } else if (name.endsWith(WebElementEntity.FILE_EXTENSION)) {
                children.add(ObjectRepositoryController.getInstance().loadWebElement(folder, file));
            } else if (name.endsWith(TestSuiteEntity.FILE_EXTENSION)) {
                children.add(TestSuiteController.getInstance().loadTestSuite(folder, file));
            }
        }
        return children;
    }

    public List<String> getChildrenNames(FolderEntity folder) throws IOException {
        return getChildren(folder).stream().map(FileEntity::getName).collect(Collectors.toList());
    }

    /**
     * The name, or the name with the first free number " (n)" after it when a child of the folder has it.
     */
    public String getAvailableFolderName(FolderEntity parentFolder, String name) throws IOException {
        List<String> names = getChildrenNames(parentFolder);
        String availableName = name;
        for (int i = 1; names.contains(availableName); i++) {
            availableName = name + " (" + i + ")";
        }
        return availableName;
    }
}

/*
 * Checks that entities saved through the folder, test case and object repository controllers come
 * back from disk with their type, fields and locations. Before each test an empty project with
 * only a demo.prj is opened in a fresh directory, and after each test it is closed. The tests also
 * cover how display ids and relative paths are formed, the names suggested to avoid clashes, and
 * that deleting a folder removes its files.
 */
package com.evvania.katalon.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementPropertyEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.variable.VariableEntity;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project model on disk: entities saved by the controllers come back from their files.
 */
class ProjectModelTest {

    @TempDir
    Path project;

    /**
     * FolderController.getInstance is read once per test instance; the project it works on is
     * whichever one ProjectController has open.
     */
    FolderController folders = FolderController.getInstance();

    @BeforeEach
    void openProject() throws Exception {
        Files.createFile(project.resolve("demo.prj"));
        ProjectController.getInstance().openProject(project.toString());
    }

    @AfterEach
    void closeProject() {
        // Closing after each test keeps the next test's fresh directory from being mixed with the
        // previous project.
        ProjectController.getInstance().closeProject();
    }

    @Test
    void testCaseRoundTripsWithItsScriptWhereTheEngineRunsIt() throws Exception {
        FolderEntity root = folders.getTestCaseRoot(ProjectController.getInstance().getCurrentProject());
        FolderEntity folder = folders.addNewFolder(root, "Login");
        TestCaseEntity testCase = new TestCaseEntity();
        testCase.setName("Valid user");
        testCase.setParentFolder(folder);
        testCase.setProject(folder.getProject());
        testCase.setScriptContents("assert 1 + 1 == 2".getBytes());
        VariableEntity variable = new VariableEntity();
        variable.setName("user");
        // The default value is kept as text, quotes included, so it is read back as "'admin'" and
        // not as admin.
        variable.setDefaultValue("'admin'");
        testCase.getVariables().add(variable);
        // Saving writes the test case under "Test Cases" and its script in a separate tree, at
        // Scripts/<folder>/<test case name>/ with TestCaseController.SCRIPT_FILE_NAME as the file
        // name, as checked below.
        TestCaseController.getInstance().saveNewTestCase(testCase);

        // Display ids always use '/' and start with the root folder's name.
        assertEquals("Test Cases/Login/Valid user", testCase.getIdForDisplay());
        assertEquals("assert 1 + 1 == 2",
                Files.readString(project.resolve("Scripts/Login/Valid user/" + TestCaseController.SCRIPT_FILE_NAME)));
        TestCaseEntity loaded = TestCaseController.getInstance().getTestCaseByDisplayId("Test Cases/Login/Valid user");
        assertEquals(testCase.getLocation(), loaded.getLocation());
        assertEquals("Login", loaded.getParentFolder().getName());
        assertEquals(FolderEntity.FolderType.TESTCASE, loaded.getParentFolder().getFolderType());
        assertEquals("assert 1 + 1 == 2", new String(loaded.getScriptContents()));
        assertEquals("'admin'", loaded.getVariables().get(0).getDefaultValue());
        // An unknown display id yields null, not an exception.
        assertNull(TestCaseController.getInstance().getTestCaseByDisplayId("Test Cases/Login/Other"));
        // A second test case with a name already taken in the folder fails with
        // FileAlreadyExistsException instead of overwriting.
        assertThrows(FileAlreadyExistsException.class,
                () -> TestCaseController.getInstance().newTestCase(folder, "Valid user"));

        TestCaseController.getInstance().newTestCase(folder, "Empty");
        // "Empty" comes first although it was created second, so the children are not listed in
        // creation order.
        assertEquals(List.of("Empty", "Valid user"), folders.getChildrenNames(folder));
        // "Login" is taken in the root, so the suggestion appends " (1)".
        assertEquals("Login (1)", folders.getAvailableFolderName(root, "Login"));
        // Deleting the folder removes both its test case folder and its script folder, but leaves
        // the Scripts root in place.
        folders.deleteFolder(folder);
        assertFalse(Files.exists(project.resolve("Test Cases/Login")));
        assertFalse(Files.exists(project.resolve("Scripts/Login")));
        assertTrue(Files.isDirectory(project.resolve("Scripts")));
    }

    @Test
    void foldersAndTestObjectsComeBackAsTheirKind() throws Exception {
        File repository = project.resolve("Object Repository/Petstore").toFile();
        // The directory is made first, and the collection entity is then saved at that location.
        repository.mkdirs();
        ApiCollectionEntity collection = new ApiCollectionEntity();
        collection.setLocation(repository.getAbsolutePath());
        collection.setOpenApiSpecFileName("petstore.yaml");
        folders.saveFolder(collection);
        // Reading the folder back by path yields the ApiCollectionEntity subtype with its spec
        // file name, so the folder's kind survives the round trip.
        FolderEntity folder = folders.getFolder(repository.getPath());
        ApiCollectionEntity loadedCollection = assertInstanceOf(ApiCollectionEntity.class, folder);
        assertEquals("petstore.yaml", loadedCollection.getOpenApiSpecFileName());
        assertEquals(FolderEntity.FolderType.WEBELEMENT, folder.getFolderType());
        // The relative path uses the platform separator, unlike the display id checked below,
        // which always uses '/'.
        assertEquals("Object Repository" + File.separator + "Petstore", folder.getRelativePath());

        MobileElementEntity element = new MobileElementEntity();
        // The name is still free here, so "Add pet" comes back unchanged; once the element is
        // saved, the same call gives "Add pet (1)".
        element.setName(ObjectRepositoryController.getInstance().getAvailableWebElementName(folder, "Add pet"));
        element.setParentFolder(folder);
        element.setProject(folder.getProject());
        WebElementPropertyEntity property = new WebElementPropertyEntity();
        property.setName("text");
        property.setValue("Add");
        element.getWebElementProperties().add(property);
        // updateTestObject is also the call that saves a new element.
        ObjectRepositoryController.getInstance().updateTestObject(element);
        assertEquals("Object Repository/Petstore/Add pet", element.getIdForDisplay());
        // The element is read back as a MobileElementEntity, not only as a generic web element.
        MobileElementEntity loaded = assertInstanceOf(MobileElementEntity.class,
                ObjectRepositoryController.getInstance().getWebElement(element.getLocation()));
        assertEquals("Add", loaded.getWebElementProperties().get(0).getValue());
        assertEquals("Add pet (1)", ObjectRepositoryController.getInstance().getAvailableWebElementName(folder,
                "Add pet"));
    }
}

package com.evvania.katalon.controller;

import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads and writes the test objects of a project: "Object Repository/A/B" is the file "Object Repository/A/B.rs".
 */
public class ObjectRepositoryController {

    private static final ObjectRepositoryController INSTANCE = new ObjectRepositoryController();

    private ObjectRepositoryController() {
    }

    public static ObjectRepositoryController getInstance() {
        return INSTANCE;
    }

    /**
     * The test object of the current project in the file at the location; null when there is none.
     */
    public WebElementEntity getWebElement(String location) throws IOException {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        File file = new File(location);
        FolderEntity parentFolder = FolderController.getInstance().getFolder(project, file.getParentFile());
        if (!file.isFile() || parentFolder == null) {
            return null;
        }
        return loadWebElement(parentFolder, file);
    }

    WebElementEntity loadWebElement(FolderEntity parentFolder, File file) throws IOException {
        WebElementEntity webElement = EntityFiles.read(file, WebElementEntity.class, MobileElementEntity.class,
                WebServiceRequestEntity.class);
        webElement.setName(FilenameUtils.getBaseName(file.getName()));
        webElement.setParentFolder(parentFolder);
        webElement.setProject(parentFolder.getProject());
        return webElement;
    }

    /**
     * The name, or the name with the first free number " (n)" after it when a child of the folder has it.
     */
    public String getAvailableWebElementName(FolderEntity parentFolder, String name) throws IOException {
        return FolderController.getInstance().getAvailableFolderName(parentFolder, name);
    }

    /**
     * Writes the test object into its file in its folder.
     */
    public void updateTestObject(WebElementEntity webElement) throws IOException {
        EntityFiles.write(new File(webElement.getLocation()), webElement);
    }
}

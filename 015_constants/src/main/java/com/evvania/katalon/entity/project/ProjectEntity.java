package com.evvania.katalon.entity.project;

/**
 * A project: a folder that holds a project file (*.prj) and the project's test suites, scripts and reports.
 */
public class ProjectEntity {

    public static final String FILE_EXTENSION = ".prj";

    private String name;

    private String folderLocation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderLocation() {
        return folderLocation;
    }

    public void setFolderLocation(String folderLocation) {
        this.folderLocation = folderLocation;
    }
}

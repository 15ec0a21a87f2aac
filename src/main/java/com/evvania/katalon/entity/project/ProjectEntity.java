package com.evvania.katalon.entity.project;

import java.io.File;

/**
 * A project: a folder that holds a project file (*.prj) and the project's test suites, scripts and reports.
 */
public class ProjectEntity {

    public static final String FILE_EXTENSION = ".prj";

    private String name;

    private String folderLocation;

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderLocation() {
        return folderLocation;
    }

    public void setFolderLocation(String folderLocation) {
        this.folderLocation = folderLocation;
    }

    /**
     * The absolute path of the project file.
     */
    public String getLocation() {
        return folderLocation + File.separator + name + FILE_EXTENSION;
    }

    /**
     * The id of a project is the location of its project file.
     */
    public String getId() {
        return getLocation();
    }
}

package com.evvania.katalon.entity.file;

import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A file of a project, such as a test suite.
 */
public abstract class FileEntity {

    private String name;

    private ProjectEntity project;

    private String location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProjectEntity getProject() {
        return project;
    }

    public void setProject(ProjectEntity project) {
        this.project = project;
    }

    /**
     * The absolute path of the file.
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The path of the file under the project folder without its extension, with "/" between its parts, e.g.
     * "Test Suites/Smoke".
     */
    public String getIdForDisplay() {
        String relativePath = new File(project.getFolderLocation()).toPath().relativize(new File(location).toPath())
                .toString().replace(File.separatorChar, '/');
        return relativePath.substring(0, relativePath.length() - getFileExtension().length());
    }

    public abstract String getFileExtension();
}

package com.evvania.katalon.entity.file;

import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A file of a project, such as a test suite. The transient fields are known from the file's place; the others are
 * what the file holds.
 */
public abstract class FileEntity implements IFileEntity {

    private transient String name;

    private transient ProjectEntity project;

    private transient String location;

    private transient FolderEntity parentFolder;

    private String tag;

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
     * The absolute path of the file: in its parent folder under its name, or the location set when it has no parent
     * folder.
     */
    public String getLocation() {
        if (parentFolder == null) {
            return location;
        }
        return parentFolder.getLocation() + File.separator + name + getFileExtension();
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The id of a file is its location.
     */
    public String getId() {
        return getLocation();
    }

    /**
     * The path of the file under the project folder without its extension, with "/" between its parts, e.g.
     * "Test Suites/Smoke".
     */
    public String getIdForDisplay() {
        String relativePath = new File(project.getFolderLocation()).toPath()
                .relativize(new File(getLocation()).toPath()).toString().replace(File.separatorChar, '/');
        return relativePath.substring(0, relativePath.length() - getFileExtension().length());
    }

    public FolderEntity getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(FolderEntity parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public abstract String getFileExtension();
}

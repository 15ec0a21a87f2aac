package com.evvania.katalon.entity.folder;

import com.evvania.katalon.entity.file.FileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a project. What it holds of its own (tag, description) is kept in its {@link #METADATA_FILE_NAME}
 * when it is saved.
 */
public class FolderEntity extends FileEntity {

    public static final String METADATA_FILE_NAME = ".folder.json";

    /**
     * What a folder holds: the type of its root folder, or GENAI for the folders of generated test cases.
     */
    public enum FolderType {
        TESTCASE, TESTSUITE, WEBELEMENT, GENAI
    }

    private transient FolderType folderType;

    private transient List<FileEntity> childrenEntities = new ArrayList<>();

    private String description;

    public FolderType getFolderType() {
        return folderType;
    }

    public void setFolderType(FolderType folderType) {
        this.folderType = folderType;
    }

    /**
     * The children given to a folder that is built in memory.
     */
    public List<FileEntity> getChildrenEntities() {
        return childrenEntities;
    }

    public void setChildrenEntities(List<FileEntity> childrenEntities) {
        this.childrenEntities = childrenEntities;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The path of the folder under the project folder, e.g. "Object Repository/Page_Login".
     */
    public String getRelativePath() {
        return new File(getProject().getFolderLocation()).toPath().relativize(new File(getLocation()).toPath())
                .toString();
    }

    @Override
    public String getFileExtension() {
        return "";
    }
}

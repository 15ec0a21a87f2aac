package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the project in a tree: its folders and test objects are its children.
 */
public class FolderTreeEntity extends AbstractTreeEntity {

    public FolderTreeEntity(FolderEntity folder, FolderTreeEntity parentTreeEntity) {
        super(folder, parentTreeEntity);
    }

    @Override
    public FolderEntity getObject() throws Exception {
        return (FolderEntity) entity;
    }

    @Override
    public String getText() throws Exception {
        return getObject().getName();
    }

    @Override
    public String getObjecParentPathDir() {
        FolderEntity parent = ((FolderEntity) entity).getParentFolder();
        return parent == null ? null : parent.getRelativePath();
    }

    @Override
    public String getPropertyValue(String key) {
        FolderEntity folder = (FolderEntity) entity;
        return "name".equals(key) ? folder.getName() : "id".equals(key) ? folder.getRelativePath() : null;
    }

    @Override
    public boolean hasChildren() throws Exception {
        return getChildren().length > 0;
    }

    @Override
    public Object[] getChildren() throws Exception {
        List<Object> children = new ArrayList<>();
        for (FileEntity child : FolderController.getInstance().getChildren(getObject())) {
            if (child instanceof FolderEntity) {
                children.add(new FolderTreeEntity((FolderEntity) child, this));
            } else if (child instanceof WebElementEntity) {
                children.add(new WebElementTreeEntity((WebElementEntity) child, this));
            }
        }
        return children.toArray();
    }
}

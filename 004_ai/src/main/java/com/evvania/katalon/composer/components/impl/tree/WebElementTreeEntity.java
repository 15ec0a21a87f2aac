package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
import com.evvania.katalon.entity.repository.WebElementEntity;

/**
 * A test object of the object repository (such as a request) in a tree.
 */
public class WebElementTreeEntity extends AbstractTreeEntity {

    public WebElementTreeEntity(WebElementEntity webElement, FolderTreeEntity parentFolderTreeEntity) {
        super(webElement, parentFolderTreeEntity);
    }

    @Override
    public WebElementEntity getObject() {
        return (WebElementEntity) entity;
    }

    @Override
    public String getText() {
        return getObject().getName();
    }

    @Override
    public String getObjecParentPathDir() {
        return TreeEntityUtil.getParentPath(getObject());
    }

    @Override
    public String getPropertyValue(String key) {
        return TreeEntityUtil.getPropertyValue(getObject(), key);
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Object[] getChildren() {
        return new Object[0];
    }
}

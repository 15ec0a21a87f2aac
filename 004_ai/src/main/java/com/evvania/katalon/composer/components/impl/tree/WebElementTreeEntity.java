package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.entity.repository.WebElementEntity;

/**
 * A test object of the object repository in a tree.
 */
public class WebElementTreeEntity extends AbstractTreeEntity {

    public WebElementTreeEntity(WebElementEntity webElement, FolderTreeEntity parentTreeEntity) {
        super(webElement, parentTreeEntity);
    }

    @Override
    public WebElementEntity getObject() throws Exception {
        return (WebElementEntity) entity;
    }

    @Override
    public String getText() throws Exception {
        return getObject().getName();
    }

    @Override
    public String getObjecParentPathDir() {
        return ((WebElementEntity) entity).getParentFolder().getRelativePath();
    }

    @Override
    public String getPropertyValue(String key) {
        WebElementEntity webElement = (WebElementEntity) entity;
        return "name".equals(key) ? webElement.getName() : "id".equals(key) ? webElement.getIdForDisplay() : null;
    }

    @Override
    public boolean hasChildren() throws Exception {
        return false;
    }

    @Override
    public Object[] getChildren() throws Exception {
        return new Object[0];
    }
}

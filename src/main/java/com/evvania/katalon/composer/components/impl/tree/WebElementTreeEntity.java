package com.evvania.katalon.composer.components.impl.tree;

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
}

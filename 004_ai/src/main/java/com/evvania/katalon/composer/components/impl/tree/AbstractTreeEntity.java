package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.tree.ITreeEntity;

/**
 * A tree node over one entity, under a parent node (null at a root).
 */
public abstract class AbstractTreeEntity implements ITreeEntity {

    protected final Object entity;

    protected final ITreeEntity parentTreeEntity;

    protected AbstractTreeEntity(Object entity, ITreeEntity parentTreeEntity) {
        this.entity = entity;
        this.parentTreeEntity = parentTreeEntity;
    }

    @Override
    public Object getObject() throws Exception {
        return entity;
    }

    @Override
    public Object getParent() throws Exception {
        return parentTreeEntity;
    }
}

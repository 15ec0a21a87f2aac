package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.entity.file.FileEntity;

/**
 * A tree node over one file entity of the project, under a parent node (null at a root); a leaf unless a subclass
 * gives it children. Its "id" property is the entity's id (its location), its "name" the entity's name.
 */
public abstract class AbstractTreeEntity implements ITreeEntity {

    protected final FileEntity entity;

    protected final ITreeEntity parentTreeEntity;

    protected AbstractTreeEntity(FileEntity entity, ITreeEntity parentTreeEntity) {
        this.entity = entity;
        this.parentTreeEntity = parentTreeEntity;
    }

    @Override
    public Object getObject() throws Exception {
        return entity;
    }

    @Override
    public String getText() {
        return entity.getName();
    }

    /**
     * The location of the entity's parent folder; empty for an entity without one.
     */
    @Override
    public String getObjecParentPathDir() {
        return entity.getParentFolder() == null ? "" : entity.getParentFolder().getLocation();
    }

    @Override
    public String getPropertyValue(String key) {
        return "id".equals(key) ? entity.getId() : "name".equals(key) ? entity.getName() : null;
    }

    @Override
    public Object getParent() throws Exception {
        return parentTreeEntity;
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

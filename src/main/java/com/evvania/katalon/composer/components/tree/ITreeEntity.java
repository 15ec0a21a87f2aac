package com.evvania.katalon.composer.components.tree;

/**
 * A node of the composer's trees, wrapping an entity of the project.
 */
public interface ITreeEntity {

    Object getObject() throws Exception;

    String getText() throws Exception;

    /**
     * The folder path of the wrapped entity's parent.
     */
    String getObjecParentPathDir();

    /**
     * A property of the wrapped entity by name ("id", "name", ...), or null.
     */
    String getPropertyValue(String key);

    Object getParent() throws Exception;

    boolean hasChildren() throws Exception;

    Object[] getChildren() throws Exception;
}

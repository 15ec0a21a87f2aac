package com.evvania.katalon.composer.components.impl.util;

import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;

/**
 * Tree nodes of the entities of a project.
 */
public class TreeEntityUtil {

    private TreeEntityUtil() {
    }

    /**
     * The node of the folder, under the nodes of its parent folders.
     */
    public static FolderTreeEntity getFolderTreeEntity(FolderEntity folder) {
        return new FolderTreeEntity(folder,
                folder.getParentFolder() == null ? null : getFolderTreeEntity(folder.getParentFolder()));
    }

    /**
     * The location of the entity's parent folder; empty for an entity without one.
     */
    public static String getParentPath(FileEntity entity) {
        return entity.getParentFolder() == null ? "" : entity.getParentFolder().getLocation();
    }

    /**
     * The entity's "id" (its location) or "name"; null for another key.
     */
    public static String getPropertyValue(FileEntity entity, String key) {
        return "id".equals(key) ? entity.getId() : "name".equals(key) ? entity.getName() : null;
    }
}

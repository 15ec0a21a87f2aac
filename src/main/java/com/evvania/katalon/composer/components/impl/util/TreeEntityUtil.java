package com.evvania.katalon.composer.components.impl.util;

import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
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
}

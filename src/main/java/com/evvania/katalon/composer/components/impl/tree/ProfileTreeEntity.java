package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.entity.file.FileEntity;

/**
 * An execution profile (its global variables) in a tree. The project model and its trees give no such nodes yet:
 * the host's explorer makes them.
 */
public abstract class ProfileTreeEntity extends AbstractTreeEntity {

    protected ProfileTreeEntity(FileEntity file, ITreeEntity parentTreeEntity) {
        super(file, parentTreeEntity);
    }
}

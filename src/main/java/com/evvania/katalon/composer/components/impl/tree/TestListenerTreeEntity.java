package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.entity.file.FileEntity;

/**
 * A test listener in a tree. The project model and its trees give no such nodes yet:
 * the host's explorer makes them.
 */
public abstract class TestListenerTreeEntity extends AbstractTreeEntity {

    protected TestListenerTreeEntity(FileEntity file, ITreeEntity parentTreeEntity) {
        super(file, parentTreeEntity);
    }
}

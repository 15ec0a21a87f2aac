package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.tree.ITreeEntity;

/**
 * A custom keyword file in a tree; its object is the keyword's compilation unit of the host's Java model, so the
 * host's explorer makes these nodes.
 */
public abstract class KeywordTreeEntity implements ITreeEntity {
}

/*
 * Answers a tree viewer's questions about children and parents by asking ITreeEntity nodes. Any
 * exception from a node is logged and turned into an empty array, null or false, and elements of
 * other types count as leaves with no parent. The root elements come from subclasses.
 */
package com.evvania.katalon.composer.components.impl.providers;

import org.eclipse.jface.viewers.ITreeContentProvider;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;

/**
 * Content of a tree of {@link ITreeEntity} nodes, read from the nodes themselves.
 */
public abstract class EntityProvider implements ITreeContentProvider {

    @Override
    public Object[] getChildren(Object parentElement) {
        try {
            if (parentElement instanceof ITreeEntity entity) {
                return entity.getChildren();
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        try {
            if (element instanceof ITreeEntity entity) {
                return entity.getParent();
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        try {
            // A non-entity element short-circuits to false before hasChildren is ever called.
            return element instanceof ITreeEntity entity && entity.hasChildren();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            return false;
        }
    }
}

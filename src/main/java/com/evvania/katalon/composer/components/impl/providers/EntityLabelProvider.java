/*
 * Fills each viewer cell from an ITreeEntity node: its text, read with any failure logged and
 * shown as empty, and style ranges that stay empty unless a subclass overrides getStyleRanges.
 */
package com.evvania.katalon.composer.components.impl.providers;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;

/**
 * Labels of {@link ITreeEntity} nodes: each cell shows the node's text with the style ranges that a subclass
 * gives it.
 */
public class EntityLabelProvider extends StyledCellLabelProvider {

    protected String getText(ITreeEntity element) {
        try {
            return element.getText();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            return "";
        }
    }

    /**
     * Ranges index into the text that getText returned for the same element.
     */
    protected StyleRange[] getStyleRanges(ViewerCell cell, ITreeEntity element) {
        return new StyleRange[0];
    }

    @Override
    public void update(ViewerCell cell) {
        // Every element of the viewer must be an ITreeEntity, or this cast fails.
        ITreeEntity element = (ITreeEntity) cell.getElement();
        cell.setText(getText(element));
        cell.setStyleRanges(getStyleRanges(cell, element));
        // Runs last so the base class works with the text and ranges already set on the cell.
        super.update(cell);
    }
}

/*
 * Labels entries in the test case generation tree, giving every label a leading space. It colours
 * a test case red when its name fails NameUtil's check or when its parent path plus name reach 255
 * characters. update runs the same checks, adds each failing entity to longNameSet and removes
 * entities that now pass, so callers can read the failures through getLongNameSet and clear them
 * with resetData.
 */
package com.evvania.katalon.composer.ai.generation.view;

import com.evvania.katalon.composer.components.impl.providers.EntityLabelProvider;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.util.NameUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

public class TestCaseAIGenerationLabelProvider extends EntityLabelProvider {

    /**
     * Entities whose latest update found an invalid or too long name; getLongNameSet returns this
     * live set rather than a copy.
     */
    private Set<ITreeEntity> longNameSet = new HashSet<>();

    @Override
    protected StyleRange[] getStyleRanges(ViewerCell cell, ITreeEntity element) {
        try {
            if (element instanceof TestCaseTreeEntity) {
                String text = element.getText();
                String parentPath = element.getObjecParentPathDir();
                List<StyleRange> range = new ArrayList<>();
                boolean hasInvalidInput = !NameUtil.isValidName(text, false);
                // The limit is inclusive: a parent path of 250 characters plus a 5-character name
                // gives 255 and counts as too long.
                boolean tooLong = StringUtils.length(parentPath + text) >= 255;
                if (hasInvalidInput || tooLong) {
                    // Red foreground with no background, starting at offset 0 and spanning one
                    // character more than the name; Display.getCurrent() is null off the UI
                    // thread, and the resulting exception is logged.
                    StyleRange highlightStyledRange = new StyleRange(0, text.length() + 1,
                            Display.getCurrent().getSystemColor(SWT.COLOR_RED), null);
                    range.add(highlightStyledRange);
                }
                // A valid test case gets an empty array, meaning no styling, rather than the
                // superclass styles.
                return range.toArray(new StyleRange[range.size()]);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        // Non-test-case elements, and test cases whose check threw, use the superclass styles.
        return super.getStyleRanges(cell, element);
    }

    @Override
    protected String getText(ITreeEntity element) {
        return new StringBuilder(" ").append(super.getText(element)).toString();
    }

    public Set<ITreeEntity> getLongNameSet() {
        return longNameSet;
    }

    /**
     * Forgets the entities found failing, before the tree's labels are made again.
     */
    public void resetData() {
        longNameSet.clear();
    }

    @Override
    public void update(ViewerCell cell) {
        // Assumes every cell element is an ITreeEntity; any other element throws
        // ClassCastException here.
        ITreeEntity element = (ITreeEntity) cell.getElement();

        // The name check uses the trimmed space-prefixed label; the length check measures the raw
        // name, as getStyleRanges does.
        String text = this.getText(element);
        String parentPath = element.getObjecParentPathDir();
        boolean hasInvalidInput = !NameUtil.isValidName(text.trim(), false);
        boolean tooLong = StringUtils.length(parentPath + super.getText(element)) >= 255;
        if (hasInvalidInput || tooLong) {
            longNameSet.add(element);
        } else {
            longNameSet.remove(element);
        }
        // The superclass draws the cell only after the set has been updated.
        super.update(cell);
    }
}

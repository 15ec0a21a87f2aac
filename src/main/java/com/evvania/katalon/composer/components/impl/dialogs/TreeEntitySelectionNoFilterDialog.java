package com.evvania.katalon.composer.components.impl.dialogs;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

import com.evvania.katalon.composer.components.impl.providers.EntityLabelProvider;
import com.evvania.katalon.composer.components.impl.providers.EntityProvider;

/**
 * Selects entities in a tree of {@link com.evvania.katalon.composer.components.tree.ITreeEntity} nodes, with no
 * filter field above the tree.
 */
public class TreeEntitySelectionNoFilterDialog extends ElementTreeSelectionDialog {

    public TreeEntitySelectionNoFilterDialog(Shell parent, EntityLabelProvider labelProvider,
            EntityProvider contentProvider) {
        super(parent, labelProvider, contentProvider);
    }

    /**
     * Brings the check marks of the item's ancestors in line with their children after the item was checked
     * or unchecked: an ancestor is checked when any child is, and grayed when only some are (or are grayed).
     */
    protected void updateParentItems(TreeItem item) {
        for (TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
            int checked = 0;
            boolean grayed = false;
            TreeItem[] children = parent.getItems();
            for (TreeItem child : children) {
                if (child.getChecked()) {
                    checked++;
                    grayed |= child.getGrayed();
                }
            }
            parent.setChecked(checked > 0);
            parent.setGrayed(grayed || checked > 0 && checked < children.length);
        }
    }
}

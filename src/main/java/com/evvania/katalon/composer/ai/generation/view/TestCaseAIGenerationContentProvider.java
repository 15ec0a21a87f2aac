/*
 * Supplies a tree viewer with a single synthetic root folder labelled "Select all (N test cases)"
 * whose children are the entities given as input. getElements accepts an array or a List, wraps
 * each element as given, counts the test cases and stores the new root with its children in the
 * map. hasChildren and getChildren look in that map before falling back to EntityProvider. Each
 * getElements call clears the map, so it must run before the root's children are asked for, and
 * only the latest root keeps its children.
 */
package com.evvania.katalon.composer.ai.generation.view;

import com.evvania.katalon.composer.components.impl.providers.EntityProvider;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.entity.folder.FolderEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

public class TestCaseAIGenerationContentProvider extends EntityProvider {

    /**
     * Root-to-children lookup that getElements clears and refills, so it holds at most one entry:
     * the current "Select all" root mapped to the input entities.
     */
    private Map<FolderTreeEntity, Object[]> map = new HashMap<>();

    /**
     * Does nothing, so a new input changes no state here; the map is rebuilt only when getElements
     * runs.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public boolean hasChildren(Object element) {
        try {
            if (element instanceof FolderTreeEntity) {
                FolderTreeEntity folder = (FolderTreeEntity) element;
                // Only the synthetic root, recognised by its "Select all" name prefix, answers
                // from the map; other folders, and any exception thrown while reading the name,
                // fall through to the superclass.
                if (folder.getObject().getName().startsWith("Select all")) {
                    return map.containsKey(element);
                }
            }
        } catch (Exception e) {
        }
        return super.hasChildren(element);
    }

    @Override
    public Object getParent(Object element) {
        return super.getParent(element);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // Any folder found in the map yields its stored entities; every other element is handled
        // by the superclass.
        if (parentElement instanceof FolderTreeEntity) {
            Object value = map.get(parentElement);
            if (value != null) {
                return (Object[]) value;
            }
        }
        return super.getChildren(parentElement);
    }

    public Object[] getElements(Object inputElement) {
        // A null input gives an empty tree rather than an exception.
        if (inputElement == null) {
            return new Object[0];
        }
        try {
            // Array and List inputs are handled the same way; any other input type falls through
            // to the empty result at the end.
            if (inputElement.getClass().isArray()) {
                Object[] preInputs = (Object[]) inputElement;
                List<ITreeEntity> tcList = new ArrayList<>();
                for (Object ob : preInputs) {
                    addChildren(ob, tcList);
                }
                FolderEntity selectAllFE = new FolderEntity();
                String typeText = "test cases";
                // Example: input [folder with 3 children, one test case] gives a count of 3 + 1 =
                // 4 and the label "Select all (4 test cases)"; MessageFormat groups large numbers,
                // such as 1,234.
                String selectAllText = MessageFormat.format("Select all ({0} {1})",
                        countTestCases(tcList), typeText);
                selectAllFE.setName(selectAllText);
                FolderTreeEntity selectAll = new FolderTreeEntity(selectAllFE, null);

                // Clearing first leaves only the new root in the map, so an earlier root no longer
                // resolves to children here.
                map.clear();
                map.put(selectAll, tcList.toArray());
                return map.keySet().toArray();
            } else if (inputElement instanceof List) {
                List<ITreeEntity> preInput = (List<ITreeEntity>) inputElement;
                List<ITreeEntity> tcList = new ArrayList<>();
                for (Object ob : preInput) {
                    addChildren(ob, tcList);
                }
                FolderEntity selectAllFE = new FolderEntity();
                String typeText = "test cases";
                String selectAllText = MessageFormat.format("Select all ({0} {1})",
                        countTestCases(tcList), typeText);
                selectAllFE.setName(selectAllText);
                FolderTreeEntity selectAll = new FolderTreeEntity(selectAllFE, null);

                map.clear();
                map.put(selectAll, tcList.toArray());
                return map.keySet().toArray();
            }
        } catch (Exception e) {
            // A ClassCastException from addChildren, or an error while reading folder children
            // during counting, is logged and yields an empty tree.
            LoggerSingleton.logError(e);
        }
        return new Object[0];
    }

    /**
     * Builds the path recursively from the topmost ancestor down, walking getParent until it
     * returns null; the element itself is the last segment.
     */
    public TreePath getTreePath(Object element) {
        Object parentElement = getParent(element);
        if (parentElement != null) {
            return getTreePath(parentElement).createChildPath(element);
        }
        return new TreePath(new Object[] { element });
    }

    /**
     * The test cases among the entities, counting those in a folder.
     */
    private int countTestCases(List<ITreeEntity> entities) throws Exception {
        // A folder counts its direct children only, without descending further; any other entity
        // counts as one, so [folder of 2, test case, test case] gives 4.
        int count = 0;
        for (ITreeEntity entity : entities) {
            count += entity instanceof FolderTreeEntity ? entity.getChildren().length : 1;
        }
        return count;
    }

    /**
     * Adds the element itself without expanding folders; a non-ITreeEntity element throws
     * ClassCastException, which getElements catches.
     */
    private void addChildren(Object element, List<ITreeEntity> tcList) throws Exception {
        tcList.add((ITreeEntity) element);
    }
}

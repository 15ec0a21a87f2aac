/*
 * Supplies the endpoint generation tree with a single synthetic root labelled "Select all (N
 * endpoints)", whose children are every WebElementTreeEntity found in the input. getElements walks
 * the input, descending recursively into folders to collect endpoints into a flat list. It then
 * replaces the map's contents with the new root mapped to that list. hasChildren and getChildren
 * consult the map first, so getElements must run before the root's children are requested.
 */
package com.evvania.katalon.composer.ai.generation.view;

import com.evvania.katalon.composer.components.impl.providers.EntityProvider;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.entity.folder.FolderEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

public class WebServiceAIGenerationContentProvider extends EntityProvider {

    /**
     * Cleared and refilled by each getElements call, so it holds at most the current root mapped
     * to its flattened endpoints.
     */
    private Map<FolderTreeEntity, Object[]> map = new HashMap<>();

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public boolean hasChildren(Object element) {
        // Any folder answers from the map, so folders other than the current root report no
        // children; none appear under the root, because the root's list holds only endpoints.
        if (element instanceof FolderTreeEntity) {
            return map.containsKey(element);
        }
        return super.hasChildren(element);
    }

    @Override
    public Object getParent(Object element) {
        return super.getParent(element);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // The root yields its stored endpoint array; other elements are handled by the superclass.
        if (parentElement instanceof FolderTreeEntity) {
            Object value = map.get(parentElement);
            if (value != null) {
                return (Object[]) value;
            }
        }
        return super.getChildren(parentElement);
    }

    public Object[] getElements(Object inputElement) {
        // A null input gives an empty tree.
        if (inputElement == null) {
            return new Object[0];
        }
        try {
            // Array and List inputs are handled identically; any other input type yields an empty
            // tree.
            if (inputElement.getClass().isArray()) {
                Object[] preInputs = (Object[]) inputElement;
                List<WebElementTreeEntity> webList = new ArrayList<>();
                for (Object ob : preInputs) {
                    addChildren(ob, webList);
                }

                FolderEntity selectAllFE = new FolderEntity();
                String typeText = "endpoints";
                // N is the count after flattening: [folder holding 2 endpoints and a subfolder
                // with 1, one endpoint] gives "Select all (4 endpoints)".
                String selectAllText = MessageFormat.format("Select all ({0} {1})",
                        webList.size(), typeText);
                selectAllFE.setName(selectAllText);
                FolderTreeEntity selectAll = new FolderTreeEntity(selectAllFE, null);
                // Clearing first leaves only the new root in the map.
                map.clear();
                map.put(selectAll, webList.toArray());
                return map.keySet().toArray();
            } else if (inputElement instanceof List) {
                List<?> preInput = (List<?>) inputElement;
                List<WebElementTreeEntity> webList = new ArrayList<>();
                for (Object ob : preInput) {
                    addChildren(ob, webList);
                }

                FolderEntity selectAllFE = new FolderEntity();
                String typeText = "endpoints";
                String selectAllText = MessageFormat.format("Select all ({0} {1})",
                        webList.size(), typeText);
                selectAllFE.setName(selectAllText);
                FolderTreeEntity selectAll = new FolderTreeEntity(selectAllFE, null);
                map.clear();
                map.put(selectAll, webList.toArray());
                return map.keySet().toArray();
            }
        } catch (Exception e) {
            // Errors raised while reading folder children are logged and yield an empty tree.
            LoggerSingleton.logError(e);
        }
        return new Object[0];
    }

    /**
     * Builds the path from the topmost ancestor down by recursing through getParent until it
     * returns null.
     */
    public TreePath getTreePath(Object element) {
        Object parentElement = getParent(element);
        if (parentElement != null) {
            return getTreePath(parentElement).createChildPath(element);
        }
        return new TreePath(new Object[] { element });
    }

    /**
     * Depth-first walk that keeps input order; folders contribute only their endpoints and are not
     * added themselves, and nodes of any other type are skipped.
     */
    private void addChildren(Object node, List<WebElementTreeEntity> tcList) throws Exception {
        if (node instanceof FolderTreeEntity) {
            FolderTreeEntity folder = (FolderTreeEntity) node;

            for (Object child : folder.getChildren()) {
                addChildren(child, tcList);
            }
        }

        if (node instanceof WebElementTreeEntity) {
            WebElementTreeEntity tcOb = (WebElementTreeEntity) node;
            tcList.add(tcOb);
        }
    }
}

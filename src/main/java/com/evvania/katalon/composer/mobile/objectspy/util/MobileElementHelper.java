/*
 * Adds captured mobile elements that were marked as conflicted to the object repository.
 * calculateHashValue reduces a captured element or a stored entity to a hash of its non-blank
 * property values, taken in name order and leaving out x, y, width, height, bounds and enabled, so
 * the two kinds can be compared through isTheSameHashValue. addConflictedMobileElement carries out
 * the user's choice from the add dialog: create a new object under a free name, replace the
 * existing object, or merge the new properties into it. It then saves the result, records the
 * saved object's id on the captured element and appends a tree node to the caller's list.
 */
package com.evvania.katalon.composer.mobile.objectspy.util;

import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.mobile.objectspy.dialog.AddElementToObjectRepositoryDialogV2;
import com.evvania.katalon.composer.mobile.objectspy.element.CapturedMobileElementConverterV2;
import com.evvania.katalon.composer.mobile.objectspy.element.MobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.CapturedMobileElement;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ObjectRepositoryController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementPropertyEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MobileElementHelper {

    /**
     * Properties left out of the hash, so the same element at another position or size still
     * matches.
     */
    private List<String> ignoredProperties = Arrays.asList("x", "y", "width", "height", "bounds", "enabled");
    
    /**
     * Returns -1 for null; an object of any other type than the two below gets the hash of an
     * empty builder.
     */
    public int calculateHashValue(Object elementObj) {
        if (elementObj == null) {
            return -1;
        }
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        if (elementObj instanceof MobileElement) {
            MobileElement mElement = (MobileElement) elementObj;
            Map<String, String> attributes = new HashMap<>();
            attributes.putAll(mElement.getAttributes());
            // Sorting by key fixes the order the values are added in, because HashMap iteration
            // order is not defined.
            Map<String, String> sortedAttributes = attributes.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
            for (Map.Entry<String, String> attribute : sortedAttributes.entrySet()) {
                String key = attribute.getKey();
                String val = attribute.getValue();
                if (!ignoredProperties.contains(key) && StringUtils.isNotBlank(val)) {
                    // Only values are added, never keys: {text=OK, x=10} and {text=OK} hash alike,
                    // and so do {a=1} and {b=1}.
                    hashCodeBuilder.append(val);
                }
            }
        } else if (elementObj instanceof MobileElementEntity) {
            MobileElementEntity entity = (MobileElementEntity) elementObj;
            List<WebElementPropertyEntity> entityProperties = new ArrayList<>();
            entityProperties.addAll(entity.getWebElementProperties());
            // Sorted by name in the same way, so an entity and a captured element with the same
            // property values get the same hash.
            entityProperties.sort(Comparator.comparing(WebElementPropertyEntity::getName));
            for (WebElementPropertyEntity webElementPropertyEntity : entityProperties) {
                String propertyName = webElementPropertyEntity.getName();
                String propertyValue = webElementPropertyEntity.getValue();
                if (ignoredProperties.contains(propertyName) || !StringUtils.isNotBlank(propertyValue)) {
                    continue;
                }
                hashCodeBuilder.append(propertyValue);
            }
        }
        return hashCodeBuilder.toHashCode();
    }
    
    public void addConflictedMobileElement(CapturedMobileElement mobileElement,
            AddElementToObjectRepositoryDialogV2.AddToObjectRepositoryDialogResult dialogResult,
            List<ITreeEntity> newTreeEntities) throws Exception {
        FolderTreeEntity selectedParentFolder = dialogResult.getSelectedParentFolder();
        AddElementToObjectRepositoryDialogV2.ConflictOptions selectedConflictOption = dialogResult.getSelectedConflictOption();
        List<MobileElementEntity> allConflictedElementEntites = dialogResult.getAllConflictedElementEntities();
        // The clone supplies the name, properties and locators for the saved object, while the
        // script id is set on the original that was passed in.
        CapturedMobileElement newMobileElement = (CapturedMobileElement) mobileElement.clone();
        // The folder lookup runs before the conflict check; an element not marked as conflicted
        // returns with nothing saved or added.
        String folderPath = ProjectController.getInstance().getCurrentProject().getFolderLocation() + File.separator
                + selectedParentFolder.getObject().getRelativePath();
        FolderEntity conflictedFolderEntity = FolderController.getInstance().getFolder(folderPath);
        if (!mobileElement.isConflicted()) {
            return;
        }
        // An object with the trimmed name in the target folder is the first choice to update.
        String oldElementAbsolutePath = folderPath + File.separator + StringUtils.trim(newMobileElement.getName())
        + MobileElementEntity.getWebElementFileExtension();
        MobileElementEntity objectAtDestinationFolder = (MobileElementEntity) ObjectRepositoryController.getInstance().
                getWebElement(oldElementAbsolutePath);
        // Fall back to the conflicted element whose property hash matches the captured one
        MobileElementEntity oldMobileElementEntity = objectAtDestinationFolder != null
                ? objectAtDestinationFolder : allConflictedElementEntites.stream().filter(conflictedEntity -> {
                    int newElementAHash = calculateHashValue(newMobileElement);
                    int entityAHash = calculateHashValue(conflictedEntity);
                    return isTheSameHashValue(newElementAHash, entityAHash);
                }).findFirst().get();
        CapturedMobileElementConverterV2 converter = new CapturedMobileElementConverterV2();
        switch (selectedConflictOption) {
            case CREATE_NEW_OBJECT:
                // The repository supplies a free name based on the trimmed name, so the new object
                // sits beside the existing one.
                newMobileElement.setName(ObjectRepositoryController.getInstance().getAvailableWebElementName(conflictedFolderEntity, StringUtils.trim(newMobileElement.getName())));
                MobileElementEntity importedMobileElement = converter.convert(newMobileElement, conflictedFolderEntity);
                ObjectRepositoryController.getInstance().updateTestObject(importedMobileElement);
                mobileElement.setScriptId(importedMobileElement.getIdForDisplay());
                newTreeEntities.add(new WebElementTreeEntity(importedMobileElement, selectedParentFolder));
                break;
            case REPLACE_EXISTING_OBJECT:
                // Replace drops all old properties and also renames the object to the captured
                // name, untrimmed.
                oldMobileElementEntity.setWebElementProperties(converter.convertProperties(newMobileElement.getAttributes()));
                oldMobileElementEntity.setLocatorStrategy(newMobileElement.getLocatorStrategy());
                oldMobileElementEntity.setLocatorCollection(newMobileElement.getLocatorCollection());
                oldMobileElementEntity.setName(newMobileElement.getName());
                ObjectRepositoryController.getInstance().updateTestObject(oldMobileElementEntity);
                mobileElement.setScriptId(oldMobileElementEntity.getIdForDisplay());
                newTreeEntities.add(new WebElementTreeEntity(oldMobileElementEntity, selectedParentFolder));
                break;
            case MERGE_CHANGE_TO_EXISTING_OBJECT:
                // New properties overwrite old ones with the same name; the rest are appended
                List<WebElementPropertyEntity> mergedProperties = oldMobileElementEntity.getWebElementProperties();
                int numOldWebElementProperties = oldMobileElementEntity.getWebElementProperties().size();
                List<WebElementPropertyEntity> newProperties = converter.convertProperties(newMobileElement.getAttributes());
                for (WebElementPropertyEntity newMobileElementProperty : newProperties) {
                    boolean newPropertyUsed = false;
                    for (int i = 0; i < numOldWebElementProperties; i++) {
                        if(newMobileElementProperty.getName().equals(mergedProperties.get(i).getName())) {
                            mergedProperties.set(i, newMobileElementProperty);
                            newPropertyUsed = true;
                            break;
                        }
                    }
                    if(!newPropertyUsed) mergedProperties.add(newMobileElementProperty);
                }
                // Unlike replace, merge keeps the object's existing name.
                oldMobileElementEntity.setWebElementProperties(mergedProperties);
                oldMobileElementEntity.setLocatorStrategy(newMobileElement.getLocatorStrategy());
                oldMobileElementEntity.setLocatorCollection(newMobileElement.getLocatorCollection());
                ObjectRepositoryController.getInstance().updateTestObject(oldMobileElementEntity);
                mobileElement.setScriptId(oldMobileElementEntity.getIdForDisplay());
                newTreeEntities.add(new WebElementTreeEntity(oldMobileElementEntity, selectedParentFolder));
                break;
            default:
                break;
        }
    }
    
    /**
     * A -1 on either side counts as no match, since calculateHashValue returns -1 for null.
     */
    public boolean isTheSameHashValue(int objHash, int targetHash) {
        if (objHash == -1 || targetHash == -1) {
            return false;
        }
        if (objHash == targetHash) {
            return true;
        }
        return false;
    }
}

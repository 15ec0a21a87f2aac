/*
 * Builds a repository test object from a captured element: the name and locators come from the
 * element, the project and parent come from the target folder, and the attributes become
 * properties through convertProperties.
 */
package com.evvania.katalon.composer.mobile.objectspy.element;

import com.evvania.katalon.composer.mobile.objectspy.element.impl.CapturedMobileElement;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementPropertyEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns a captured element into a test object of a folder of the object repository.
 */
public class CapturedMobileElementConverterV2 {

    public MobileElementEntity convert(CapturedMobileElement element, FolderEntity parentFolder) {
        MobileElementEntity entity = new MobileElementEntity();
        entity.setName(element.getName());
        // The folder must not be null, because its project is read first, so the entity ends up in
        // the same project as its parent folder.
        entity.setProject(parentFolder.getProject());
        entity.setParentFolder(parentFolder);
        entity.setWebElementProperties(convertProperties(element.getAttributes()));
        entity.setLocatorStrategy(element.getLocatorStrategy());
        entity.setLocatorCollection(element.getLocatorCollection());
        return entity;
    }

    /**
     * A property for each attribute that has a value, in the attributes' order.
     */
    public List<WebElementPropertyEntity> convertProperties(Map<String, String> attributes) {
        List<WebElementPropertyEntity> properties = new ArrayList<>();
        attributes.forEach((name, value) -> {
            // Only null values are dropped, while empty or blank ones still become properties,
            // e.g. {class=Button, text=null, name=""} gives the properties class and name.
            if (value != null) {
                WebElementPropertyEntity property = new WebElementPropertyEntity();
                property.setName(name);
                property.setValue(value);
                properties.add(property);
            }
        });
        return properties;
    }
}

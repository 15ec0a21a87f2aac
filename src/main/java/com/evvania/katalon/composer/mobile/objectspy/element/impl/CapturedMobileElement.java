package com.evvania.katalon.composer.mobile.objectspy.element.impl;

import com.evvania.katalon.composer.mobile.objectspy.element.MobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.TreeMobileElement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An element captured from the screen to become a test object: a copy of its attributes, the locators that find
 * it again (its XPath, and its id when it has one), the name it is saved under and, once saved, the test object's
 * id.
 */
public class CapturedMobileElement implements MobileElement, Cloneable {

    private static final String XPATH_LOCATOR = "XPATH";

    private static final String ID_LOCATOR = "ID";

    private final TreeMobileElement link;

    private String name;

    private Map<String, String> attributes;

    private String locatorStrategy = XPATH_LOCATOR;

    private Map<String, String> locatorCollection = new LinkedHashMap<>();

    private String scriptId;

    private boolean conflicted;

    public CapturedMobileElement(TreeMobileElement link) {
        this.link = link;
        this.name = link.getName();
        this.attributes = new LinkedHashMap<>(link.getAttributes());
        locatorCollection.put(XPATH_LOCATOR, link.getXpath());
        String id = StringUtils.defaultIfBlank(attributes.get("resource-id"), attributes.get("name"));
        if (StringUtils.isNotBlank(id)) {
            locatorCollection.put(ID_LOCATOR, id);
        }
    }

    /**
     * The element of the screen it was captured from.
     */
    public TreeMobileElement getLink() {
        return link;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getLocatorStrategy() {
        return locatorStrategy;
    }

    public Map<String, String> getLocatorCollection() {
        return locatorCollection;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * Whether a test object of its name is in the folder it is to be added to.
     */
    public boolean isConflicted() {
        return conflicted;
    }

    public void setConflicted(boolean conflicted) {
        this.conflicted = conflicted;
    }

    /**
     * A copy with its own attributes and locators.
     */
    @Override
    public Object clone() {
        try {
            CapturedMobileElement copy = (CapturedMobileElement) super.clone();
            copy.attributes = new LinkedHashMap<>(attributes);
            copy.locatorCollection = new LinkedHashMap<>(locatorCollection);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

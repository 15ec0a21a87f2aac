package com.evvania.katalon.entity.repository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A test object of a mobile app: besides its properties, the locator strategy it is found by and the locator of
 * each strategy.
 */
public class MobileElementEntity extends WebElementEntity {

    private String locatorStrategy;

    private Map<String, String> locatorCollection = new LinkedHashMap<>();

    public void setLocatorStrategy(String locatorStrategy) {
        this.locatorStrategy = locatorStrategy;
    }

    public void setLocatorCollection(Map<String, String> locatorCollection) {
        this.locatorCollection = locatorCollection;
    }
}

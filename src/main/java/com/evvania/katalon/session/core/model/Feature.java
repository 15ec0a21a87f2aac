package com.evvania.katalon.session.core.model;

/**
 * One entry of a licence's "features" claim.
 */
public class Feature {

    private String key;

    public String getKey() {
        return key;
    }
}

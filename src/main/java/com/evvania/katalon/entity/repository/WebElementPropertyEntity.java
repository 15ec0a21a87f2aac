package com.evvania.katalon.entity.repository;

/**
 * A property of a test object, such as its id or text.
 */
public class WebElementPropertyEntity {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

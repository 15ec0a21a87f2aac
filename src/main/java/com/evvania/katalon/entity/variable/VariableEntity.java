package com.evvania.katalon.entity.variable;

/**
 * A variable of a test case, with the Groovy expression of its default value.
 */
public class VariableEntity {

    private String name;

    private String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}

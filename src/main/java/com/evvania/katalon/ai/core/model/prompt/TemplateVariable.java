package com.evvania.katalon.ai.core.model.prompt;

/**
 * A value for ${name} in a prompt template; an unusable one is left unreplaced.
 */
public class TemplateVariable {

    private final String name;

    private final String value;

    private boolean usable = true;

    public TemplateVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }
}

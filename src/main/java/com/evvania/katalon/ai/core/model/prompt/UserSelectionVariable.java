/*
 * A template variable named after the enum constant userSelection, so it fills the
 * ${userSelection} placeholder.
 */
package com.evvania.katalon.ai.core.model.prompt;

public class UserSelectionVariable extends TemplateVariable {

    public UserSelectionVariable(String value) {
        super(SupportedStringTemplateVariableName.userSelection.name(), value);
    }
}

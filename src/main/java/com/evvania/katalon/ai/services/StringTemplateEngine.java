package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.prompt.TemplateVariable;
import com.evvania.katalon.ai.core.services.IStringTemplateEngine;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Replaces each ${name} of a usable variable with its value (null as empty); other placeholders stay as
 * written.
 */
@Creatable
public class StringTemplateEngine implements IStringTemplateEngine {

    @Override
    public String evaluate(String template, List<TemplateVariable> variables) {
        String result = template;
        for (TemplateVariable variable : variables) {
            if (variable.isUsable()) {
                result = result.replace("${" + variable.getName() + "}",
                        variable.getValue() == null ? "" : variable.getValue());
            }
        }
        return result;
    }
}

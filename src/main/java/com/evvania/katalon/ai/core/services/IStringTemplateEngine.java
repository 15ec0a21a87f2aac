/*
 * Fills a template string from a list of variables and returns the text.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.prompt.TemplateVariable;

import java.util.List;

public interface IStringTemplateEngine {
    String evaluate(String template, List<TemplateVariable> variables);
}

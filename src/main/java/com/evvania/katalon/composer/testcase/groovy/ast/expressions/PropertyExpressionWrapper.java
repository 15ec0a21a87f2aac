/*
 * Wraps a Groovy property access and exposes its object part as a wrapper and its property name as
 * text.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import com.evvania.katalon.composer.testcase.groovy.ast.parser.GroovyWrapperParser;

import org.codehaus.groovy.ast.expr.PropertyExpression;

/**
 * A property of an object, such as GlobalVariable.url.
 */
public class PropertyExpressionWrapper extends ExpressionWrapper {

    public PropertyExpressionWrapper(PropertyExpression expression, ExpressionWrapper parent) {
        super(expression, parent);
    }

    /**
     * Wraps the object part again on every call, with this property as parent. For
     * GlobalVariable.url that object part is the expression GlobalVariable.
     */
    public ExpressionWrapper getObjectExpression() {
        return GroovyWrapperParser.wrap(((PropertyExpression) expression).getObjectExpression(), this);
    }

    /**
     * The property's name, e.g. "url" of GlobalVariable.url.
     */
    public String getPropertyAsString() {
        return ((PropertyExpression) expression).getPropertyAsString();
    }
}

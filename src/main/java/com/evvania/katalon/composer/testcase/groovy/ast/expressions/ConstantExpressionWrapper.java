/*
 * Wraps a Groovy constant, either one built from a bare value or one taken from a parsed script,
 * and gives its Java value back as an object or as text.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import org.codehaus.groovy.ast.expr.ConstantExpression;

/**
 * A constant: a string, number, boolean or null.
 */
public class ConstantExpressionWrapper extends ExpressionWrapper {

    /**
     * Builds a new Groovy ConstantExpression around the value, with no parent, as a top-level
     * constant.
     */
    public ConstantExpressionWrapper(Object value) {
        this(new ConstantExpression(value), null);
    }

    public ConstantExpressionWrapper(ConstantExpression expression, ExpressionWrapper parent) {
        super(expression, parent);
    }

    public Object getValue() {
        return ((ConstantExpression) expression).getValue();
    }

    /**
     * String.valueOf turns a null constant into the text "null", not a null reference.
     */
    public String getValueAsString() {
        return String.valueOf(getValue());
    }
}

/*
 * Wraps a Groovy variable reference, either built from a bare name with no parent or around a
 * VariableExpression from a parsed script.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * A variable, named as it is written.
 */
public class VariableExpressionWrapper extends ExpressionWrapper {

    public VariableExpressionWrapper(String variable) {
        this(new VariableExpression(variable), null);
    }

    public VariableExpressionWrapper(VariableExpression expression, ExpressionWrapper parent) {
        super(expression, parent);
    }
}

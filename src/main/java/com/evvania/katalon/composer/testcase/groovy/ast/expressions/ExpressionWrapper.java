package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import org.codehaus.groovy.ast.expr.Expression;

/**
 * An expression of a test case script's Groovy AST, with the expression that holds it (null for a top one).
 */
public class ExpressionWrapper {

    protected final Expression expression;

    private final ExpressionWrapper parent;

    public ExpressionWrapper(Expression expression, ExpressionWrapper parent) {
        this.expression = expression;
        this.parent = parent;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * The expression as Groovy writes it.
     */
    public String getText() {
        return expression.getText();
    }
}

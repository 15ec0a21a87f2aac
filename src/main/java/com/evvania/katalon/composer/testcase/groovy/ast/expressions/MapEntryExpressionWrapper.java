/*
 * Pairs a wrapped key with a wrapped value and builds the matching Groovy MapEntryExpression from
 * the two underlying expressions, keeping the wrappers for callers to read.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import org.codehaus.groovy.ast.expr.MapEntryExpression;

/**
 * An entry "key: value" of a map.
 */
public class MapEntryExpressionWrapper extends ExpressionWrapper {

    private final ExpressionWrapper keyExpression;

    private final ExpressionWrapper valueExpression;

    public MapEntryExpressionWrapper(ExpressionWrapper keyExpression, ExpressionWrapper valueExpression,
            ExpressionWrapper parent) {
        // Both wrappers must be non-null, because their expressions are read here to build the
        // Groovy entry.
        super(new MapEntryExpression(keyExpression.getExpression(), valueExpression.getExpression()), parent);
        this.keyExpression = keyExpression;
        this.valueExpression = valueExpression;
    }

    public ExpressionWrapper getKeyExpression() {
        return keyExpression;
    }

    public ExpressionWrapper getValueExpression() {
        return valueExpression;
    }
}

/*
 * Wraps a parsed Groovy map literal by building one MapEntryExpressionWrapper per entry when
 * constructed. Each key and value is passed through GroovyWrapperParser.wrap, so each gets the
 * wrapper of its own kind.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import com.evvania.katalon.composer.testcase.groovy.ast.parser.GroovyWrapperParser;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;

/**
 * A map "[key: value, ...]", such as the variables given to a called test case.
 */
public class MapExpressionWrapper extends ExpressionWrapper {

    private final List<MapEntryExpressionWrapper> mapEntryExpressions = new ArrayList<>();

    public MapExpressionWrapper(MapExpression expression, ExpressionWrapper parent) {
        super(expression, parent);
        // The entry list is built once, in source order. Keys and values are wrapped with a null
        // parent, while each entry wrapper gets this map as its parent.
        for (MapEntryExpression entry : expression.getMapEntryExpressions()) {
            mapEntryExpressions.add(new MapEntryExpressionWrapper(GroovyWrapperParser.wrap(entry.getKeyExpression(),
                    null), GroovyWrapperParser.wrap(entry.getValueExpression(), null), this));
        }
    }

    /**
     * Returns the list held by this wrapper, not a copy.
     */
    public List<MapEntryExpressionWrapper> getMapEntryExpressions() {
        return mapEntryExpressions;
    }
}

/*
 * Wraps a Groovy method call, exposing the called method's name and the call's arguments as
 * wrappers produced by GroovyWrapperParser.wrap.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.expressions;

import com.evvania.katalon.composer.testcase.groovy.ast.parser.GroovyWrapperParser;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;

/**
 * A method call, such as findTestCase('Test Cases/Login').
 */
public class MethodCallExpressionWrapper extends ExpressionWrapper {

    public MethodCallExpressionWrapper(MethodCallExpression expression, ExpressionWrapper parent) {
        super(expression, parent);
    }

    public String getMethodAsString() {
        return ((MethodCallExpression) expression).getMethodAsString();
    }

    /**
     * The arguments, in order.
     */
    public List<ExpressionWrapper> getArguments() {
        // Each call builds a new list of new wrappers, each with this call as parent. For
        // findTestCase('Test Cases/Login') the result is one ConstantExpressionWrapper holding the
        // string. An argument expression that is not a TupleExpression gives an empty list.
        List<ExpressionWrapper> arguments = new ArrayList<>();
        Expression argumentList = ((MethodCallExpression) expression).getArguments();
        if (argumentList instanceof TupleExpression tuple) {
            tuple.getExpressions().forEach(argument -> arguments.add(GroovyWrapperParser.wrap(argument, this)));
        }
        return arguments;
    }
}

/*
 * Turns Groovy source into the wrapper tree. The script is compiled by AstBuilder only up to the
 * CONVERSION phase, and the expression of its first statement is picked out. Then wrap maps each
 * known Groovy expression class to its wrapper. The map, method-call and property wrappers call
 * wrap back for their children, so this class alone decides which wrapper each kind of expression
 * gets. A kind that is not listed becomes a plain ExpressionWrapper.
 */
package com.evvania.katalon.composer.testcase.groovy.ast.parser;

import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ConstantExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MapExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MethodCallExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.PropertyExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.VariableExpressionWrapper;

import java.util.List;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.CompilePhase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Groovy script text with the Groovy compiler (up to its conversion phase) into wrapped AST expressions.
 */
public class GroovyWrapperParser {

    private static final Logger logger = LoggerFactory.getLogger(GroovyWrapperParser.class);

    private GroovyWrapperParser() {
    }

    /**
     * The expression of the script's first statement; null when the script is empty, does not parse or does not
     * start with an expression.
     */
    public static ExpressionWrapper parseGroovyScriptAndGetFirstExpression(String script) {
        // Null or blank input returns at once, before the compiler is started.
        if (script == null || script.isBlank()) {
            return null;
        }
        try {
            // The true flag asks AstBuilder for statements only. The code expects the first node
            // to be the BlockStatement that holds the script's statements.
            List<ASTNode> nodes = new AstBuilder().buildFromString(CompilePhase.CONVERSION, true, script);
            // A first node of another kind, or an empty block, means there is no statement to
            // read.
            if (nodes.isEmpty() || !(nodes.get(0) instanceof BlockStatement block) || block.isEmpty()) {
                return null;
            }
            Statement first = block.getStatements().get(0);
            // Only expression and return statements give an expression. For the script "return x",
            // the x of the ReturnStatement is taken. A statement of another kind, such as an if,
            // gives null.
            Expression expression = first instanceof ExpressionStatement statement ? statement.getExpression()
                    : first instanceof ReturnStatement statement ? statement.getExpression() : null;
            return expression != null ? wrap(expression, null) : null;
        } catch (RuntimeException e) {
            logger.debug("Cannot parse the Groovy script {}: {}", script, e.getMessage());
            return null;
        }
    }

    /**
     * The wrapper of the expression's kind.
     */
    public static ExpressionWrapper wrap(Expression expression, ExpressionWrapper parent) {
        // Each test is an instanceof check, so it also accepts subclasses of the listed Groovy
        // expression class.
        if (expression instanceof ConstantExpression constant) {
            return new ConstantExpressionWrapper(constant, parent);
        }
        if (expression instanceof VariableExpression variable) {
            return new VariableExpressionWrapper(variable, parent);
        }
        if (expression instanceof PropertyExpression property) {
            return new PropertyExpressionWrapper(property, parent);
        }
        if (expression instanceof MapExpression map) {
            return new MapExpressionWrapper(map, parent);
        }
        if (expression instanceof MethodCallExpression call) {
            return new MethodCallExpressionWrapper(call, parent);
        }
        // Any other kind of expression gets a plain wrapper, whose getText still gives the Groovy
        // text.
        return new ExpressionWrapper(expression, parent);
    }
}

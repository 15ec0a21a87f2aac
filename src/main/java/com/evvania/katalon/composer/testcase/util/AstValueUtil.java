/*
 * Finds the InputValueType of a wrapped expression by testing the wrapper's class in turn. For
 * constants and properties it also looks one level into the value to choose between types.
 */
package com.evvania.katalon.composer.testcase.util;

import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ConstantExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MapExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MethodCallExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.PropertyExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.VariableExpressionWrapper;
import com.evvania.katalon.composer.testcase.model.InputValueType;

public class AstValueUtil {

    private static final String GLOBAL_VARIABLE_CLASS_NAME = "GlobalVariable";

    private AstValueUtil() {
    }

    /**
     * The kind of value of the expression; null for an expression of no known kind.
     */
    public static InputValueType getTypeValue(ExpressionWrapper expression) {
        if (expression instanceof ConstantExpressionWrapper constant) {
            Object value = constant.getValue();
            // The constant's Java value decides the type. Null gives Null, a String gives String,
            // a Boolean gives Boolean, and any Number subtype, such as Integer or BigDecimal,
            // gives Number. Any other value, such as a Character, gives null.
            return value == null ? InputValueType.Null
                    : value instanceof String ? InputValueType.String
                            : value instanceof Boolean ? InputValueType.Boolean
                                    : value instanceof Number ? InputValueType.Number : null;
        }
        if (expression instanceof PropertyExpressionWrapper property) {
            // The object part is compared by its Groovy text. So GlobalVariable.url gives
            // GlobalVariable and driver.url gives Property. Only an object whose text is exactly
            // "GlobalVariable" counts as a global variable.
            return GLOBAL_VARIABLE_CLASS_NAME.equals(property.getObjectExpression().getText())
                    ? InputValueType.GlobalVariable : InputValueType.Property;
        }
        if (expression instanceof VariableExpressionWrapper) {
            return InputValueType.Variable;
        }
        if (expression instanceof MapExpressionWrapper) {
            return InputValueType.Map;
        }
        if (expression instanceof MethodCallExpressionWrapper) {
            return InputValueType.MethodCall;
        }
        // Any other wrapper, including a plain ExpressionWrapper for an unlisted kind, has no
        // input type. A null expression also ends here.
        return null;
    }
}

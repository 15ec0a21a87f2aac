package com.evvania.katalon.composer.testcase.util;

import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ConstantExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MethodCallExpressionWrapper;

import java.util.List;

public class AstEntityInputUtil {

    private static final String FIND_TEST_CASE_METHOD_NAME = "findTestCase";

    private AstEntityInputUtil() {
    }

    /**
     * The test case id of a findTestCase('...') call; null for another call or an id that is not a string
     * constant.
     */
    public static String findTestCaseIdArgumentFromFindTestCaseMethodCall(MethodCallExpressionWrapper methodCall) {
        if (methodCall == null || !FIND_TEST_CASE_METHOD_NAME.equals(methodCall.getMethodAsString())) {
            return null;
        }
        List<ExpressionWrapper> arguments = methodCall.getArguments();
        return !arguments.isEmpty() && arguments.get(0) instanceof ConstantExpressionWrapper id
                && id.getValue() instanceof String ? id.getValueAsString() : null;
    }
}

/*
 * Checks VariableMatchStatusDetector against a project on disk. It saves a callee test case with
 * five variables, then parses a Groovy map literal as the variables a call passes. It compares the
 * status of each variable and the styled display text built from those statuses. The callee is
 * looked up from the id inside a parsed findTestCase call, and an id the project does not hold
 * gives an empty result.
 */
package com.evvania.katalon.composer.testcase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MapExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MethodCallExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.parser.GroovyWrapperParser;
import com.evvania.katalon.composer.testcase.util.VariableMatchStatusDetector.DisplayTexts;
import com.evvania.katalon.composer.testcase.util.VariableMatchStatusDetector.Item;
import com.evvania.katalon.composer.testcase.util.VariableMatchStatusDetector.VariableMatchResult;
import com.evvania.katalon.composer.testcase.util.VariableMatchStatusDetector.VariableMatchStatus;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.variable.VariableEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The variables a call-test-case statement gives, against those of the test case it calls, read from the
 * project.
 */
class VariableMatchStatusDetectorTest {

    @Test
    void classifiesMatchedObsoleteMissingAndInherited(@TempDir Path dir) throws Exception {
        // A minimal marker file, so the temporary directory can be opened as a project.
        Files.writeString(dir.resolve("Demo.prj"), "<project/>");
        ProjectEntity project = ProjectController.getInstance().openProject(dir.toString());
        TestCaseEntity callee = new TestCaseEntity();
        callee.setName("Callee");
        callee.setProject(project);
        callee.setParentFolder(FolderController.getInstance().getTestCaseRoot(project));
        // The callee's declaration order matters. Variables the call does not pass are listed
        // after the passed ones, in this order: b, c, d.
        for (String[] variable : new String[][] { { "a", "1" }, { "e", "null" }, { "b", "'x'" }, { "c", "" },
                { "d", "GlobalVariable.url" } }) {
            VariableEntity entity = new VariableEntity();
            entity.setName(variable[0]);
            entity.setDefaultValue(variable[1]);
            callee.getVariables().add(entity);
        }
        TestCaseController.getInstance().saveNewTestCase(callee);
        // a and e are callee variables, and z is not.
        MapExpressionWrapper variables = (MapExpressionWrapper) GroovyWrapperParser
                .parseGroovyScriptAndGetFirstExpression("[a: 5, z: 'old', e: GlobalVariable.host]");

        VariableMatchResult result = VariableMatchStatusDetector.detect(call("Callee"), variables);
        // Tracing the result, passed entries come first in map order: a is MATCHED, z is OBSOLETE,
        // and e is MATCHED even though its default is null. The rest follow in callee order: b is
        // INHERITED from 'x', c is MISSING_VALUE because its default is empty, and d is INHERITED.
        assertEquals(List.of(VariableMatchStatus.MATCHED, VariableMatchStatus.OBSOLETE, VariableMatchStatus.MATCHED,
                VariableMatchStatus.INHERITED, VariableMatchStatus.MISSING_VALUE, VariableMatchStatus.INHERITED),
                result.getItems().stream().map(item -> item.status).toList());
        // d's default is a GlobalVariable reference, so its value type is GlobalVariable.
        assertEquals("GlobalVariable", String.valueOf(result.getItems().get(5).valueType));
        DisplayTexts texts = VariableMatchStatusDetector.buildStyledDisplayTexts(result);
        // Quotes and the "GlobalVariable." prefix are dropped, so 'x' shows as x and
        // GlobalVariable.host as host.
        assertEquals("[a:5, z:old, e:host, b:x, c:, d:url]", texts.plain());
        // Offsets are traced in "[a:5, z:old, e:host, b:x, c:, d:url]". "[a:5, " is 6 characters,
        // so z:old (5 characters) is struck out at 6. b:x starts at 21 and is italic. c: is red at
        // 26. d:url is italic at 30.
        assertEquals(List.of("6+5 strikeout", "21+3 italic", "26+2 red", "30+5 italic"),
                Arrays.stream(texts.styleRanges()).map(VariableMatchStatusDetectorTest::describe).toList());

        // a call of a test case the project does not hold gives nothing to show
        VariableMatchResult missing = VariableMatchStatusDetector.detect(call("Test Cases/Gone"), variables);
        // "[:]" is the Groovy form of an empty map.
        assertEquals("[:]", VariableMatchStatusDetector.buildStyledDisplayTexts(missing).plain());
        assertEquals(List.of(), missing.getItems().stream().map(Item::getVariableName).toList());
    }

    private static MethodCallExpressionWrapper call(String testCaseId) {
        return (MethodCallExpressionWrapper) GroovyWrapperParser
                .parseGroovyScriptAndGetFirstExpression("findTestCase('" + testCaseId + "')");
    }

    /**
     * Checks strikeout first, then italic, then a red channel of 255. Any other style gives "?".
     */
    private static String describe(StyleRange range) {
        return range.start + "+" + range.length + " " + (range.strikeout ? "strikeout"
                : range.fontStyle == SWT.ITALIC ? "italic" : range.foreground.getRed() == 255 ? "red" : "?");
    }
}

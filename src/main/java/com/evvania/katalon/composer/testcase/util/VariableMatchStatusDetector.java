package com.evvania.katalon.composer.testcase.util;

import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ConstantExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.ExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MapEntryExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MapExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.MethodCallExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.PropertyExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.expressions.VariableExpressionWrapper;
import com.evvania.katalon.composer.testcase.groovy.ast.parser.GroovyWrapperParser;
import com.evvania.katalon.composer.testcase.model.InputValueType;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.core.testcase.TestCaseFactory;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.variable.VariableEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares the entries of a 'variables' map AST with the variables of the test case referenced by a
 * find-test-case method call and classifies each of them:
 *
 * <ul>
 *   <li><b>Matched</b> - the map key is the name of a variable of the referenced test case</li>
 *   <li><b>Inherited</b> - a variable of the referenced test case with a default value is not present in the map</li>
 *   <li><b>Obsolete</b> - the map key is not the name of any variable of the referenced test case</li>
 *   <li><b>Missing value</b> - a variable of the referenced test case without a default value is not present in the map</li>
 * </ul>
 *
 * The result can be turned into a styled display text with {@link #buildStyledDisplayTexts(VariableMatchResult)}.
 */
public class VariableMatchStatusDetector {

    /**
     * Enumeration representing the matching status of a variable.
     * <br>
     * Display styles:
     * <ul>
     *   <li>REGULAR – matched variable</li>
     *   <li>ITALIC – inherited variable</li>
     *   <li>STRIKETHROUGH – obsolete variable (key+value pair)</li>
     *   <li>Red – missing value</li>
     * </ul>
     */
    public static enum VariableMatchStatus{
        /** The variable is present in both the current script (key+value pair) AST and the selected test case (key name). */
        MATCHED,
        /** The variable is defined with a default value in the selected test case, but not explicitly in the current script. */
        INHERITED,
        /** The variable (key+value pair) is defined in the current script AST, but no longer exists in the referenced test case. */
        OBSOLETE,
        /** The variable is defined in the selected test case with no value and is absent from the current script. */
        MISSING_VALUE,
        /** The key (variable name) or value AST of a key-value pair entry is not recognized or applicable. */
        UNSPECIFIED
    }

    /**
     * Style range offsets are character positions in plain.
     */
    public record DisplayTexts(String plain, StyleRange[] styleRanges) {}
    private static final Logger logger = LoggerFactory.getLogger(VariableMatchStatusDetector.class);

    /**
     * Tooltip text explaining the display styles of the variable match statuses.
     */
    public static final String VARIABLE_MATCH_STATUS_TOOLTIP = """

            ----------------------
            Regular — Matched
            Italic — Inherited
            Strikethrough — Unmatched
            Red — Missing value
            """;

    public static class Item {

        public MapEntryExpressionWrapper astEntry;
        public VariableEntity variableEntity;
        public InputValueType valueType;
        public InputValueType keyType;
        public VariableMatchStatus status;

        public Item() {};

        public String getDisplayValue () {
            ExpressionWrapper liveExpr = this.astEntry != null ? this.astEntry.getValueExpression() : null;
            // A GlobalVariable value is shown by its property rather than by the full expression
            // text.
            if (this.valueType == InputValueType.GlobalVariable && liveExpr instanceof PropertyExpressionWrapper pew) {
                return pew.getPropertyAsString();
            }
            // String constants are shown by their value rather than by their expression text.
            if (liveExpr instanceof ConstantExpressionWrapper c && c.getValue() instanceof String) {
                return c.getValueAsString();
            }
            if (liveExpr != null) {
                return liveExpr.getText();
            }
            return "";
        }

        /**
         * The key of the AST entry takes precedence. The variable entity name is used only when
         * there is no entry.
         */
        public String getVariableName() {
            ExpressionWrapper keyExpr = this.astEntry != null ? this.astEntry.getKeyExpression() : null;
            if (keyExpr instanceof ConstantExpressionWrapper c && c.getValue() instanceof String) {
                return c.getValueAsString();
            }
            if (keyExpr != null) {
                return keyExpr.getText();
            }
            if (this.variableEntity != null) {
                return this.variableEntity.getName();
            }
            return "";
        }

        /**
         * Obsolete items have no variable entity because the key names no variable of the test
         * case.
         */
        public static Item obsoleteItem(MapEntryExpressionWrapper astEntry) {
            Item item = new Item();
            item.status = VariableMatchStatus.OBSOLETE;
            item.astEntry = astEntry;
            item.valueType = AstValueUtil.getTypeValue(astEntry.getValueExpression());
            item.keyType = AstValueUtil.getTypeValue(astEntry.getKeyExpression());
            item.variableEntity = null;
            return item;
        }

        public static Item matchedItem(MapEntryExpressionWrapper astEntry, VariableEntity variableEntity) {
            Item item = new Item();
            item.status = VariableMatchStatus.MATCHED;
            item.astEntry = astEntry;
            item.valueType = AstValueUtil.getTypeValue(astEntry.getValueExpression());
            item.keyType = AstValueUtil.getTypeValue(astEntry.getKeyExpression());
            item.variableEntity = variableEntity;
            return item;
        }

        /**
         * The entry is built from the variable's current default value, so the shown value follows
         * later changes to the test case.
         */
        public static Item inheritedItem(VariableEntity variableEntity, MapExpressionWrapper parent) {
            Item item = new Item();
            item.status = VariableMatchStatus.INHERITED;
            item.astEntry = createAstEntryForVariable(variableEntity, parent); // AST is attached to provide up-to-date display value
            item.valueType = AstValueUtil.getTypeValue(item.astEntry.getValueExpression());
            item.keyType = AstValueUtil.getTypeValue(item.astEntry.getKeyExpression());
            item.variableEntity = variableEntity;
            return item;
        }

        public static Item missingValueItem(VariableEntity variableEntity, MapExpressionWrapper parent) {
            Item item = new Item();
            item.status = VariableMatchStatus.MISSING_VALUE;
            item.astEntry = createAstEntryForVariable(variableEntity, parent); // AST is attached to provide up-to-date display value
            item.valueType = AstValueUtil.getTypeValue(item.astEntry.getValueExpression());
            item.keyType = AstValueUtil.getTypeValue(item.astEntry.getKeyExpression());
            item.variableEntity = variableEntity;
            return item;
        }

        private static MapEntryExpressionWrapper createAstEntryForVariable(VariableEntity variableEntity, MapExpressionWrapper parent) {
            ConstantExpressionWrapper keyExpr = new ConstantExpressionWrapper(variableEntity.getName()); // current limitation, doesn't support GString keys
            String defaultValue = variableEntity.getDefaultValue();
            // The default value is parsed as Groovy so the shown value matches how it would appear
            // in a script. If parsing yields nothing, the raw default text is wrapped as a
            // variable expression and shown unchanged.
            ExpressionWrapper valueExpr = GroovyWrapperParser.parseGroovyScriptAndGetFirstExpression(defaultValue);
            if (valueExpr == null) {
                valueExpr = new VariableExpressionWrapper(defaultValue);
            }
            return new MapEntryExpressionWrapper(keyExpr, valueExpr, parent);
        }

    }

    public static class VariableMatchResult {
        private List<Item> items;

        public static VariableMatchResult empty() {
            VariableMatchResult result = new VariableMatchResult();
            result.setItems(new ArrayList<>());
            return result;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }
    }

    /**
     * Returns an empty result, never null, when the call has no test case ID, the test case cannot
     * be loaded, or classification fails. Items list the map entries in script order, then the
     * unused test case variables in test case order.
     */
    public static VariableMatchResult detect(MethodCallExpressionWrapper findTestCaseCall, MapExpressionWrapper variablesMapExpression) {
        String testCaseId = AstEntityInputUtil.findTestCaseIdArgumentFromFindTestCaseMethodCall(findTestCaseCall);
        if (testCaseId == null) {
            logger.warn("No test case ID found in the provided method call expression.");
            return VariableMatchResult.empty();
        }
        TestCaseEntity testCase = null;
        try {
            testCase = TestCaseController.getInstance().getTestCaseByDisplayId(TestCaseFactory.getTestCaseId(testCaseId));
        } catch (Exception e) {
            logger.warn("Failed to retrieve test case with ID: {}", testCaseId, e);
        }
        if (testCase == null) {
            logger.warn("Test case not found for ID: {}", testCaseId);
            return VariableMatchResult.empty();
        }

        List<Item> items = new ArrayList<>();
        try {
            // Collect all variables of the test case
            Map<String, VariableEntity> allVariables = new LinkedHashMap<>();
            for (VariableEntity variable : testCase.getVariables()) {
                // If two variables share a name, the later one replaces the earlier but keeps the
                // first one's position.
                allVariables.put(variable.getName(), variable);
            }

            Set<String> inUseVars = new LinkedHashSet<>();

            // 1. Go through the variablesMap keys and detect MATCHED and OBSOLETE variables
            for (MapEntryExpressionWrapper astEntry : variablesMapExpression.getMapEntryExpressions()) {
                // Check if the key exists in the test case variables (used to detect MATCHED or OBSOLETE)
                ExpressionWrapper keyExpr = astEntry.getKeyExpression();
                // A constant key is compared by its value. Any other key, such as a GString or a
                // variable, is compared by its expression text, so it only matches a variable
                // whose name equals that text.
                String keyName = keyExpr instanceof ConstantExpressionWrapper constantKeyExpr
                    ? constantKeyExpr.getValueAsString() : keyExpr.getText();
                // Obsolete keys are recorded too, which does no harm because they never match a
                // test case variable in the second pass. Duplicate keys each produce their own
                // item.
                inUseVars.add(keyName);
                VariableEntity variableEntity = allVariables.get(keyName);

                if (variableEntity == null) {
                    // Key is not a variable of the test case
                    items.add(Item.obsoleteItem(astEntry));
                } else {
                    // Variable exists in both the AST entry and the test case with identical name
                    items.add(Item.matchedItem(astEntry, variableEntity));
                }
            }

            // 2. Variables of the test case not used in the map - missing or inherited variables
            for (VariableEntity variable : allVariables.values()) {
                // Variables already supplied by the map were classified as MATCHED in the first
                // pass and must not be listed twice.
                if (inUseVars.contains(variable.getName())) {
                    continue;
                }

                String variableValue = variable.getDefaultValue();

                // A default of null, an empty string or the literal text "null" counts as having
                // no value and is marked MISSING_VALUE. Any other text, even whitespace, makes the
                // variable INHERITED.
                if (variableValue == null || variableValue.isEmpty() || "null".equals(variableValue)) {
                    // Missing value
                    items.add(Item.missingValueItem(variable, variablesMapExpression));
                } else {
                    // Inherited variable
                    items.add(Item.inheritedItem(variable, variablesMapExpression));
                }
            }
        } catch (Exception e) {
            // Partial items are discarded, so the caller sees either a complete classification or
            // none.
            logger.error("Error during variable match status detection for test case ID: " + testCaseId, e);
            return VariableMatchResult.empty();
        }

        VariableMatchResult result = new VariableMatchResult();
        result.setItems(items);
        return result;
    }

    /**
     * Builds plain text and style ranges for the variables map [name:value, name:value].
     *
     * @param matchResult {@link VariableMatchResult} with {@link Item} objects
     * @return {@link DisplayTexts} containing the display texts (plain string) and the corresponding {@link StyleRange} for styling,
     * or <code>null</code> if <code>matchResult</code> is <code>null</code>
     */
    public static DisplayTexts buildStyledDisplayTexts(VariableMatchResult matchResult) {
        if (matchResult == null) {
            return null;
        }

        List<Item> items = matchResult.getItems();
        if (items.isEmpty()) {
            // An empty result is shown as the Groovy empty-map literal rather than "[]".
            return new DisplayTexts("[:]", new StyleRange[0]);
        }

        List<StyleRange> styleRanges = new ArrayList<>();
        StringBuilder sb = new StringBuilder("[");
        int size = items.size();

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }

            Item item = items.get(i);
            String value = item.getDisplayValue();
            String entryText = item.getVariableName() + ":" + value;
            // The start is taken after the ", " separator, so each style range covers only
            // "name:value". For a matched a:1 and an inherited b:2 the text is "[a:1, b:2]" and
            // the italic range starts at 6 with length 3.
            int entryStart = sb.length();
            sb.append(entryText);

            // MATCHED and UNSPECIFIED items get no range and keep the regular style.
            StyleRange sr = null;
            if (item.status == VariableMatchStatus.INHERITED) {
                sr = new StyleRange(entryStart, entryText.length(), null, null);
                sr.fontStyle = SWT.ITALIC;
            } else if (item.status == VariableMatchStatus.OBSOLETE) {
                sr = new StyleRange(entryStart, entryText.length(), null, null);
                sr.strikeout = true;
            } else if (item.status == VariableMatchStatus.MISSING_VALUE) {
                sr = new StyleRange(entryStart, entryText.length(), null, null);
                // System colors belong to the Display and must not be disposed by the caller.
                sr.foreground = Display.getDefault().getSystemColor(SWT.COLOR_RED);
            }

            if (sr != null) {
                styleRanges.add(sr);
            }
        }

        sb.append("]");
        return new DisplayTexts(sb.toString(), styleRanges.toArray(new StyleRange[0]));
    }

}

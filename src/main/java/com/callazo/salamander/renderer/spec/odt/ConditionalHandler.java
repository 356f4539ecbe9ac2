package com.callazo.salamander.renderer.spec.odt;

import com.callazo.salamander.renderer.spec.odt.property.BooleanPropertyMap;
import com.java.ctrlspecbuilder.odt.document.Conditionals;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.conditional.Conditional;

import java.util.List;

/**
 * Handles processing conditional tags within ODT documents based on provided property maps.
 * Evaluates names and applies apply method.
 *
 */
public class ConditionalHandler {
    /**
     * The delimiter being used to separate multiple conditions in a document.
     */
    public static final String CONDITION_DIVIDER = ";";
    /**
     * Delimiter for negative/inverse conditions.
     */
    public static final String CONDITION_NOT = "!";

    /**
     * Set on each processDocument call, so one instance is not safe to share across threads
     * processing different documents at once.
     */
    private BooleanPropertyMap booleanPropertyMap;

    /**
     * Processes the provided document by evaluating its conditionals and invoking the appropriate conditional content.
     * Updates the document based on the evaluated conditions.
     *
     * @param document the document to process
     * @param booleanPropertyMap the BooleanPropertyMap being used to evaluate conditionals
     */
    public void processDocument(Document document, BooleanPropertyMap booleanPropertyMap) {
        this.booleanPropertyMap = booleanPropertyMap;
        Conditionals conditionals = document.getConditionals();
        List<Conditional> conditionalList = conditionals.getConditionals();
        for (Conditional conditional : conditionalList) {
            boolean value = evaluateConditional(conditional.getName());
            conditional.apply(value);
        }
    }

    /**
     * Function that is used to evaluate the overall conditional based on one or more individual conditions.
     *
     * @param conditionString the string holding the conditions.
     * @return the resulting evaluation of the conditional.
     */
    private boolean evaluateConditional(String conditionString) {
        // The name is split on ";" and every part must hold, so "a;!b" is true only when a is true
        // and b is false. String.split drops trailing empty parts, so "a;" is the same as "a".
        String[] conditions = conditionString.split(CONDITION_DIVIDER);
        for (String condition: conditions) {
            if (!evaluateIndividualCondition(condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Function that is used to evaluate an individual condition.
     * @param condition the condition being evaluated
     * @return the value of the condition.
     */
    private boolean evaluateIndividualCondition(String condition) {
        boolean isNegated = false;
        if (condition.startsWith(CONDITION_NOT)) {
            condition = condition.substring(1);
            isNegated = true;
        }
        // Negation flips the looked-up value: "!is_metric" is true when is_metric is false. Only a
        // single leading "!" is stripped, so "!!x" looks up the name "!x".
        return booleanPropertyMap.getValue(condition) != isNegated;
    }
}

/*
 * Holds one shared instance of each of the five rules, keyed by its getName value, and looks them
 * up by that name.
 */
package com.callazo.salamander.common.validation;

import java.util.HashMap;
import java.util.Map;

public class ValidationHandler
{
    private static Map<String, ValidationRule> validationRuleMap = new HashMap<String, ValidationRule>();

    /**
     * Runs once when the class loads, so the equipment rule's license-based limit is fixed then;
     * the rules that keep message and flag fields share that state among all callers.
     */
    static
    {
        ValidationRule numberValidationRule = new NumberValidationRule();
        validationRuleMap.put(numberValidationRule.getName(), numberValidationRule);

        ValidationRule stringValidationRule = new StringValidationRule();
        validationRuleMap.put(stringValidationRule.getName(), stringValidationRule);

        ValidationRule appendReferenceBaseValidationRule = new AppendReferenceBaseValidationRule();
        validationRuleMap.put(appendReferenceBaseValidationRule.getName(), appendReferenceBaseValidationRule);

        ValidationRule referenceBaseValidationRule = new ReferenceBaseValidationRule();
        validationRuleMap.put(referenceBaseValidationRule.getName(), referenceBaseValidationRule);

        ValidationRule equipmentNameValidationRule = new EquipmentNameValidationRule();
        validationRuleMap.put(equipmentNameValidationRule.getName(), equipmentNameValidationRule);
    }

    public static ValidationRule getValidationRule(String ruleName)
    {
        // An unknown name returns null.
        return validationRuleMap.get(ruleName);   
    }
}

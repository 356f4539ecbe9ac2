/*
 * Choice field listing every rule type from RuleType.getRuleTypes(), each wrapped in a RuleChoice.
 * The parent and child reference name fields observe it to change their checks and, for the
 * parent, the enabled state.
 */
package com.callazo.green.config.foundation.services.sourcetree;

import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

public class DataTargetTypeField extends AbstractEnumerationEditorField<RuleType, DataTargetTypeField.RuleChoice> {
    /**
     * Wraps one RuleType as a selectable choice; toString supplies the shown label from the rule
     * type.
     */
    public class RuleChoice implements EnumerationEditorField.EnumerationChoice<RuleType> {
        private RuleType ruleType;

        public RuleChoice(RuleType ruleType) {
            this.ruleType = ruleType;
        }

        public RuleType getValue() {
            return ruleType;
        }


        public String toString() {
            return ruleType.toString();
        }
    }

    public DataTargetTypeField() {
        super(true);
    }

    /**
     * Returns null for any text, so a choice can come only from a RuleType; canEnterAnyValue also
     * returns false.
     */
    @Override
    public RuleChoice createChoiceFromTextualValue(String textualValue) {
        return null;
    }

    @Override
    public RuleChoice createChoiceFromInternalValue(RuleType typeValue) {
        return new RuleChoice(typeValue);
    }

    /**
     * Choices keep the order that getRuleTypes() returns.
     */
    protected List<RuleChoice> buildChoiceList() {
        List<RuleChoice> choices = new ArrayList<RuleChoice>();

        RuleType[] ruleValues = RuleType.getRuleTypes();
        for (int i = 0; i < ruleValues.length; i++) {
            RuleType ruleValue = ruleValues[i];
            choices.add(new RuleChoice(ruleValue));
        }

        return choices;
    }

    /**
     * Flags a current choice that is not among the built choices.
     */
    protected EditorFieldError validate() {
        if (!containsChoice(getCurrentChoice())) {
            return new BasicEditorFieldError("Invalid choice");
        }
        return null;
    }

    public boolean canEnterAnyValue() {
        return false;
    }
}

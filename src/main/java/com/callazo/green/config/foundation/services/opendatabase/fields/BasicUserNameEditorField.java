/*
 * Offers a pick list of operator login names that also accepts free text. Operators passed to
 * setOperators are wrapped as choices that show the display name but yield the login name. The
 * choices are kept in one list, sorted by display name without regard to case, and handed to the
 * base class through buildChoiceList. Typed or stored names become choices whose login and display
 * names are the same text.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.core.data.Operator;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BasicUserNameEditorField extends AbstractEnumerationEditorField<String, BasicUserNameEditorField.OperatorChoice> {
    public class OperatorChoice implements EnumerationEditorField.EnumerationChoice<String>, Comparable {
        private String loginName;
        private String displayName;

        public OperatorChoice(Operator operator) {
            this.loginName = operator.getLoginName();
            this.displayName = operator.getDisplayName();
        }

        public OperatorChoice(String operatorName) {
            this.loginName = operatorName;
            this.displayName = operatorName;
        }

        public String getValue() {
            return loginName;
        }

        public String getLoginName() {
            return loginName;
        }

        public String toString() {
            return displayName;
        }

        /**
         * Orders by lowercased display name by sorting the two names and checking which one lands
         * first; "alice" against "Bob" gives -1, and two equal names also give -1.
         */
        public int compareTo(Object o) {
            List<String> comparison = new ArrayList<String>();
            String string1 = toString().toLowerCase();
            String string2 = o.toString().toLowerCase();
            comparison.add(string1);
            comparison.add(string2);
            Collections.sort(comparison);
            if (comparison.get(0).equals(string1))
                return -1;
            else
                return 1;
        }
    }

    /**
     * Filled in place by setOperators, so buildChoiceList always hands back this same list object.
     */
    private List<OperatorChoice> choices = new ArrayList<OperatorChoice>();

    public BasicUserNameEditorField(boolean enabled) {
        super(enabled);
    }

    protected List<OperatorChoice> buildChoiceList() {
        return choices;
    }

    public void setOperators(List<Operator> operators) {
        choices.clear();
        OperatorChoice firstOperator = null;
        Iterator<Operator> iterator = operators.iterator();
        while (iterator.hasNext()) {
            Operator operator = iterator.next();
            OperatorChoice choice = new OperatorChoice(operator);
            choices.add(choice);
            // Remembers the first operator in input order, before the sort below, so the default
            // picked when nothing is chosen is the first one given rather than the alphabetically
            // first; an empty list leaves the value unset.
            if (firstOperator == null)
                firstOperator = choice;
        }

        //noinspection ConstantConditions
        if ((getCurrentChoice() == null) && (firstOperator != null))
            setValue(firstOperator);

        Collections.sort(choices);
    }

    public OperatorChoice createChoiceFromTextualValue(String value) {
        return new OperatorChoice(value);
    }

    public OperatorChoice createChoiceFromInternalValue(String operator) {
        return new OperatorChoice(operator);
    }

    protected EditorFieldError validate() {
        return null;
    }

    public boolean canEnterAnyValue() {
        return true;
    }
}

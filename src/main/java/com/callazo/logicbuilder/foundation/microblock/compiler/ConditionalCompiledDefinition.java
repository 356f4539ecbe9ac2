/*
 * Chooses a compiled definition name by evaluating a switch expression against a microblock and
 * value set. When the switch gives no result, it falls back to the first case's value. toString
 * lists every case value in quotes.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.Locale;

public class ConditionalCompiledDefinition implements CompiledDefinition {
    private SwitchExpression switchExpression;

    public ConditionalCompiledDefinition(final SwitchExpression newSwitchExpression) {
        switchExpression = newSwitchExpression;
    }

    /**
     * The locale is not used. When the switch yields null, the first case from getCases() is
     * taken, so at least one case must exist; with none, the call to next() has no element to
     * return.
     */
    public String getDefinitionName(final Microblock microblock, final Locale locale, final ValueSetIdentifier valueSetIdentifier) {
        String result = switchExpression.getValue(microblock, valueSetIdentifier);
        if (result == null) {
            result = switchExpression.getCases().next().getValue();
        }
        return result;
    }

    public SwitchExpression getSwitchExpression() {
        return switchExpression;
    }

    /**
     * Produces, for example, Conditional Definition: 'a', 'b' for two cases, or Conditional
     * Definition: [No cases defined] when there are none; commas go only between values.
     */
    public String toString() {
        final StringBuilder result = new StringBuilder("Conditional Definition: ");

        final Iterator<SwitchExpression.Case> caseIterator = switchExpression.getCases();
        if (!caseIterator.hasNext()) {
            result.append("[No cases defined]");
        }
        while (caseIterator.hasNext()) {
            final SwitchExpression.Case caseStatement = caseIterator.next();

            result.append('\'').append(caseStatement.getValue()).append('\'');

            if (caseIterator.hasNext()) {
                result.append(", ");
            }
        }

        return result.toString();
    }
}

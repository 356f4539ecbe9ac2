/*
 * Produces X data text by evaluating a conditional expression against the microblock and the value
 * set.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.ConditionalExpression;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class ConditionalXData implements XData {
    private ConditionalExpression conditionalExpression;

    public ConditionalXData(ConditionalExpression newConditionalExpression) {
        conditionalExpression = newConditionalExpression;
    }

    /**
     * The metric flag is not passed on, so the result does not depend on the unit system.
     */
    public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
        return conditionalExpression.getValue(microblock, valueSetIdentifier);
    }

    public ConditionalExpression getConditionalExpression() {
        return conditionalExpression;
    }
}

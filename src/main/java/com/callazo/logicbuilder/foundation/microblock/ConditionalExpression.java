/*
 * Produces a string value from an evaluator for a chosen value set; IfElseExpression is one
 * implementation.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface ConditionalExpression
{
    String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier);
}

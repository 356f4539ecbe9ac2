/*
 * Turns a boolean-like value into one of two display texts. Each text is produced by evaluating
 * its own path through the Evaluator for the same value set that produced the value.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class BinaryDecoratorFormatter implements DecoratorFormatter {
    public static final String NAME = "binary";

    private Path trueValueExpression;
    private Path falseValueExpression;

    public BinaryDecoratorFormatter(Path trueValueExpression, Path falseValueExpression)
    {
        this.trueValueExpression = trueValueExpression;
        this.falseValueExpression = falseValueExpression;
    }

    public Path getFalseValueExpression() {
        return falseValueExpression;
    }

    public void setFalseValueExpression(Path falseValueExpression) {
        this.falseValueExpression = falseValueExpression;
    }

    public Path getTrueValueExpression() {
        return trueValueExpression;
    }

    public void setTrueValueExpression(Path trueValueExpression) {
        this.trueValueExpression = trueValueExpression;
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Only the exact strings "true" and "1" select the true path. Anything else, including null,
     * "TRUE" or "0", selects the false path. The evaluated text is returned without applying the
     * character limit.
     */
    public String format(String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters)
    {
        if ("true".equals(value) || "1".equals(value)) {

            return evaluator.evaluateTextValue(trueValueExpression, valueSetIdentifier);
        }
        return evaluator.evaluateTextValue(falseValueExpression, valueSetIdentifier);
    }

    public String toString()
    {
        return NAME;
    }
}

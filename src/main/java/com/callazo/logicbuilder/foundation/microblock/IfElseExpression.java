/*
 * Picks a string by testing if-clauses in the order they were added. It returns the then-value of
 * the first clause whose path evaluates exactly to its equals-value, or the default when none
 * match. Clauses are built from path and attribute strings, or passed in ready-made.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IfElseExpression implements ConditionalExpression
{
    private String defaultValue;
    /**
     * The clauses stay in insertion order, and that order decides which match wins; getExpressions
     * returns this list itself.
     */
    private List<IfExpression> expressions = new ArrayList<IfExpression>();

    public IfElseExpression(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public static class IfExpression
    {
        private Path comparisonPath;
        private String equalsValue;
        private String thenValue;

        public IfExpression(Path comparisonPath, String equalsValue, String thenValue)
        {
            this.comparisonPath = comparisonPath;
            this.equalsValue = equalsValue;
            this.thenValue = thenValue;
        }

        public Path getComparisonPath()
        {
            return comparisonPath;
        }

        public String getEqualsValue()
        {
            return equalsValue;
        }

        public String getThenValue()
        {
            return thenValue;
        }
    }

    public void addIfExpression(String path, String attribute, String equalsValue, String thenValue)
    {
        // The path and attribute strings are combined into a PathInstance before the clause is
        // stored.
        IfExpression expression = new IfExpression(new PathInstance(path, attribute), equalsValue, thenValue);
        addIfExpression(expression);
    }

    public void addIfExpression(IfExpression expression)
    {
        expressions.add(expression);
    }

    public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        String resultValue = null;
        Iterator iterator = expressions.iterator();
        // The loop stops at the first match because resultValue becomes non-null; a matching
        // clause whose thenValue is null does not stop it, so later clauses are still tested.
        while (iterator.hasNext() && resultValue == null)
        {
            IfExpression expression = (IfExpression)iterator.next();
            String actualValue = evaluator.evaluateTextValue(expression.comparisonPath, valueSetIdentifier);
            // Example: clauses mode=="a" gives "1" and mode=="b" gives "2", with default "0"; mode
            // "b" returns "2", mode "c" returns "0", and a null mode never matches.
            if (expression.equalsValue.equals(actualValue))
                resultValue = expression.thenValue;
        }

        if (resultValue != null)
            return resultValue;

        return defaultValue;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public List<IfExpression> getExpressions()
    {
        return expressions;
    }
}

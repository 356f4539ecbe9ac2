/*
 * Holds a definition's format version and a switch expression whose case values are minimum
 * logic-builder versions written as text. evaluateMinimumLogicBuilderVersion evaluates the switch
 * for one microblock's default value set and parses the result as a float.
 * getLowestMinimumLogicBuilderVersion scans every case instead and returns the smallest number.
 */
package com.callazo.logicbuilder.foundation.microblock;

import java.util.Iterator;

public class ConditionalDefinitionVersionInfo implements DefinitionVersionInfo
{
    private int definitionFormatVersion;
    private SwitchExpression switchExpression;
    
    public ConditionalDefinitionVersionInfo(int definitionFormatVersion, SwitchExpression switchExpression)
    {
        this.definitionFormatVersion = definitionFormatVersion;
        this.switchExpression = switchExpression;
    }
    
    public int getDefinitionFormatVersion()
    {
        return definitionFormatVersion;
    }

    public SwitchExpression getSwitchExpression()
    {
        return switchExpression;
    }

    public float evaluateMinimumLogicBuilderVersion(Microblock microblock)
    {
        String value = switchExpression.getValue(microblock, microblock.getDefaultValueSetIdentifier());
        // Float.parseFloat throws for null or non-numeric text, and the exception is passed on to
        // the caller.
        return Float.parseFloat(value);
    }

    public float getLowestMinimumLogicBuilderVersion()
    {
        // 99 is returned unchanged when no case value parses.
        float lowest = 99f;
        Iterator<SwitchExpression.Case> cases = switchExpression.getCases();
        while (cases.hasNext())
        {
            SwitchExpression.Case aCase = cases.next();
            try
            {
                String valueText = aCase.getValue();
                float value = Float.parseFloat(valueText);
                // Example: cases "2.1", "1.5" and "x" give 1.5; "x" only prints a stack trace and
                // is skipped.
                lowest = Math.min(value, lowest);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            
        }
        
        return lowest;
    }
}

/*
 * Converts a numeric text value into boolean text for compiled output, where only a whole part of
 * exactly 1 becomes "true". process and validate apply the same truncate-then-parse steps, so
 * validate rejects the same texts that would make process throw.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NumberToBooleanOperation implements CompilerOperation
{

    public NumberToBooleanOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }


    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        //start by trying to parse it as an int.

        int decimal = stringValue.indexOf('.');
        // Everything from the first '.' on is dropped rather than rounded: "1.9" becomes "1" and
        // gives true, "0.99" becomes "0" and gives false, and ".5" becomes "" which makes parseInt
        // throw.
        if(decimal >= 0)
        {
            stringValue = stringValue.substring(0,decimal);
        }


        // Throws NumberFormatException for non-numeric text or a whole part outside the int range;
        // a null value fails earlier at indexOf.
        int intValue = Integer.parseInt(stringValue);

        // Any value other than 1 maps to false, including negatives such as "-1" and larger
        // numbers such as "2".
        boolean booleanValue = intValue == 1;

        return Boolean.toString(booleanValue);
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        return "number-to-boolean";
    }

    public String toString()
    {
        return "Number to Boolean";
    }

    public String validate(Evaluator evaluator,
                           Path propertyPath,
                           String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier,
                           Locale locale,
                           String label)
    {
        if(compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }

        String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
        // The null check comes first because indexOf below would otherwise throw
        // NullPointerException, which the catch does not handle.
        if(value == null)
        {
            return "Value at property is not a valid number";
        }
        try
        {
            int decimal = value.indexOf('.');
            if(decimal >= 0)
            {
                value = value.substring(0,decimal);
            }

            int intValue = Integer.parseInt(value);
            boolean booleanValue = intValue == 1;
            Boolean.toString(booleanValue);
            return null;
        }
        catch (NumberFormatException e)
        {
            return "Value at property is not a valid number";
        }
    }

    public String getInstructions()
    {
        return "This converts a number to a boolean. It converts 1 to true and any other number to false. This uses no hint and no compiler " +
            "operation properties.";

    }
}

/*
 * Flips a boolean text value during compilation: the constructor registers the instance in the
 * caller's operation map under "not", process turns the incoming string into the opposite boolean
 * text, and validate checks the property setup before it is used. Any text other than "true" in
 * some letter case counts as false, so it comes out as "true".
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

public class NotOperation implements CompilerOperation
{
    /**
     * Registers under the key from getID; since getID reads no fields, calling it here during
     * construction already yields the final key.
     */
    public NotOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }


    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        // Boolean.valueOf matches "true" ignoring case and maps null or any other text to false,
        // so "TRUE" gives "false" while "yes" or null gives "true".
        Boolean booleanValue = Boolean.valueOf(stringValue);
        return Boolean.toString(!booleanValue);
    }



    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        return "not";
    }

    public String toString()
    {
        return "Not";
    }

    public String validate(Evaluator evaluator,
                           Path propertyPath,
                           String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier,
                           Locale locale,
                           String label)
    {
        // Checks run in order and the first failure's message is returned; null means the setup is
        // acceptable.
        if(compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }
        // Reads the value through the evaluator for the given value set, since validate has no
        // microblock to ask.
        String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
        try
        {
            Boolean booleanValue = Boolean.valueOf(value);
            Boolean.toString(!booleanValue);

        }
        catch(Exception exc)
        {
            return "Value at property is not a valid boolean";
        }
        return null;
    }

    public String getInstructions()
    {
        return "This converts true to false and false to true. This uses no hint and no compiler " +
                "operation properties.";

    }
}

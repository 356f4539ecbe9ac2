/*
 * Passes property values through to compiled output untouched, standing for "no operation" in the
 * shared registry. It registers itself under the key returned by getID, which is null, and
 * validate accepts only a setup with no hint and no operation properties.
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

public class NullOperation implements CompilerOperation
{
    /**
     * The key is null, so registration only succeeds if the map type accepts null keys; a HashMap
     * does, while some map implementations throw instead.
     */
    public NullOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }


    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        // The value, including null, is returned as is, so the output matches whatever the
        // property held.
        return stringValue;
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        // logically "" or null are both "no operation for this compiler".
        return null;
    }

    public String toString()
    {
        return "[No Operation]";
    }

    public String validate(Evaluator evaluator,
                           Path propertyPath,
                           String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier,
                           Locale locale,
                           String label)
    {
        // No value is read at the path, so any stored value passes validation once hint and
        // operation properties are empty.
        if(compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }
        return null;
    }

    public String getInstructions()
    {
        return "This does nothing. It just passes the value through. " +
                "This uses no hint and no compiler operation properties.";

    }
}

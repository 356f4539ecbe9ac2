/*
 * Raises a numeric output type by one as it is written into compiled output, registering under
 * "output-type". validate runs the same parse and increment on the value entered at the property,
 * so a value it accepts will parse the same way in process.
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

public class OutputTypeOperation implements CompilerOperation
{
    public OutputTypeOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }


    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue,
    		ValueSetIdentifier valueSetIdentifier,ChoiceLord choiceLord)
    {
    	// Throws NumberFormatException when the text is null, not an integer, or outside the int
    	// range, since no check is made here; validate is what screens those values.
    	int intValue = Integer.parseInt( stringValue );
    	// For example "3" becomes "4"; Integer.MAX_VALUE would wrap to Integer.MIN_VALUE because
    	// int addition overflows silently.
    	intValue++;

    	return Integer.toString(intValue);
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        return "output-type";
    }

    public String toString()
    {
        return "Output Type";
    }

    public String validate(Evaluator evaluator,
                           Path propertyPath,
                           String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier,
                           Locale locale,
                           String label)
    {
        // Operation properties are checked before the hint, so a setup with both mistakes reports
        // only the properties message.
        if(compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }
        // Integer.parseInt also throws NumberFormatException for null, so a missing value is
        // caught below and reported as an invalid output type.
        String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
        try
        {
        	int intValue = Integer.parseInt( value );
        	intValue++;

        	Integer.toString(intValue);
        }
        catch(NumberFormatException exc)
        {
            return "Value is not a valid output type";
        }
        return null;
    }

    public String getInstructions()
    {
        return "This operation exists because the bacnet analog output microblock ( m$baox1 ) " +
        		"output type (OUTTYPE) property has 1 added to when Eikon compiles. This is the " +
        		"only microblock that has this property modified on compilation. We have to do the same thing " +
        		"because that's what WebCTRL expects to get. This uses no hint and no compiler " +
        		"operation properties.";

    }
}

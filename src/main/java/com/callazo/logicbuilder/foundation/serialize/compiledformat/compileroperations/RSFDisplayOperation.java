/*
 * Turns an integer display code into boolean text, with the hint choosing which state the code is
 * tested against. Heating matches "1", cooling matches "2", occupied matches anything but "0", and
 * unoccupied matches only "0". validate requires an integer value and one of the four hint names,
 * which process depends on because it reads the hint without a null check.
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

public class RSFDisplayOperation implements CompilerOperation
{
    public static final String HEATING = "heating";
    public static final String COOLING = "cooling";
    public static final String OCCUPIED = "occupied";
    public static final String UNOCCUPIED = "unoccupied";

    public RSFDisplayOperation(Map<String, CompilerOperation> map)
    {
        map.put(getID(), this);
    }

    public String getID()
    {
        return "rsf-display";
    }

    public String process(Microblock microblock, CompiledProperty compilerProperty,
                          String value, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        // Stays false when the hint matches none of the four names, so an unexpected hint yields
        // "false".
        boolean result = false;

        // The hint selects which display state the value is tested against.
        String hint = compilerProperty.getHint();

        // Comparisons are on the raw text, not the parsed number, so "01" is not heating even
        // though it parses as 1, and "00" counts as occupied.
        if(hint.equals(HEATING))
        {
            result = value.equals("1");
        }
        else if(hint.equals(COOLING))
        {
            result = value.equals("2");
        }
        else if(hint.equals(OCCUPIED))
        {
            result = !value.equals("0");
        }
        else if(hint.equals(UNOCCUPIED))
        {
            // Unoccupied is the complement of occupied: true only for "0".
            result = value.equals("0");
        }

        return Boolean.toString(result);
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String toString()
    {
        return "RSF Display";
    }

    public String validate(Evaluator evaluator, Path path, String s,
                           List<CompiledProperty.OperationProperty> operationProperties,
                           ValueSetIdentifier valueSetIdentifier, Locale locale, String label)
    {
        if(operationProperties != null && !operationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }

        // Integer.parseInt throws NumberFormatException for null as well, so a missing value is
        // reported as not an integer.
        String value = evaluator.evaluateTextValue(path, valueSetIdentifier);
        try
        {
            Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            return "Value at property must be an integer";
        }
        // The hint is checked last and must match one of the four names exactly, with case
        // significant.
        if(s != null &&
                (s.equals(HEATING) || s.equals(COOLING) || s.equals(OCCUPIED) || s.equals(UNOCCUPIED)))
        {
            return null;
        }
        return "Hint is not valid! It must be either " + HEATING + ", " + COOLING +
                ", " + OCCUPIED + " or " + UNOCCUPIED;
    }

    public String getInstructions()
    {
        return "This operation is just for RSF. See this source code for more information.";
    }
}

/*
 * Wraps a priority array value in a fixed prefix and suffix to form a reference string for
 * compiled output, registered under "process-priority-array". Validation checks only that no hint
 * and no operation properties are set; the value itself is not read.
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

public class ProcessPriorityArrayOperation implements CompilerOperation
{
    /**
     * Shared by process and getInstructions, so changing either string changes both the output and
     * the text shown to users.
     */
    private static String PREFIX = "#schedulecategories/";
    private static String SUFFIX = "/allowedvalues";

    public ProcessPriorityArrayOperation(Map<String, CompilerOperation> compilerOperationMap)
    {
        compilerOperationMap.put(this.getID(), this);
    }

    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue,
                          ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord)
    {
        // For example "abc" becomes "#schedulecategories/abc/allowedvalues"; the value is inserted
        // without escaping or checking.
        return PREFIX + stringValue + SUFFIX;
    }



    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        return "process-priority-array";
    }

    public String toString()
    {
        return "Priority Array";
    }

    public String validate(Evaluator evaluator, Path path, String s, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String label)
    {
        // Operation properties are checked before the hint, and the first failure's message is
        // returned; null means the setup passes.
        if(operationProperties != null && !operationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(s != null && !s.equals(""))
        {
            return "No hint is required";
        }
        return null;

    }

    public String getInstructions()
    {
        return "This operation processes priority array values used in scheduled categories of some clocks. It surrounds the value with a prefix and a suffix.\n" +
                " So XXXX becomes '" + PREFIX + "XXXX" + SUFFIX + "'\n" +
                "  This uses no hint and no compiler operation properties.";
    }
}

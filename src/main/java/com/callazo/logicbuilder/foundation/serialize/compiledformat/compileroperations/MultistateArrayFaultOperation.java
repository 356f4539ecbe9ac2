/*
 * Compiler operation that emits the hinted line number when that line of the multistate text is
 * tagged with the fault extra info. process parses the hint as a line number and hands the line
 * walk to FormatMultiStateTextOperation.getArrayTextValue. validate relies on validateHintNumber
 * to keep the hint within the array size. Apart from comparing against Fault, it matches the alarm
 * operation.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Outputs the hinted line number when that line of the multistate text is marked as a fault (e.g. "one;fault"),
 * otherwise null. This handles the fault state when it's 'new' (for the case of multistate text).
 */
public class MultistateArrayFaultOperation implements CompilerOperation
{
    public MultistateArrayFaultOperation(final Map<String, CompilerOperation> compilerOperations)
    {
    	compilerOperations.put(getID(), this);
    }

    public String toString()
    {   return "Multistate Text: Fault";   }

	public String getID()
	{   return "multi-state-array-fault";   }

	public String process(final Microblock microblockEditor,
						  final CompiledProperty originalCompiledProperty,
						  final String originalCompiledValue,
						  final ValueSetIdentifier valueSetIdentifier,
						  final ChoiceLord choiceLord)
    {
		String sindex = originalCompiledProperty.getHint();
		// A null or non-numeric hint throws NumberFormatException here. validate is where such
		// hints are caught before compiling.
		int index = Integer.parseInt(sindex);
        return FormatMultiStateTextOperation.getArrayTextValue(originalCompiledValue, index, MultistateExtraInfo.Fault);
    }

    public boolean nullIsLegalProcessReturnValue()
    {   return false;  }

	public String validate(final Evaluator microblockEnvironment,
							 final Path pathToStringArray,
							 final String hint,
							 final List<CompiledProperty.OperationProperty> operationProperties,
							 final ValueSetIdentifier valueSetIdentifier,
						   	 final Locale locale,
						   	 final String gqlExpression)
	{
		// Bounds the hint to 1 to 'maxlength', or 1 to 20 when isMSVP matches, exactly as for
		// alarms.
		return FormatMultiStateTextOperation.validateHintNumber(microblockEnvironment, pathToStringArray, hint, valueSetIdentifier);
	}

	public String getInstructions()
 	{
		return "This is needed ONLY for multistate text. If you have multistate text, you'll need 10 of these "+
			   "(in addition to10 more using MultistateAlarmOperations). Each of them will need a hint ranging from '1' "+
			   "to '10'. This defines'new' array elements for faults. This is when a user enters something like 'one;"+
			   "fault' for multistate text. We'llturn it into\n\n   <CHRSTR  reference-name=\"fault1\"  value=\"1\" "+
			   " expression=\"fault_values/~new\" >\n\nThe 'value' attribute is filled in by the hinted number. You only "+
			   "have to define a conditionalcompile operation for this consisting of "+
			   "MultiStateArrayPropertyCompileConditional.";
  }
}

/*
 * Rewrites a property's numeric text as a decimal string with exactly two fraction digits, US
 * symbols and no grouping separators. The constructor configures the shared NumberFormat and
 * registers the operation under its ID. Validate rejects hints and operation properties and checks
 * that the current value parses. Process does the conversion, and on a parse failure it logs where
 * the value came from before rethrowing.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TwoDecimalPlaceOperation implements CompilerOperation
{
	/**
	 * Shared by process and validate, so both format the same way; it uses the US number symbols,
	 * whatever the default locale.
	 */
	private NumberFormat format = NumberFormat.getInstance(Locale.US);


	public TwoDecimalPlaceOperation(Map<String, CompilerOperation> compilerOperations)
	{
		// Setting both the minimum and the maximum to two pads and cuts the fraction, and one
		// minimum integer digit keeps a leading zero: 0.5 gives "0.50", and 1234.5 gives "1234.50"
		// rather than "1,234.50".
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setMinimumIntegerDigits(1);
		format.setGroupingUsed(false);
		compilerOperations.put(getID(), this);
	}
	
	@Override
	public String getID()
	{
		return "two-decimal-place";
	}

	@Override
	public String process(Microblock microblock, CompiledProperty compiledProperty, String value, ValueSetIdentifier identifier, ChoiceLord choiceLord)
	{
		try
		{
			float floatValue = Float.parseFloat(value);
			return format.format(floatValue);
		}
		catch (NumberFormatException e)
		{
			// Prints the microblock's reference and definition names and the property path to
			// standard output, then rethrows so the caller still sees the failure.
			System.out.println(microblock.getReferenceName() + " (" + microblock.getDefinitionName() + ") property: " + compiledProperty.getPath());
			throw e;
		}
	}

	@Override
	public boolean nullIsLegalProcessReturnValue()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "Two Decimal Places (Truncated)";
	}

	@Override
	public String validate(Evaluator evaluator, Path propertyPath, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression)
	{
		if (compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
			return "Compiler operation properties are not used";

		if (hint != null && !hint.equals(""))
			return "No hint is required";

		String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
		try
		{
			float floatValue = Float.parseFloat(value);
			format.format(floatValue);
		}
		catch (Throwable e)
		{
			return "Value at property is not a valid float";
		}
		return null;
	}

	@Override
	public String getInstructions()
	{
		return "This outputs a number to 2 decimal places. So 3.005 becomes 3.00. 3.12345 becomes 3.12. This just truncates the value. This uses no hint and no compiler operation properties.";
	}
}

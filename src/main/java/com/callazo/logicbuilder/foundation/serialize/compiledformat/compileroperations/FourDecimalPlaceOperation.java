/*
 * Reformats a numeric property value to exactly four fraction digits. One NumberFormat, built in
 * the constructor and shared by process and validate, uses the US locale, at least one integer
 * digit and no grouping. validate runs the same parse and format on the property's current value,
 * so values that would fail in process are reported beforehand.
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

/**
 * Just outputs 4 decimal places to a value.
 */
public class FourDecimalPlaceOperation implements CompilerOperation
{
	private NumberFormat format;
	public FourDecimalPlaceOperation(final Map<String, CompilerOperation> compilerOperations)
	{
		// The US format is used, so the decimal separator is a dot whatever the JVM locale.
		format = NumberFormat.getInstance(Locale.US);
		// Setting both minimum and maximum to 4 pins the width, so '3' becomes '3.0000'. The
		// minimum of one integer digit gives '0.5000' rather than '.5000', and with grouping off
		// 12345 prints as '12345.0000', not '12,345.0000'.
		format.setMinimumFractionDigits(4);
		format.setMaximumFractionDigits(4);
		format.setMinimumIntegerDigits(1);
		format.setGroupingUsed(false);
		compilerOperations.put(getID(), this);
	}

	public String getID()
	{
		return "four-decimal-place";
	}

	public String process(final Microblock microblockEditor,
						  final CompiledProperty originalCompiledProperty,
						  final String originalValue,
						  final ValueSetIdentifier valueSetIdentifier,
						  final ChoiceLord choiceLord)
	{
		// Float.parseFloat throws on a null or non-numeric value, so such input aborts here.
		// Otherwise format always returns a string, which matches nullIsLegalProcessReturnValue
		// returning false.
		float f = Float.parseFloat(originalValue);
		return format.format(f);
	}

	public boolean nullIsLegalProcessReturnValue()
	{
		return false;
	}

	public String toString()
	{
		return "Four Decimal Places";
	}

	public String validate(final Evaluator microblockEnvironment, final Path pathToValidate, final String hint, final List<CompiledProperty.OperationProperty> operationProperties,
						   final ValueSetIdentifier valueSetIdentifier,
						   final Locale locale,
						   final String gqlExpression)
	{
		if (operationProperties != null && !operationProperties.isEmpty())   {return "Compiler operation properties are not used";}
		if (hint != null && !hint.equals("")) {return "No hint is required";}
		// Any exception from the parse or the format, including one from a null value, becomes the
		// error message.
		String value = microblockEnvironment.evaluateTextValue(pathToValidate, valueSetIdentifier);
		try
		{
			float f = Float.parseFloat(value);
			format.format(f);
		}
		catch (Exception e)
		{
			return "Value at property is not a valid decimal";
		}
		return null;
	}

	public String getInstructions()
	{
		return "This outputs a number to 4 decimal places. So 3.005 becomes 3.0050. 3.12345 becomes 3.1234. This just truncates the value. This uses no hint and no compiler operation properties.";
	}
}

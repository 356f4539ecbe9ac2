/*
 * Rewrites a numeric property value with no fraction digits. The NumberFormat built in the
 * constructor uses the JVM's default locale, one minimum integer digit and no grouping, and is
 * shared by process and validate. validate runs the same parse and format on the current value, so
 * bad input is reported before compiling.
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
 * Just outputs 0 decimal places to a value.
 */
public class NoDecimalPlaceOperation implements CompilerOperation
{
	private NumberFormat format;
	public NoDecimalPlaceOperation(final Map<String, CompilerOperation> compilerOperations)
	{
		format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(0);
		// With grouping off, 12345 prints as '12345' rather than '12,345'. A minimum of one
		// integer digit makes zero print as '0' rather than an empty string.
		format.setMaximumFractionDigits(0);
		format.setMinimumIntegerDigits(1);
		format.setGroupingUsed(false);
		compilerOperations.put(getID(), this);
	}

	public String getID()
	{
		return "no-decimal-place";
	}

	public String process(final Microblock microblockEditor,
						  final CompiledProperty compiledProperty,
						  final String originalValue,
						  final ValueSetIdentifier valueSetIdentifier,
						  final ChoiceLord choiceLord)
	{
		try
		{
			// On a bad number, the definition name and property path are printed before the
			// exception is rethrown, so the failing property can be located. The exception still
			// ends the process call.
			float f = Float.parseFloat(originalValue);
			return format.format(f);
		}
		catch (NumberFormatException e)
		{
			System.out.println(microblockEditor.getDefinitionName()+" "+compiledProperty.getPath());
			throw e;
		}
	}

	public boolean nullIsLegalProcessReturnValue()
	{
		return false;
	}

	public String toString()
	{
		return "No Decimal Places";
	}

	public String validate(final Evaluator microblock,
						   final Path propertyPathToValidate,
						   final String hint,
						   final List<CompiledProperty.OperationProperty> operationProperties,
						   final ValueSetIdentifier valueSetIdentifier,
						   final Locale locale,
						   final String gqlExpression)
	{
		if (operationProperties != null && !operationProperties.isEmpty())   {return "Compiler operation properties are not used";}
		if (hint != null && !hint.equals("")) {return "No hint is required";}
		String value = microblock.evaluateTextValue(propertyPathToValidate, valueSetIdentifier);
		// Null is checked separately because Float.parseFloat(null) throws NullPointerException,
		// which the NumberFormatException catch below would not handle.
		if (value == null) {return "Value of property is not a valid number";}
		try
		{
			float f = Float.parseFloat(value);
			// Formatting is tried only to surface failures.
			format.format(f);
		}
		catch (NumberFormatException e)
		{
			return "Value of property is not a valid number";
		}
		return null;
	}

	public String getInstructions()
	{
		return "This strips off any decimal places. So 3.005 becomes 3. This uses no hint and no "+
			   "compiler operation properties.";
	}
}

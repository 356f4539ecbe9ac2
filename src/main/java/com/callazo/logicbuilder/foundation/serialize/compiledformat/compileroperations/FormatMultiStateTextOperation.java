/*
 * Normalises multi-state text for compiled output and holds helpers shared by the alarm and fault
 * array operations. process removes carriage returns, then either appends a newline for the
 * 'ignore-alarm-and-fault' hint or rebuilds the text line by line through
 * MultistateUtility.breakIntoLines, ending each line with '\n'. getArrayTextValue walks the same
 * line split to test one line's extra info, and validateHintNumber checks that a numeric hint fits
 * the array size. Subclasses adjust only allowsBlankLines.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Makes sure the Multi-State Text ends with a new line. Also and removes any '\r' characters. Hint MUST be blank or be
 * 'ignore-alarm-and-fault'.
 */
public class FormatMultiStateTextOperation implements CompilerOperation
{
	public FormatMultiStateTextOperation(final Map<String, CompilerOperation> compilerOperations)
	{
		// getID is virtual, so a subclass instance is stored under the subclass's ID. An override
		// must return a constant, because it runs before subclass fields are set. A later
		// operation with the same ID replaces this entry.
		compilerOperations.put(getID(), this);
	}

	public String getID()
	{
		return "format-multi-state-text";
	}

	public String process(final Microblock microblock,
						  final CompiledProperty originalCompiledProperty,
						  final String originalValue,
						  final ValueSetIdentifier valueSetIdentifier,
						  final ChoiceLord choiceLord)
	{
		String fixedMSText = MultistateUtility.removeReturns(originalValue);

// If hint is ignore-alarm-and-fault, skip multistate extra-info parsing and
// just return original value with a single TRAILING newline.

	    if ("ignore-alarm-and-fault".equals(originalCompiledProperty.getHint()))
	    {
	        fixedMSText += '\n';
	        return fixedMSText;
	    }

        // Every line ends with a newline; blank lines are replaced by their line number unless allowed.
        StringBuilder builder = new StringBuilder();
        MultistateUtility.breakIntoLines(fixedMSText, new MultistateUtility.BreakInteraction()
        {
            // Returning true for each line lets the walk cover the whole text. Each call appends
            // exactly one '\n', so the output holds one newline per line reported.
            public boolean processSingleLine(String text, int lineNum, int totalLines,
                                             MultistateExtraInfo multistateExtra)
            {
                if (text.equals(""))
                {
                    // With blank lines disallowed, the line number is written instead. For
                    // example, an empty line reported as lineNum 3 becomes '3\n'; the combo sensor
                    // subclass keeps just '\n'.
                    if (!allowsBlankLines())
                    {
                        builder.append(lineNum);
                    }
                }
                else
                {
                   builder.append(text);
                }
                builder.append("\n");
                return true;
            }
        });
        // The builder is empty only when no callback ran, and then a lone newline is returned. So
        // process never yields an empty string or null, in line with
        // nullIsLegalProcessReturnValue.
        if (builder.length() == 0)
        {
            builder.append('\n');
        }
        return builder.toString();
    }

    protected boolean allowsBlankLines()
    {
        return false;
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String toString()
    {
        return "Format Multi-State Text";
    }

    /**
     * Checks configuration only, never the property's value. There must be no compiler operation
     * properties, and the hint must be null, empty or 'ignore-alarm-and-fault'. Null means valid.
     */
    public String validate(final Evaluator evaluator,
                           final Path propertyPathToValidate,
                           final String hint,
                           final List<CompiledProperty.OperationProperty> operationProperties,
                           final ValueSetIdentifier valueSetIdentifier,
                           final Locale locale,
                           final String gqlExpression)
    {
        if (operationProperties != null && !operationProperties.isEmpty())   {return "Compiler operation properties are not used";}

        //hint MUST either be blank or 'ignore-alarm-and-fault'
        if (hint != null && !hint.equals("") && !hint.equals("ignore-alarm-and-fault"))   {return "Hint should either be blank or 'ignore-alarm-and-fault'";}

        return null;
    }

    public String getInstructions()
    {
        return "This is only for multi-state text fields. Eikon always ensured that it always ended with a newline. "+
        		"we have to duplicate that. We also have to "+
               "remove any '\\r'. I don't know why I'm just mimicking Eikon. It only outputs '\\n' here and there's "+
               "always one on the end. The point of this field is each line is supposed to specify a key/value pair.\n"+
               " So an example of this field would be:\n      Fire\\nIce\\nWater\n\n"+
               "This uses no hint and no compiler operation properties.";
    }

	public static String getArrayTextValue(String fullMultistateText,
										   int desiredLineNumber,
										   MultistateExtraInfo desiredExtra)
	{
		return doesLineHaveMultistateExtraInfo(fullMultistateText, desiredLineNumber, desiredExtra) ? Integer.toString(desiredLineNumber) : null;
	}

	/**
	 * Stops the walk at desiredLineNumber and compares that line's extra info by reference. If the
	 * text never reaches that line, the holder keeps its default and the result is false.
	 */
	private static boolean doesLineHaveMultistateExtraInfo(String fullMultistateText,
														   final int desiredLineNumber,
														   final MultistateExtraInfo expectedMultistateExtra)
    {
		final BooleanHolder booleanHolder = new BooleanHolder(); //default false
		MultistateUtility.breakIntoLines(fullMultistateText, new MultistateUtility.BreakInteraction()
		{
			@Override public boolean processSingleLine(String text, int lineNum, int totalLines, MultistateExtraInfo multistateExtra)
			{
				if (lineNum == desiredLineNumber)
				{
					booleanHolder.value =  (multistateExtra == expectedMultistateExtra);
					return false; //no need to process any more lines!
				}
				return true;
			}
		});
		return booleanHolder.value;
	}

	/**
	 * A box is needed because the anonymous callback cannot assign a local of the enclosing
	 * method; captured locals must be effectively final.
	 */
	private static class BooleanHolder
	{
		private boolean value;
	}

	/**
	 * Returns null when the hint parses to a whole number from 1 to the array size, else a
	 * message. The size is 20 when isMSVP matches; otherwise it is the 'maxlength' attribute
	 * beside the validated path, and a failure to parse that is reported first. A null or
	 * non-numeric hint falls through to the range message: maxlength '10' with hint '11' or 'x'
	 * gives 'from 1 to 10'.
	 */
	static String validateHintNumber(final Evaluator microblockEnvironment, final Path pathToValidate, final String hint, final ValueSetIdentifier valueSetIdentifier)
	{
		int maxNumberOfMultistateTextLines = -1;

		if (isMSVP(microblockEnvironment))
		{
			maxNumberOfMultistateTextLines = 20;
		}
		else
		{
			final Path maxLengthPath = new PathInstance(pathToValidate.getPath(), "maxlength");
			String maxLengthString = microblockEnvironment.evaluateTextValue(maxLengthPath, valueSetIdentifier);
			try
			{
				maxNumberOfMultistateTextLines = Integer.parseInt(maxLengthString);
			}
			catch (NumberFormatException e)
			{
				return "Unable to determine maximum size of array. The 'maxlength' attribute "+
						"might be missing from the ARRAY node.";
			}
		}

		try
		{
			int desiredRow = Integer.parseInt(hint);
			if (desiredRow > 0 && desiredRow <= maxNumberOfMultistateTextLines)
			{
				return null;
			}
		}
		catch (NumberFormatException e)
		{
			//this is okay, we'll handle all cases at the end.
		}
		return "Invalid Hint. It must be a number from 1 to " + maxNumberOfMultistateTextLines;
	}

	/**
	 * Reads the definition name from whichever of the two editor types the evaluator is and
	 * compares it with one fixed name. Any other Evaluator keeps the empty name and never matches.
	 */
	private static boolean isMSVP(final Evaluator microblock)
	{
		String typeName = "";
		if (microblock instanceof Microblock)
		{
			final Microblock mb = (Microblock)microblock;
			typeName = mb.getDefinitionName();
		}

		if (microblock instanceof MicroblockDefinitionEditor)
		{
			final MicroblockDefinitionEditor mb = (MicroblockDefinitionEditor)microblock;
			typeName = mb.getDefinitionName();
		}

		return "m$bmsvpx1".equals(typeName);
	}
}

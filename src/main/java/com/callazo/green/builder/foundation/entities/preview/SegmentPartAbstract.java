package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * Base for preview parts: keeps the part definition and the shared preview value map, and reports
 * a rendered size of actual size plus print offsets. Subclasses fill actualSize and call
 * initOffsets themselves.
 */
public abstract class SegmentPartAbstract
	implements SegmentPart
{
									
	/**
	 * The amount the width and height for this part must be
	 * increased for printing.
	 */
	protected Dimension offset = new Dimension();

	protected Element partDefinition = null;
	
	protected Dimension actualSize = new Dimension();
	
	/**
	 * A map of the values for the keys associated with the preview.
	 */
	protected HashMap previewValues = null;
	
	/**
	 * The color the background is set to.
	 */
	protected Color backgroundColor = null;
	
	/**
	 * The styling that should be applied to this part before it is rendered.
	 */
	protected Style style = null;

	/**
	 * The constructor takes in a {@link Element} that represents the part definition and
	 * a {@link HashMap} that represents the runtime key/value pairs.  It should be noted that 
	 * both of these parameters can be changed at runtime and should <b>not</b> 
	 * be assumed threadsafe.  References are made to the provided parameters and will persist
	 * until this part is released.
	 * 
	 * @param partDefinition Provides the necessary information to render this part
	 * @param previewValues Provides access to the runtime bindings and resources
	 */
	public SegmentPartAbstract(Element partDefinition, HashMap previewValues)
	{
		this.partDefinition = partDefinition;
		this.previewValues = previewValues;
		
		// Throws if previewValues is null. The style is read once here, so a later change to the
		// "style" entry does not reach this part.
		this.style = (Style)previewValues.get("style");
	}
	
	protected void initOffsets()
	{
		// Replaces the offset Dimension, so it must run before getRenderedSize is trusted; until
		// then the offset is zero.
		this.offset = SegmentHelper.getOffsets(this.partDefinition);
	}
	
	/**
	 * Returns the size this <code>SegmentPart</code> will need during rendering of the
	 * widget. The result will be the sum of the actual size of this part and the 
	 * partDefinition offsets returned by {@link SegmentHelper#getOffsets}.
	 * @return The size this <code>SegmentPart</code> needs to render correctly.
	 */
	@Override
	public Dimension getRenderedSize()
	{
		Dimension renderedSize = new Dimension();
		// For example an actual width of 40 with an offset width of 4 reports 44. A new Dimension
		// is returned, so callers may change it freely.
		renderedSize.width = this.actualSize.width + this.offset.width;
		renderedSize.height = this.actualSize.height + this.offset.height;
		return renderedSize;
	}
	
	/**
	 * The size the preview is asking this part to take up.
	 * @param desiredSize The amount of room available to this part
	 */
	@Override
	public void setDesiredSize(Dimension desiredSize)
	{
		// Only the size dependent parts should be concerned with this
	}
	
	
	/**
	 * This returns either the value of the operand tag, or if there is a value for a mathamatical
	 * expression such as this <operand><Add><operand>Foo</Operand><operand>Bar</Opperand></Add></operand>
	 * then the combined value.  It is a recursive method and supports nesting of mathametical expressions.
	 * @param operandElement The XML <code>Element</code> representing the <code>&lt;operand&gt;</code> tag
	 * @return The value of the operand tag or the combined values in a mathametical expression.
	 */
	protected String getOperandValue(Element operandElement)
	{
		String operand = null;
		// A math child takes precedence; a plain value on the same element is then ignored.
		Element mathChild = getMathChild(operandElement);
		if (mathChild != null)
		{
			operand = getMathOperationValue(mathChild);
		}
		else
		{
			operand = SegmentHelper.getStringValue(operandElement, previewValues, Preview.KEY_VALUE_ATTRIBUTE, Preview.VALUE_ATTRIBUTE);
		}
		
		return operand;
	}
				
	/**
	 * This is the recursive method that will ultimately return the value of a nested 
	 * set of mathematical operations.
	 * @param mathElement The element that represents the next mathematical expression
	 * @return The approriate value of this and any children expressions
	 */
	protected String getMathOperationValue(Element mathElement)
	{
		String mathOperationValue = null;
		String operand1Value = null;
		String operand2Value = null;
		List operandList = mathElement.getChildren(Preview.EXPRESSION_OPERAND_ELEMENT);
		// Only the first two operand children are used. With fewer than two, or an operation other
		// than add or subtract, the result is null.
		if (operandList.size() > 1)
		{
			Element operand1Element = (Element)operandList.get(0);
			if (getMathChild(operand1Element) != null)
			{
				// Recursion follows the XML nesting, so depth is bounded only by the document.
				operand1Value = getMathOperationValue(getMathChild(operand1Element));
			}
			else
			{
				operand1Value = 
					SegmentHelper.getStringValue(
						operand1Element, 
						previewValues, 
						Preview.KEY_VALUE_ATTRIBUTE, 
						Preview.VALUE_ATTRIBUTE);	
			}
			
			Element operand2Element = (Element)operandList.get(1);
			if (getMathChild(operand2Element) != null)
			{
				operand2Value = getMathOperationValue(getMathChild(operand2Element));
			}
			else
			{
				operand2Value = 
					SegmentHelper.getStringValue(
						operand2Element, 
						previewValues, 
						Preview.KEY_VALUE_ATTRIBUTE, 
						Preview.VALUE_ATTRIBUTE);	
			}
			
			String mathOperationName = mathElement.getName();
			// The comparison is exact and case sensitive on the element name.
			if (mathOperationName.equals(Preview.ADD_MATH_OPERATION_ELEMENT))
			{
				mathOperationValue = add(operand1Value, operand2Value);
			}
			else if (mathOperationName.equals(Preview.SUBTRACT_MATH_OPERATION_ELEMENT))
			{
				mathOperationValue = subtract(operand1Value, operand2Value);
			}
		}
		
		return mathOperationValue;
	}
								
	/** 
	 * Returns a mathematical operation element if it is a child of the
	 * provided parent element. If it doesn't exist it returns null.
	 * @param operand The parent element to search for a mathematical operation element.
	 * @return The add or subtract child element of the parent element,
	 * 		or null if the parent element has no such child.
	 */
	protected Element getMathChild(Element operand)
	{
		Element mathChildElement = null;
		// If both kinds of child are present, add wins.
		mathChildElement = operand.getChild(Preview.ADD_MATH_OPERATION_ELEMENT);
		if (mathChildElement == null)
		{
			mathChildElement = operand.getChild(Preview.SUBTRACT_MATH_OPERATION_ELEMENT);
		}
		
		return mathChildElement;
	}
	
	/**
	 * Takes the two values and mathamatically adds them. Note this method is only aware of the 
	 * two cases where the values are both numeric or <b>ARE NOT</b>.  Any other field will yield
	 * a return value of "".
	 * @param operand1 The first number in the expression
	 * @param operand2 The second number in the expression
	 * @return The mathametical sum of the two provided operators or "" if it is not possible.
	 */
	private String add(String operand1, String operand2)
	{
		// Non-numeric or null input yields "" rather than null, so callers must check for both.
		// The sum is float text, e.g. "2" and "3" give "5.0".
		if (isNumeric(operand1) && isNumeric(operand2))
		{
			Float operand1Float = Float.valueOf(operand1);
			Float operand2Float = Float.valueOf(operand2);
			Float result = Float.valueOf(operand1Float.floatValue() + operand2Float.floatValue());
			return result.toString();
		}

		return "";
	}	
	
	/**
	 * Takes the two values and mathamatically subtracts them. Note this method is only aware of the 
	 * two cases where the values are both numeric or <b>ARE NOT</b>.  Any other field will yield
	 * a return value of "".
	 * @param operand1 The first number in the expression
	 * @param operand2 The second number in the expression
	 * @return The mathametical value of the second operator subtracted from the first or "" if it is not possible.
	 */	
	private String subtract(String operand1, String operand2)
	{
		// Gives operand1 minus operand2, e.g. "7" and "2" give "5.0".
		if (isNumeric(operand1) && isNumeric(operand2))
		{
			Float operand1Float = Float.valueOf(operand1);
			Float operand2Float = Float.valueOf(operand2);
			Float result = Float.valueOf(operand1Float.floatValue() - operand2Float.floatValue());
			return result.toString();
		}
		
		return "";
	}
				
	/**
	 * Determines if the <code>Strings</code> passed in to this method is 
	 * a numeric value.
	 * @param value The string to determine if it is numeric.
	 * @return true if the string can be converted to a numeric value, otherwise false.
	 */
	protected boolean isNumeric(String value)
	{
		if(value != null)
		{
			try
			{
				// Float.parseFloat also accepts forms such as "NaN", "Infinity" and a trailing
				// "f", and trims whitespace.
				Float.parseFloat(value);
				return true;
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
		}
		
		return false;
	}
}

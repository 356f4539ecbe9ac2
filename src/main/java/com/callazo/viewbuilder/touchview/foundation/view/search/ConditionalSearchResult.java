/*
 * Represents one search hit inside a conditional's operand and lets the caller display or replace
 * it. replace uses the whichValue key to pick value 1 or value 2, and validates the edited text
 * against that operand's type. It then builds a new conditional through the factory, keeping the
 * other operand, and swaps it into the TouchView taken from the view adapter. displayValue builds
 * a localized label from whichValue, valueType and the matched value. It appends the names of the
 * screens recorded in the shared helper, which also supplies the hit's controls and screen.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.common.validators.ValidationResult;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.OperandType;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Iterator;
import java.util.List;

public class ConditionalSearchResult implements TouchViewSearchResult
{
	/**
	 * replace compares whichValue with these two keys to choose the operand to rewrite;
	 * displayValue also passes whichValue to getText as a resource key.
	 */
	public static final String VALUE1 = "editor.value1";
	public static final String VALUE2 = "editor.value2";
	/**
	 * Resource keys for the operand type label; LanguageValueSearchResult reuses VALUE_TYPE_TEXT
	 * for its own label.
	 */
	public static final String VALUE_TYPE_TEXT = "editor.text.no.colon";
	public static final String VALUE_TYPE_NUMBER = "editor.number-control.number-label";
    /**
     * Shared holder of this hit's controls, its own screen and the other screens that use the
     * conditional.
     */
    private ConditionalSearchResultHelper helper;
	private CustomConditionalBase customConditional;
	/**
	 * Matched operand text as found at construction; replace computes the new text from it and
	 * displayValue shows it.
	 */
	private String value;
	private String valueType;
	private String whichValue;
	private Validator validator;
	private CustomConditionalFactory customConditionalFactory;
	
	/**
	 * Used here only to resolve screen names in displayValue; replace takes its TouchView from the
	 * adapter passed in instead.
	 */
	private TouchView touchView;
	
    public ConditionalSearchResult(ConditionalSearchResultHelper helper,CustomConditionalBase customConditional,
    							   String value, String valueType, String whichValue, Validator validator, 
    							   CustomConditionalFactory customConditionalFactory, TouchView touchView) 
    {
    	this.helper = helper;
		this.customConditional = customConditional;
		this.value = value;
		this.valueType = valueType;
		this.whichValue = whichValue;
		this.validator = validator;
		this.customConditionalFactory = customConditionalFactory;
		this.touchView = touchView;
	}

	@Override
	public List getControls() 
	{
		return helper.getControls();
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) 
	{
		// The view must be a TouchViewAdapter; any other View type makes this cast throw
		// ClassCastException.
		TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
		String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
		boolean successfulReplace = false;
		
        // Read before branching because both branches need it: value 2 is validated against it,
        // and a value-1 edit passes it through unchanged to the new conditional.
        OperandType value2Type = customConditional.getValue2Type();

        // A whichValue that matches neither key leaves successfulReplace false, so nothing is
        // changed.
        if (whichValue.equals(VALUE1))
        	successfulReplace = replaceValue1(touchViewAdapter, customConditional, newValue, value2Type);
        else if (whichValue.equals(VALUE2))
        	successfulReplace = replaceValue2(touchViewAdapter, customConditional, newValue, value2Type);        
        
        return successfulReplace;
	}
	
	/**
	 * Value 1 is always validated as OperandType.Path, whatever value2Type is. The new conditional
	 * keeps the old comparator, value-2 type and value 2.
	 */
	private boolean replaceValue1(TouchViewAdapter touchViewAdapter, CustomConditionalBase customConditional, String newValue, OperandType value2Type)
	{
		// Check if GQL Path value is valid		
		if (!validate(OperandType.Path, newValue))
		{
			return false;
		}
		
		// Create new conditional with the new value
		CustomConditionalBase newCustomConditional = customConditionalFactory.createCustomConditional(newValue, customConditional.getComparator(), value2Type, customConditional.getValue2(), touchViewAdapter);
		
		// Replace old conditional with new one.
        TouchView touchView = touchViewAdapter.getTouchView();
        // updateConditional receives both the old and the new instance. A failed validation
        // returns before this point, so the view is left untouched.
        touchView.updateConditional(customConditional, newCustomConditional);
        return true;
	}
	
	/**
	 * Validated against the operand's own type. The new conditional keeps value 1's path string,
	 * the comparator and the type, with newValue as value 2. For example, with type Number, an
	 * edit of "12" into "1x" fails parseDouble and returns false before any change.
	 */
	private boolean replaceValue2(TouchViewAdapter touchViewAdapter, CustomConditionalBase customConditional, String newValue, OperandType value2Type) 
	{
		// Check if value2 value is valid
		if (!validate(value2Type, newValue))
		{
			return false;
		}
		
		// Create new conditional with the new value
		CustomConditionalBase newCustomConditional = customConditionalFactory.createCustomConditional(customConditional.getPath().getPath(), 
																									  customConditional.getComparator(), 
																									  value2Type, 
																									  newValue, 
																									  touchViewAdapter);
		
		// Replace old conditional with new one.
        TouchView touchView = touchViewAdapter.getTouchView();
        touchView.updateConditional(customConditional, newCustomConditional);
        return true;		
	}
	
	/**
	 * Any type other than Path, Text or Number, including null, leaves isValid false, so such a
	 * replace is refused.
	 */
	private boolean validate(OperandType value2Type, String value)
	{
		boolean isValid = false;
		
		if (value2Type == OperandType.Path)
		{
			isValid = isPathValid(value);
		}
		else if (value2Type == OperandType.Text)
		{
			isValid = isTextValid(value);
		}
		else if (value2Type == OperandType.Number)
		{
			isValid = isNumberValid(value);
		}

		return isValid;
	}
	
	private boolean isPathValid(String path)
	{		
		ValidationResult validationResult = validator.validate(path);
		return validationResult.isValid();
	}
	
	/**
	 * Text operands accept any string.
	 */
	private boolean isTextValid(String text)
	{
		return true;
	}
	
	/**
	 * Valid when Double.parseDouble accepts the string: "42", "-3.5" and "1e3" pass, while "12a"
	 * and "" fail. parseDouble also accepts "NaN" and "Infinity".
	 */
	private boolean isNumberValid(String number)
	{
		boolean isValid;
		try 
		{
		    Double.parseDouble(number);
		    isValid = true;
		} 
		catch (NumberFormatException e) 
		{
		    isValid = false;
		}
		
		return isValid;	
	}

	@Override
	public String displayValue(LanguageInfo languageInfo) 
	{
        // Produces "<conditional name> (<value label> - <type label>) = 25". When other screens
        // are recorded it adds " (<screens label>A, B)", with no space between the label and the
        // first name.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(languageInfo.getText("conditional.name"));
        stringBuilder.append(" (");
        stringBuilder.append(languageInfo.getText(whichValue));
        stringBuilder.append(" - ");
        stringBuilder.append(languageInfo.getText(valueType));
        stringBuilder.append(") = ");
        stringBuilder.append(value);
        
        //Add text for used on screens
        if (!helper.getScreens().isEmpty())
        {
        	stringBuilder.append(" (");
        	stringBuilder.append(languageInfo.getText("touchview.conditional.search.result.screens"));
        	Iterator<CustomScreen> screenIterator = helper.getScreens().iterator();
        	while (screenIterator.hasNext())
        	{
        		CustomScreen screen = screenIterator.next();
        		// Each screen's name is resolved through the TouchView from the screen's language
        		// value key.
        		stringBuilder.append(touchView.retrieveLanguageValue(screen.getLanguageValueKey()).getValue());
        		// The separator is added only when another screen follows, so the list has no
        		// trailing comma.
        		if (screenIterator.hasNext())
        		{
        			stringBuilder.append(", ");
        		}
        	}
        	stringBuilder.append(")");
        }
        
        return stringBuilder.toString();
	}

	@Override
	public CustomScreen getCustomScreen() 
	{
		return helper.getScreen();
	}
}

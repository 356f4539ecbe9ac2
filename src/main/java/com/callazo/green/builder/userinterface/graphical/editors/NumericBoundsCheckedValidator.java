package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

/**
 * Provides numeric value checking.
 * 
 * Numeric-only validator with user defined value bounds
 */
public class NumericBoundsCheckedValidator extends BaseValidator{

	/**
	 * Both bounds are exclusive: with 0 and 10, only 1 through 9 pass.
	 */
	private int greaterThanBound;
	private int lessThanBound;

	/**
	 * Creates a new instance that associates itself with the associated
	 * JComponent to perform validation.
	 * @param component The component to associate with already existing validations
	 * @param greaterThan Validator insures values are greater than this
	 * @param lessThan Validator insures values are less than this
	 */
	public NumericBoundsCheckedValidator(JComponent component, int greaterThan, int lessThan){
		super(component, null, false);
		greaterThanBound = greaterThan;
		lessThanBound = lessThan;
	}

	/**
	 * validate text to be a numeric value and also inside bounds.
	 * @see com.callazo.green.builder.userinterface.graphical.editors.Validate#isValid(String)
	 */
	public boolean isValid(String text) {
		super.isValid(text);
		boolean result = false;
		
        // Empty text counts as numeric in isNumeric, so it is rejected here before parseInt;
        // digit strings past the int range still make parseInt throw.
        if(text.length() > 0 && isNumeric (text)){
        	int newValue = Integer.parseInt(text);
            if (newValue > greaterThanBound && newValue < lessThanBound) {
	            hideValidationTip();
                result = true;
            }
            else
        		popupValidationTip("between " + greaterThanBound + " and " +  + lessThanBound);
        } else {
			popupValidationTip("numeric only");
		}
        return result;
	}

	/**
	 * Determines whether all characters in the text are numeric
	 * @param text
	 * @return true if the text is numeric, false otherwise
	 */
	public boolean isNumeric(String text)
    {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.callazo.green.builder.userinterface.graphical.editors.Validate#getErrorMessage()
	 */
	public String getErrorMessage() {
		return "";
	}
}

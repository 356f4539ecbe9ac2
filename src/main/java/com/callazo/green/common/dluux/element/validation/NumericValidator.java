package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * Provides validation with numeric value checking.
 * 
 */
public class NumericValidator extends BaseValidator{


	/**
	 * Creates a new instance that associates itself with the associated
	 * JComponent to perform validation.
	 * @param component The component to associate with already existing validations
	 */
	public NumericValidator(JComponent component, String exclusionSet, boolean allowExclusionCharsOnly){
		super(component, exclusionSet, allowExclusionCharsOnly);
	}

	/**
	 * Checks to see if the characters of text are allowed.
	 * @see Validate#isValid(String)
	 */
	public boolean isValid(String text) {
		// Examples with set "-" in allow mode: "12" and "--" pass, but "-12" fails, since each
		// check needs every character to qualify.
		boolean result = false;
        if(isNumeric(text)){
        	result = true;
        }
        // The exclusion set is checked whether or not the text is all digits; in allow mode it
        // can turn a rejected text into an accepted one.
        if(isSetCheckNeeded()){
        	if(allowCharacters){
        		if(allCharsInTheSet(text))
        			result = true;
        	}
        	else if(anyCharsInTheSet(text))
        		result = false;
        }
        
        // The tip is shown or hidden on every check, so it always follows the latest text.
        if (result)
            hideValidationTip();
        else
    		popupValidationTip("must be numeric");

        return result;
	}

	/**
	 * Determines whether all characters in the text are numeric
	 * @param text
	 * @return true if the text is numeric, false otherwise
	 */
	public boolean isNumeric(String text)
    {
		// Empty text has no non-digit characters, so it counts as numeric and is accepted.
		for (int i = 0; i < text.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits, such as Arabic-Indic ones.
			if (!Character.isDigit(text.charAt(i))) return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see Validate#getErrorMessage()
	 */
	public String getErrorMessage() {
		return "";
	}
}

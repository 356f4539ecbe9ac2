package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

/**
 * Provides validation that text conforms to the rules for reference names.
 * 
 */
public class ReferenceNameValidator extends BaseValidator{


	/**
	 * Creates a new instance that associates itself with the associated
	 * JComponent to perform validation.
	 * @param component The component to associate with already existing validations
	 */
	public ReferenceNameValidator(JComponent component, String exclusionSet, boolean allowExclusionCharsOnly){
		super(component, exclusionSet, allowExclusionCharsOnly);
	}

	/**
	 * Checks to see if the characters of text are allowed.
	 * @see com.callazo.green.builder.userinterface.graphical.editors.Validate#isValid(String)
	 */
	public boolean isValid(String text) {
		super.isValid(text);
		boolean result = false;
        if(isValidCharacter(text)){
        	result = true;
        }
        // Unlike the numeric validator, the set check runs even when the character check failed,
        // so in allow mode a text made only of set characters can pass.
        if(isSetCheckNeeded()){
        	if(allowCharacters){
        		if(allCharsInTheSet(text))
        			result = true;
        	}
        	else if(anyCharsInTheSet(text))
        		result = false;
        }
        // Applied last, so these rules override both the character check and the exclusion set.
        if(failedReferenceNameRules(text)){
        	result = false;
        }
        
        if (result)
            hideValidationTip();
        else
    		popupValidationTip("Must conform to rules for reference names");

        return result;
	}

	/**
	 * Determines whether all characters in the text are valid
	 * @param text
	 * @return true if the text is lower case numeric or '-', '_', '#', false otherwise
	 */
	public boolean isValidCharacter(String text)
    {
		// Uppercase letters are rejected; lowercase letters, digits, '_', '-' and '#' are kept.
		for (int i = 0; i < text.length(); i++) {
			if(Character.isLetter(text.charAt(i))){
				if(!Character.isLowerCase(text.charAt(i)))
					return false;
			}
			else{
				if(!Character.isDigit(text.charAt(i)) && (text.charAt(i) != '_') && (text.charAt(i) != '-') && (text.charAt(i) != '#'))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Determines whether the text starts with a digit or has a '#' anywhere but at the start, which is not allowed
	 * @param text
	 * @return true if the text breaks the reference name rules
	 */
	public boolean failedReferenceNameRules(String text)
    {
		// Empty text passes this rule.
		if(text.length() > 0 && Character.isDigit(text.charAt(0)))
			return true;
		
		// A '#' only at index 0 is allowed: "#a" passes, "a#" and "##" fail.
		if(text.lastIndexOf('#') > 0)
			return true;
		
		return false;
	}
}

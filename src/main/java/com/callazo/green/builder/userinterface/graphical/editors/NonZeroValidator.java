package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Prevents the user from entering zero; only positive whole numbers or empty text are accepted.
 */

public class NonZeroValidator extends BaseValidator{

	/**
	 * Held as a JTextField because the constructor casts the component; passing any other
	 * JComponent throws ClassCastException at construction.
	 */
	private JTextField component;
	/**
	 * Creates a new instance that associates itself with the associated
	 * JComponent to perform validation.
	 * @param component The component to associate with already existing validations
	 */
	public NonZeroValidator(JComponent component){
		super(component, null, false);
		this.component = (JTextField)component;
	}

	/**
	 * Checks to see if text is numeric and not zero
	 * @see com.callazo.green.builder.userinterface.graphical.editors.Validate#isValid(String)
	 */
	public boolean isValid(String text) {
		super.isValid(text);
		boolean result = false;
		// Empty text is accepted without hiding or showing a tip, so a previous tip stays as it
		// was.
		if( text.equals("") ){
			result = true;
		}
        else if(isNumeric(text)){
			// Digits only reach here, so no sign is possible, but a long run of digits such as
			// "99999999999" overflows int and parseInt throws NumberFormatException.
			int target = Integer.parseInt(text);
			// Any value of 1 or more passes; "0" and "000" both parse to zero and fail.
			result = (target >=1);
			if (result)
				hideValidationTip();
			else{
				popupValidationTip("number cannot be zero");
                result = false;
			}
		}
        else{
			popupValidationTip("numeric only");
		} 

		return result; 
     }

	/**
	 * Determines whether all characters in the text are numeric
	 * @param text
	 * @return true if the text is numeric, false otherwise
	 */
	public boolean isNumeric(String text){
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

package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class RestrictZeroDocumentValidator extends PlainDocument
{
	/**
	 * A Boolean representing whether or not text validation is turned on.
	 * Validation starts out on by default.
	 */
	private static boolean VALIDATION_STATUS = true;
	
	/**
	 * Instance variables
	 */
	private Validate[] validators = null;
	
	public RestrictZeroDocumentValidator(Validate[] validators){
		this.validators = validators;
	}
	
	public RestrictZeroDocumentValidator(Validate validator){
		validators = new Validate[]{validator};
	}
	
    /**
     * Inserts a String into the Document if all validators accept the resulting text.
     *
     * @param offset  The position to insert the String.
     * @param newText The String beeing inserted.
     * @param attr The attributes for the inserted content.
     */
	public void insertString(
			final int offset,
			final String newText,
			final AttributeSet attr) {
		
		// Make sure to just do this if validation is turned on
		if (!isValidationOn() ) {
			try {
				super.insertString(offset, newText, attr);
			}
			catch(BadLocationException e){
				// Ignored; the edit is dropped.
			}
			return;
		}
		
		try
		{
			// Retrieve the full text to be submitted
			String originalString = this.getText(0,this.getLength());
			// The text is built as it would look after the insert, so validators judge the whole
			// result, not the typed characters alone.
			StringBuffer testBuffer = new StringBuffer(originalString);
			testBuffer.insert(offset, newText);
			String testString = testBuffer.toString();		
			
			// Test and validate each validator submission one by one
			boolean isValid = true;
			// Stops at the first validator that rejects; later validators are not called and show
			// no tip.
			for(int index = 0; index < validators.length && isValid; index++){
				isValid = validators[index].isValid(testString);
			}

			// Call PlainDocument's insertString
			if(isValid){
				super.insertString(offset, newText, attr);
			}
		}
		catch(BadLocationException e){
			// Ignored; the edit is dropped.
		}
		
	}
	
    /**
     * Overrides PlainDocument's remove method so that the text is only removed
     * if all validators accept the resulting text.
     *
     * @param offset  The starting index to replace.
     * @param length The length to replace.
     */
	public void remove(int offset, int length) {
		 
		// Make sure to just do this if validation is turned on
		if (!isValidationOn() ) {
			try {
				super.remove(offset, length);
			}
			catch(BadLocationException e){
				// Ignored; the edit is dropped.
			}
			return;
		}
		
		try
		{
			// Retrieve the full text to be submitted
			String originalString = this.getText(0,this.getLength());
			// Builds the text as it would be after removing the range [offset, offset+length).
			StringBuffer testBuffer = new StringBuffer(originalString.substring(0, offset));
			testBuffer.append(originalString.substring(offset+length, this.getLength()));
			String testString = testBuffer.toString();
			
			// Test and validate each validator submission one by one
			boolean isValid = true;
			for(int index = 0; index < validators.length && isValid; index++){
				isValid = validators[index].isValid(testString);
			}
			
			// Call PlainDocument's remove
			if(isValid){
		        super.remove(offset, length);
			}
		}
		catch(BadLocationException e){
			// Ignored; the edit is dropped.
		}
		
	}
	
	/**
	 * Gets the current state of text validation.
	 * 
	 * @return True if text validation is turned on, false if it is not turned on.
	 */
	public static boolean isValidationOn(){
		return VALIDATION_STATUS;
	}
	
	/**
	 * Turns text validation on.
	 */
	public static void turnValidationOn(){
		VALIDATION_STATUS = true;
	}
	
	/**
	 * Turns text validation off.
	 */
	public static void turnValidationOff(){
		VALIDATION_STATUS = false;
	}
	
}

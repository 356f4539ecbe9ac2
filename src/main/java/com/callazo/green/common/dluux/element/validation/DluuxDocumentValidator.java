package com.callazo.green.common.dluux.element.validation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document of a Dluux field that accepts an edit only when the text it would give passes
 * every validator. Validation can be turned off for all fields at once, in which case typed text
 * is accepted unchecked.
 */
public class DluuxDocumentValidator extends PlainDocument
{
	// flag used to globally turn validation on and off
	private static boolean VALIDATION_STATUS = true;

	private Validate[] realtimeValidators = new Validate[0];

	public DluuxDocumentValidator(Validate[] realtimeValidators)
	{
		this.realtimeValidators = realtimeValidators;
	}

	public DluuxDocumentValidator(Validate realtimeValidator)
	{
		this.realtimeValidators = new Validate[]{realtimeValidator};
	}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
	{
		if (str == null)
		{
			return;
		}
		if (!isValidationOn())
		{
			super.insertString(offset, str, a);
			return;
		}
		// Validators see the whole text as it would read after the insert, so length and position
		// rules apply to the result, not only to the typed piece.
		StringBuilder textBuffer = new StringBuilder(getText(0, getLength()));
		textBuffer.insert(offset, str);
		String testString = textBuffer.toString();

		boolean status = true;
		// Stops at the first rejection, so later validators neither run nor update their tips for
		// this edit.
		for (int i = 0; i < realtimeValidators.length && status; i++)
			status = realtimeValidators[i].isValid(testString);

		// A rejected insert is dropped and the text stays unchanged.
		if (status)
			super.insertString(offset, str, a);
	}

	public static boolean isValidationOn()
	{
		return VALIDATION_STATUS;
	}

	public static void turnValidationOn()
	{
		VALIDATION_STATUS = true;
	}

	public static void turnValidationOff()
	{
		VALIDATION_STATUS = false;
	}
}

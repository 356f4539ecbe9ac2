package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <p>Title: DocumentValidator</p>
 * <p>Description: document validation manager</p>
 */
public class DocumentValidator extends PlainDocument
{
	// flag used to globally turn validation on and off
	private static boolean VALIDATION_STATUS = true;

	// real-time validation behaviors to evaluate on edit
	private Validate[] realtimeValidators = new Validate[0];

	// validation behaviors to perform after editing
	private PostValidate[] postValidators = new PostValidate[0];

	/**
	 * <p>Constructor</p>
	 * @param realtimeValidators Validate[]
	 */
	public DocumentValidator(Validate[] realtimeValidators)
	{
		this.realtimeValidators = realtimeValidators;
	}

	/**
	 * <p>Constructor</p>
	 * @param realtimeValidators Validate[]
	 * @param postValidators PostValidate[]
	 */
	public DocumentValidator(Validate[] realtimeValidators, PostValidate[] postValidators)
	{
		this.realtimeValidators = realtimeValidators;
		this.postValidators = postValidators;
	}

	/**
	 * <p>Constructor</p>
	 * @param realtimeValidators Document validation behavior
	 */
	public DocumentValidator(Validate realtimeValidators)
	{
		this.realtimeValidators = new Validate[]{realtimeValidators};
	}

	/**
	 * <p>Inserts a string of content</p>
	 *
	 * @param offset the starting offset >= offset 0
	 * @param str the string to insert
	 * @param a the attributes for the inserted content
	 */
	public void insertString(int offset, String str, AttributeSet a)
	{
		// While validation is off, inserted text is inserted without checks.
		if (isValidationOn())
		{
			try
			{
				// validate the test string
				StringBuffer textBuffer = new StringBuffer(getText(0, getLength()));
				// Validators check the text as it would read after the insertion, not just the
				// inserted piece.
				textBuffer.insert(offset, str);
				String testString = textBuffer.toString();

				boolean status = true;

				// Stops at the first failing validator; later validators do not run, so their tips
				// are not updated.
				for (int i=0; i<this.realtimeValidators.length && status; i++)
					status = this.realtimeValidators[i].isValid(testString);

				// A rejected insertion is dropped silently; the validators' tips are the only
				// feedback.
				if (status)
					super.insertString(offset, str, a);
			}
			catch (BadLocationException e)
			{
			}
		}
		else
		{
			try
			{
				super.insertString(offset, str, a);
			}
			catch (BadLocationException e)
			{
			}
		}
	}

	/**
	 * <p/>
	 * @param offs int
	 * @param len int
	 */
	public void remove(int offs, int len) throws BadLocationException
	{
		// Removals are never validated; post validators are only told so they can clear the
		// field's invalid flag.
		super.remove(offs, len);

		// perform any post-remove actions
		for (int i=0; i<this.postValidators.length; i++)
			this.postValidators[i].postRemove();
	}

	/**
	 * validate the text as part of stopEdit processing
	 * @return boolean true if valid, otherwise false
	 */
	public boolean stopEdit()
	{
		if (isValidationOn())
		{
			try
			{
				// validate the test string
				boolean status = true;
				// An empty post-validator list always passes.
				String testString = getText(0, getLength());

				for (int i=0; i<this.postValidators.length && status; i++)
				{
					status = this.postValidators[i].isValidPost(testString);

					// halt once an invalid result is found
					if (!status)
						return false;
				}
				return true;
			}
			catch (BadLocationException e)
			{
				// A failure to read the text counts as valid, so editing is not blocked.
				return true;
			}
		}
		return true;
	}

	public void hideValidationTip()
	{
		for (int i=0; i<this.realtimeValidators.length; i++)
			this.realtimeValidators[i].hideValidationTip();

		for (int i=0; i<this.postValidators.length; i++)
			this.postValidators[i].hideValidationTip();
	}

	public static boolean isValidationOn()
	{
		return VALIDATION_STATUS;
	}

	public static void turnValidationOn()
	{
		DocumentValidator.VALIDATION_STATUS = true;
	}

	public static void turnValidationOff()
	{
		DocumentValidator.VALIDATION_STATUS = false;
	}
}

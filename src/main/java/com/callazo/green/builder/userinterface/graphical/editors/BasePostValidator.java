/*
 * Makes a ValidateableTextField component show its invalid state while a validation tip is up, and
 * clears it when the tip is hidden or text is removed. Other components are left alone.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

/**
 * <p>Title: BasePostValidator</p>
 * <p>Description: base class for post editing validation behavior classes</p>
 */
public abstract class BasePostValidator extends BaseValidator implements PostValidate
{
	protected BasePostValidator(JComponent component, String characterSet, boolean allowCharacters)
	{
		super(component, characterSet, allowCharacters);
	}

	protected void popupValidationTip(String msg)
	{
		super.popupValidationTip(msg);
		// This runs after the superclass call, and that call first runs the hideValidationTip
		// override below, which sets the flag back to true. Running it last leaves the field
		// marked invalid. It is set even when no tip is shown because the component is not showing
		// or the message is empty.
		validateValidateableEditor(false);
	}

	public void hideValidationTip()
	{
		super.hideValidationTip();
		validateValidateableEditor(true);
	}

	/**
	 * DocumentValidator.remove calls this after each deletion, so the invalid mark is cleared
	 * without checking the remaining text again.
	 */
	public void postRemove()
	{
		validateValidateableEditor(true);
	}
}

package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * <p/>Title: BaseValidator</p>
 * <p/>Description: base methods for validators</p>
 */
public abstract class BaseValidator implements Validate
{
	protected boolean allowCharacters = true;
	protected String characterSet;
	protected JComponent component = null;
	protected boolean isValidateableField = false;

	protected Popup validationPopup = null;
	protected JToolTip validationTip = null;
	protected Timer timer = null;

	protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);

	/**
	 * The timer fires once, 4000 ms after a tip is shown, and hides it; repeats are off so it does
	 * not keep hiding later tips.
	 */
	protected BaseValidator(JComponent component, String characterSet, boolean allowCharacters)
	{
		this.component = component;
		this.isValidateableField = isValidateableField(component);
		this.characterSet = characterSet;
		this.allowCharacters = allowCharacters;
		timer = new Timer(4000, new TimerAction());
		timer.setRepeats(false);
	}

	/**
	 * is the component a ValidateableTextField
	 * @param component JComponent
	 * @return boolean
	 */
	protected boolean isValidateableField(JComponent component)
	{
		// Only ValidateableTextField components get their valid flag set; other components only
		// get the popup tip.
		return (component instanceof ValidateableTextField);
	}

	/**
	 * verify if every character of a string is part of the valid character set
	 * @param  str a string to check
	 * @return true if all characters are part of the set, otherwise false
	 */
	protected boolean allCharsInTheSet(String str)
	{
		boolean inSet = true;

		// Stops at the first character missing from the set; an empty string is treated as all in
		// the set.
		for (int i=0; i<str.length() && inSet; i++)
		{
			char ch = str.charAt(i);
			if (characterSet.indexOf(ch) < 0)
				inSet = false;
		}
		return inSet;
	}

	protected boolean anyCharsInTheSet(String str)
	{
		boolean inSet = false;

		// Stops at the first character found in the set; an empty string never matches.
		for (int i=0; i<str.length() && !inSet; i++)
		{
			char ch = str.charAt(i);
			if (characterSet.indexOf(ch) > -1)
				inSet = true;
		}
		return inSet;
	}

	/**
	 * A null character set turns off both set checks.
	 */
	protected boolean isSetCheckNeeded()
	{
		return (characterSet != null);
	}

	public String getErrorMessage()
	{
		return "";
	}

	/**
	 * If the component being validated is the special validateabletextfield, clear the invalid field flag
	 */
	public boolean isValid(String str)
	{
		validateValidateableEditor(true);
		return true;
	}

	protected void popupValidationTip(String msg)
	{
		// Any earlier tip is hidden first so only one popup exists per validator, and the timer
		// restarts for the new one.
		hideValidationTip();

		// No tip is shown for an off-screen component, since getLocationOnScreen needs it to be
		// showing, or for a null or empty message.
		if (component.isShowing() && msg != null && msg.length() > 0)
		{
			// create & display the validation tip
			this.validationTip = this.component.createToolTip();
			this.validationTip.setTipText(msg);
			this.validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);

			// position the tip at a slight offset from the bottom, left corner of the object
			Point compLocation = this.component.getLocationOnScreen();
			// Example: a component at screen (100, 200) with height 22 puts the tip at (110, 232).
			Point offset = new Point(compLocation.x + 10, this.component.getHeight() + compLocation.y + 10);

			PopupFactory factory = PopupFactory.getSharedInstance();
			this.validationPopup = factory.getPopup(this.component, this.validationTip, offset.x, offset.y);
			this.validationPopup.show();

			// set the timer
			timer.start();
		}
	}

	public void hideValidationTip()
	{
		if (this.validationPopup != null)
		{
			this.validationPopup.hide();
			this.validationPopup = null;

			if (this.validationTip != null)
				this.validationTip.getUI().uninstallUI(this.validationTip);
		}
		// Stops a pending timer so it cannot hide a tip shown later.
		if (timer.isRunning())
			timer.stop();
	}


	/**
	 * set the valid flag on the component if it is a ValidateableTextField
	 */
	protected void validateValidateableEditor(boolean isValid)
	{
		if (isValidateableField)
		{
			ValidateableTextField f = (ValidateableTextField)component;
			f.setIsValid(isValid);
		}
	}

	/**
	 * <p>Title: TimerAction</p>
	 * <p>Description: Timer action listener</p>
	 */
	protected class TimerAction implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			hideValidationTip();
		}
	}
}

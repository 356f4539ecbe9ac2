package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.DisplayNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.HardCodedEnumerationEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The main class which can parse and serialize multistate text. The deserialization of the
 * text to fields happens in the constructor.
 * The serialization of the fields to text happens in the {@link #buildResults()} method, which provides the text
 * in {@link Results}.
 *
 */
public class BasicMultistateTextEditor implements MultistateTextEditor<BasicMultistateTextEditor.StateText> {


	/**
	 * The complete list of all errors that might occur
	 */
	public enum Error implements ErrorCode {
		/**
		 * Passed as the error code when the line count exceeds maximumNumberOfLines.
		 */
		TooManyStates
	}

	public static final String FAULT = ";fault";
	public static final String ALARM = ";alarm";

	/**
	 * Always holds at least one entry after parsing or updating. Line numbers run from 1 in list
	 * order.
	 */
	private List<StateText> stateTextFields = new ArrayList<StateText>();
	private boolean isEditable;
	private boolean hasEnabledStateOption;
	private int maximumNumberOfLines;

	/**
	 * Represents one line of text in a text box
	 */
	public class StateText extends BasicPropertiesEditor implements MultistateTextEditor.StateText
	{
		private int lineNumber;
		private BasicBooleanEditorField isStateEnabledField;
		private StateTextField baseTextField;
		private HardCodedEnumerationEditorField<MultistateExtraInfo> multistateExtraField;


		private StateText(boolean isEditable, int lineNumber, boolean isEnabled, String baseText, MultistateExtraInfo multistateExtra)
		{
			super(isEditable);
			this.lineNumber = lineNumber;
			baseTextField = new StateTextField(isEditable);
			baseTextField.initialize(baseText, this);
			multistateExtraField = new HardCodedEnumerationEditorField<MultistateExtraInfo>(isEditable, MultistateExtraInfo.values());
			multistateExtraField.initializeFromInternalValue(multistateExtra, this);
			isStateEnabledField = new BasicBooleanEditorField(isEditable);
			isStateEnabledField.initialize(isEnabled, this);
		}

		/**
		 * Called when the parse could find an existing line, and simply updates the information
		 * contained in this {@link StateText}.
		 */
		public void update(boolean isEnabled, String baseText, MultistateExtraInfo multistateExtra) {
			baseTextField.setValue(baseText);
			isStateEnabledField.setValue(isEnabled);
			multistateExtraField.setValueFromInternalValue(multistateExtra);
		}


		/**
		 * @return The line number, starting at 1.
		 */
		public int getLineNumber()
		{
			return lineNumber;
		}

		/**
		 * @return true if the line is enabled, false if disabled.
		 */
		public boolean isStateEnabled()
		{
			return isStateEnabledField.getValue();
		}

		/**
		 * @return The text for this line, without any other text such as ;fault
		 */
		public String getBaseText()
		{
			return baseTextField.getValue();
		}

		public BooleanEditorField getStateEnabledField()
		{
			return isStateEnabledField;
		}

		public StateTextField getBaseTextField()
		{
			return baseTextField;
		}

		public HardCodedEnumerationEditorField<MultistateExtraInfo> getMultistateExtraField()
		{
			return multistateExtraField;
		}

		@Override
		public void setEditable(boolean isEditable) {
			// Uses the base editor's enabled state, so a disabled StateText stays non-editable no
			// matter what is requested.
			if(!isEnabled()){
				return; //if this StateText is disabled, we can't set it editable
			}

			baseTextField.setEnabled(isEditable);
			multistateExtraField.setEnabled(isEditable);
			isStateEnabledField.setEnabled(isEditable);
		}

		public String toString()
		{
			String result=lineNumber + ": '" + baseTextField.getValue()+"'";
			if(multistateExtraField.getValueOfCurrentChoice() != MultistateExtraInfo.None)
			{
				result+=" " + multistateExtraField.getValueOfCurrentChoice().toString();
			}
			return result;
		}

		public boolean isNonBlank() {
			// Blank means empty after trimming, so whitespace-only text counts as blank.
			return !baseTextField.getValue().trim().equals("");
		}

	}

	/**
	 * Represents a text box in a {@link StateText}.
	 */
	public class StateTextField extends DisplayNameField {

		private StateTextField(boolean isEnabled)
		{
			super("State Text", isEnabled);
		}

		/** {@inheritDoc}
		 *
		 * Validates that the state text is of an appropriate length. */
		public EditorFieldError validate(String potentialState)
		{
			// Because the test is "greater than", 20 characters are accepted despite the "less
			// than" wording in the message. Text of 21 characters gives the singular message.
			int MAX_STATE_TEXT_LENGTH = 20;
			if (potentialState.length() > MAX_STATE_TEXT_LENGTH)
			{
				int amountTooLong = potentialState.length() - MAX_STATE_TEXT_LENGTH;
				if (amountTooLong == 1) {
					return new BasicEditorFieldError("The " + getFieldName() + " must be less than " + MAX_STATE_TEXT_LENGTH + " characters long. This is 1 character too long.", ErrorLevel.Fatal);
				} else {
					return new BasicEditorFieldError("The " + getFieldName() + " must be less than " + MAX_STATE_TEXT_LENGTH + " characters long. This is " + amountTooLong + " characters too long.", ErrorLevel.Fatal);
				}
			}

			return super.validate(potentialState);
		}

		protected DisplayNameValidator createDisplayNameValidator() {
			return new DisplayNameValidator(getFieldName(), false);
		}

		/**
		 * Forces the label field to be set. This doesn't check validity, so please use with care.
		 */
		public void setValueAndUpdateAllUIs(String newValue)
		{
			// Skips validate, so the 20-character limit and the display name rules are not
			// applied.
			setValueInternal(newValue, false);
		}
	}

	/**
	 * Constructs this object and parses the text passed in.
	 * @param isEditable true if the various fields are editable initially, false otherwise.
	 * @param allMultistateText the multiple lines
	 * @param maximumNumberOfLines the maximum lines allowed
	 */
	public BasicMultistateTextEditor(boolean isEditable, String allMultistateText, int maximumNumberOfLines)
	{
		this(isEditable, allMultistateText, null, maximumNumberOfLines);
	}

	/**
	 * Constructs this object and parses the text passed in.
	 * @param isEditable true if the various fields are editable initially, false otherwise.
	 * @param allStates the multiple lines
	 * @param enabledStates whether this state is enabled. This can be null if the caller doesn't want this feature.
	 *
	 * @param maximumNumberOfLines the maximum lines allowed
	 */
	public BasicMultistateTextEditor(boolean isEditable, String allStates, boolean[] enabledStates, int maximumNumberOfLines)
	{
		this.isEditable = isEditable;
		this.maximumNumberOfLines = maximumNumberOfLines;
		// A null array means no enabled-state option. Every state then defaults to enabled.
		hasEnabledStateOption = enabledStates != null;

		parseMultistateText(allStates, enabledStates);

	}

	private void parseMultistateText(String allMultistateText, final boolean[] enabledStates)
	{
		MultistateUtility.breakIntoLines(allMultistateText, new MultistateUtility.BreakInteraction() {
			public boolean processSingleLine(String singleLine, int lineNumber, int totalNumberOfNonEmptyLines, MultistateExtraInfo multistateExtra) {
				boolean isEnabled = true;
				int index = lineNumber-1;
				// The enabled array may be shorter than the number of lines. States beyond its end
				// default to enabled.
				if(enabledStates != null && index < enabledStates.length) {
					isEnabled = enabledStates[index];
				}

				// Fields are always created editable, whatever isEditable was passed in. That flag
				// only gates adding and deleting.
				stateTextFields.add(new StateText(true, lineNumber, isEnabled, singleLine, multistateExtra));

				return true; //return true to continue processing all lines
			}
		});

		/**
		 * Ensure that there's at least one state
		 */
		if(stateTextFields.isEmpty()) {
			// Empty or null-like text still yields one blank line 1, so callers never see zero
			// states.
			stateTextFields.add(new StateText(true, 1, true, "", MultistateExtraInfo.None));
		}
	}

	/**
	 * @return the number of states
	 */
	public int getSize()
	{
		return stateTextFields.size();
	}

	/**
	 * @param index the index, starting at 0
	 * @return the {@link StateText}, or null if the index is out of range
	 */
	public StateText getStateText(int index) {
		// An out-of-range index returns null rather than throwing.
		if (index < 0 || index >= stateTextFields.size()) {
			return null;
		}
		return stateTextFields.get(index);
	}

	/**
	 * @return the state text fields in a read-only list.
	 */
	public List<StateText> getStateTextFields()
	{
		return Collections.unmodifiableList(stateTextFields);
	}

	/**
	 * @return the maximum number of lines allowed
	 */
	public int getMaximumNumberOfLines() {
		return maximumNumberOfLines;
	}

	public void setMaximumNumberOfLines(int maximumNumberOfLines)
	{
		this.maximumNumberOfLines = maximumNumberOfLines;
	}

	/**
	 *
	 * @return whether enabled states are turned on.
	 */
	public boolean hasEnabledStateOption()
	{
		return hasEnabledStateOption;
	}

	/**
	 * @return the multiple lines of text, with the associated enabled/disabled boolean arrary.
	 */
	public Results buildResults() {
		StringBuilder text = new StringBuilder();
		boolean[] enabledFlags = new boolean[stateTextFields.size()];
		for (int i = 0; i < stateTextFields.size(); i++)
		{
			StateText stateText = stateTextFields.get(i);
			String baseText = getSingleStateResultText(stateText);
			text.append(baseText);

			MultistateExtraInfo multistateExtraInfo = stateText.getMultistateExtraField().getValueOfCurrentChoice();
			if(multistateExtraInfo != MultistateExtraInfo.None)
			{
				text.append(multistateExtraInfo.getTypeText());
			}
			// Newlines go only between lines, so there is no trailing newline. For example,
			// "On;alarm\nOff" comes from two states.
			if (i + 1 < stateTextFields.size()) {
				text.append('\n');
			}

			//we add this in order to keep the arrays in order.
			enabledFlags[i] = stateText.isStateEnabled();
		}

		return new Results(text.toString(), enabledFlags);
	}

	/**
	 * Gets the multistate text for a single state
	 * @param stateText the state text which really contains just the base text that doesn't have ;fault or ;alarm
	 *                  appended
	 * @return the base text, or for a blank state either an empty string or the line number
	 */
	protected String getSingleStateResultText(StateText stateText)
	{
		String baseText = stateText.getBaseText();
		// When blank states are not allowed, a blank line serializes as its line number; for
		// example, a blank line 3 becomes "3".
		if(baseText.trim().equals("")) {
			if(allowsBlankStates()) {
				baseText = "";
			} else {
				baseText = Integer.toString(stateText.lineNumber);
			}
		}
		return baseText;
	}

	/**
	 * @return true if a blank state is allowed.  In this case, the state would collapsed to an empty line.
	 */
	protected boolean allowsBlankStates() {
		return false;
	}

	/**
	 * Small class to receive both the multistate text and the enabled array.
	 */
	public class Results
	{
		private String multistateText;
		private boolean[] isEnabled;

		public Results(String multistateText, boolean[] enabled)
		{
			this.multistateText = multistateText;
			this.isEnabled = enabled;
		}

		public String getMultistateText()
		{
			return multistateText;
		}

		public boolean[] getEnabled()
		{
			return isEnabled;
		}

		public String toString()
		{
			return multistateText + " " + Arrays.toString(isEnabled);
		}
	}

	/**
	 * @return the error or null if there is no error.
	 */
	public EditorFieldError validate() {
		// The size check runs first, so an over-long list reports TooManyStates even when every
		// line is blank.
		if(stateTextFields.size() > maximumNumberOfLines)
		{
			return new BasicEditorFieldError("You can have a maximum of " + maximumNumberOfLines + " states.", Error.TooManyStates);
		}

		if (requiresOneStateDefined() && !hasAtLeastOneStateDefined()) {
			return new BasicEditorFieldError("You must define at least one state.");
		}

		return null;
	}

	/**
	 * Always true in this class, but an inheriting class can override it to return false.
	 * @return true here. if false, there does not have to be a defined state for there to be no error.
	 */
	protected boolean requiresOneStateDefined()
	{
		return true;
	}

	public boolean hasAtLeastOneStateDefined() {
		boolean hasAtLeastOneStateDefined = false;
		Iterator<StateText> it = stateTextFields.iterator();
		// Stops at the first line that is non-blank after trimming.
		while(it.hasNext() && !hasAtLeastOneStateDefined) {
			StateText stateText = it.next();
			hasAtLeastOneStateDefined = !stateText.baseTextField.getValue().trim().equals("");
		}
		return hasAtLeastOneStateDefined;
	}


	/**
	 * Adds a new line. If the maximum number of states has been reached, does not.
	 * @return the new {@link StateText} or null if it wasn't added.
	 */
	public StateText addNewBlankState()
	{
		if(!canAddNewBlankState()) {
			return null;
		}

		return addNewBlankStateInternal();
	}

	StateText addNewBlankStateInternal()
	{
		// New states continue the numbering after the last one and get their number as the default
		// text, so line 4 shows "4".
		int lineNumber = stateTextFields.size() + 1;
		StateText stateText = new StateText(true, lineNumber, true,
											Integer.toString(lineNumber), //default states to showing their number.
											MultistateExtraInfo.None);
		stateTextFields.add(stateText);
		return stateText;
	}

	/**
	 * Forces the state to be added. This should not be used outside of synchronization. Prefer #addNewBlankState.
	 * @return the new {@link StateText}
	 */
	protected StateText createStateTextForSynchronization()
	{
		// Bypasses the maximum-line and editable checks in canAddNewBlankState.
		return addNewBlankStateInternal();
	}

	public boolean canAddNewBlankState()
	{
		return stateTextFields.size() < maximumNumberOfLines &&
			isEditable;
	}

	/**
	 * Deletes the last state. If it can't delete it, it does nothing.
	 */
	public void deleteLastState()
	{
		if(canDeleteLastState())
		{
			stateTextFields.remove(stateTextFields.size()-1);
		}
	}

	public boolean canDeleteLastState()
	{
		// Never removes the last remaining state, which keeps the list from becoming empty.
		return stateTextFields.size() > 1 &&
			isEditable;
	}

	public void updateStates(String multistateText) {
		updateStates(multistateText, null);
	}

	/**
	 * Updates this object's {@link StateText} with the new multistate text, attempting to reuse any past fields
	 * if possible. This way, if an editor field is listening to that state&apos;s field, it will continue to listen.
	 *
	 * @param allStates the complete new string
	 * @param enabledStates whether this state is enabled
	 */
	protected void updateStates(String allStates, final boolean[] enabledStates) {
		// Old states are reused by position, so any listeners on a line's fields keep working
		// after the text changes.
		final List<StateText> previousStateTextFields = new ArrayList<StateText>(stateTextFields);
		stateTextFields.clear();

		MultistateUtility.breakIntoLines(allStates, new MultistateUtility.BreakInteraction() {
			public boolean processSingleLine(String singleLine, int lineNumber, int totalNumberOfNonEmptyLines, MultistateExtraInfo multistateExtra) {
				boolean isEnabled = true;
				int index = lineNumber-1;
				if(enabledStates != null && index < enabledStates.length) {
					isEnabled = enabledStates[index];
				}

				// Lines beyond the old count get new StateText objects. Old states beyond the new
				// count are dropped.
				if(previousStateTextFields.size() < lineNumber) {
					//there is no previous state for this line, so create it
					stateTextFields.add(new StateText(true, lineNumber, isEnabled, singleLine, multistateExtra));
				} else {
					//a previous state exists for this line, so reuse it
					StateText stateText = previousStateTextFields.get(lineNumber - 1);
					stateText.update(isEnabled, singleLine, multistateExtra); //update the text.
					stateTextFields.add(stateText);
				}

				return true; //return true to continue processing all lines.
			}
		});

		/**
		 * Ensure that there's at least one state
		 */
		if(stateTextFields.isEmpty()) {
			// Same at-least-one-state rule as in parsing.
			stateTextFields.add(new StateText(true, 1, true, "", MultistateExtraInfo.None));
		}
	}
}

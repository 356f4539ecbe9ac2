package com.callazo.logicbuilder.userinterface.graphical.properties.components;

/**
 * This is the interface for the UI component used for a enumerated field in the property editor
 * 
 */
public interface ChoiceUIComponent {
	/**
	 * @return the text currently displayed in the full width combo
	 */
	String getSelectedChoiceText();

	/**
	 * @param selectedChoiceIndex the index to change the value to. If this is not a valid index then this method must do nothing
	 *
	 */
	void setSelectedChoiceIndex(String selectedChoiceIndex);
}

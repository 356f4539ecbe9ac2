/*
 * Presents a Direction choice as a combo box whose state lives in two boolean property fields;
 * read as bit1bit0, they form the index into Direction.values(). Picking an item writes both bits
 * and records an undoable memento. update() and undo work the other way, setting the combo from
 * the bits with the listener detached so no extra memento is recorded. Items are added in
 * Direction.values() order, which lets the combo's selected index and the bit-derived index stand
 * for the same Direction.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.Direction;
import com.callazo.green.toolscommon.properties.swing.fields.components.I18nComboBoxBetterSizedPopup;
import com.callazo.green.toolscommon.utility.foundation.BooleanBit;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class DirectionUIComponent extends AbstractDisplayedFieldUIComponent
		implements ChoiceUIComponent
{

	private I18nComboBoxBetterSizedPopup directionCombo;
	private PropertyDisplayedField bit0Field;
	private PropertyDisplayedField bit1Field;
	private UndoList undoList;
	/**
	 * Returned by getDisplayedField in place of either bit field.
	 */
	private DecoratorDisplayedField decoratorDisplayedField;
	/**
	 * Kept in a field so that update() can detach it and reattach it.
	 */
	protected ActionListener actionListener;

	public DirectionUIComponent(LanguageInfo applicationLanguageInfo,
	                            PropertyDisplayedField bit0Field,
	                            PropertyDisplayedField bit1Field,
	                            UndoList undoList)
	{
		super(applicationLanguageInfo, null, null);
		this.bit0Field = bit0Field;
		this.bit1Field = bit1Field;
		this.undoList = undoList;
		setupUI();
	}

	@Override
	protected void setupUI()
	{
		directionCombo = new I18nComboBoxBetterSizedPopup(applicationLanguageInfo);
		decoratorDisplayedField = new DecoratorDisplayedField(applicationLanguageInfo);

		// Populate the direction combo box.
		for (Direction choice : Direction.values())
		{
			directionCombo.addItem(choice);
		}

		actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setBitsFromChoice(directionCombo.getSelectedIndex());
			}
		};
		// Selected before the listener is attached, so this initial sync neither writes the bits
		// back nor adds a memento.
		directionCombo.setSelectedItem(Direction.values()[getChoiceFromBits()]);
		directionCombo.addActionListener(actionListener);
	}

	public String getSelectedChoiceText()
	{
		Direction selected = (Direction)directionCombo.getSelectedItem();
		if (selected != null)
		{
			return applicationLanguageInfo.getText(selected.getTextKey());
		}
		return null;
	}

	/**
	 * Matches value against each item's displayed text, the decorator's toString, and selects the
	 * wrapped Direction. A null or unmatched value leaves the selection as it is. A match fires
	 * the action listener, which rewrites the bits and records undo.
	 */
	public void setSelectedChoiceIndex(String value)
	{
		if (value == null)
		{
			return;
		}
		for (int index = 0; index < directionCombo.getItemCount(); index++)
		{
			String searchValue = "";
			I18nComboBoxBetterSizedPopup.I18nDecorator decorator =
					(I18nComboBoxBetterSizedPopup.I18nDecorator)directionCombo.getItemAt(index);
			if (decorator != null)
			{
				searchValue = decorator.toString();
				if (value.equals(searchValue))
				{
					directionCombo.setSelectedItem(decorator.getDecorated());
					return;
				}
			}
		}
	}

	public void finished()
	{
	}

	public void setFocus()
	{
	}

	public JComponent getComponent()
	{
		return directionCombo;
	}

	public Object getActualUIObject()
	{
		return directionCombo;
	}

	public void highlight(boolean isHighlighted, Color highlightColor)
	{
	}

	// Gets the direction index (0-3) based on the current state of the bits.
	// The index is formed by bit1bit0.
	private int getChoiceFromBits()
	{
		int bit0 = BooleanBit.toBit(bit0Field.getValue());
		int bit1 = BooleanBit.toBit(bit1Field.getValue());
		// For example, if toBit yields 0 for bit0 and 1 for bit1, the index is 0 + (1 << 1) = 2.
		return bit0 + (bit1 << 1);
	}

	// Updates the bit fields based on changes to the widget.
	private void setBitsFromChoice(int choiceIndex)
	{
		Direction direction = Direction.values()[choiceIndex];
		String bit0Value = bit0Field.getValue();
		String bit1Value = bit1Field.getValue();
		// Read before the writes below so the memento keeps the direction being replaced;
		// getDirection takes bit1 first.
		Direction previous = Direction.getDirection(bit1Value, bit0Value);
		
		bit0Field.setValue(direction.getBit0Field());
		bit1Field.setValue(direction.getBit1Field());
		undoList.add(new DirectionChangeMemento(previous, direction));
	}

	public DisplayedField getDisplayedField()
	{
		return decoratorDisplayedField;
	}

	public void update()
	{
		// Detached because setSelectedItem fires action events, which would otherwise call
		// setBitsFromChoice and push a memento.
		directionCombo.removeActionListener(actionListener);
		directionCombo.setSelectedItem(Direction.values()[getChoiceFromBits()]);
		directionCombo.addActionListener(actionListener);
	}

	private class DirectionChangeMemento implements Memento
	{
		Direction previousDirection;
		Direction newDirection;

		private DirectionChangeMemento(Direction previousDirection, Direction newDirection)
		{
			this.previousDirection = previousDirection;
			this.newDirection = newDirection;

		}

		public String getDescription(LanguageInfo languageInfo)
		{
			String previousValue = languageInfo.getText(previousDirection.getTextKey());
			String newValue = languageInfo.getText(newDirection.getTextKey());
			return languageInfo.getText("pmt-select-direction",
					new Object[]{previousValue, newValue});
		}

		public void restore(UndoList undoList, Modifiable modifiable)
		{
			bit0Field.setValue(previousDirection.getBit0Field());
			bit1Field.setValue(previousDirection.getBit1Field());
			// Resyncs the combo without adding a memento, since update() detaches the listener.
			DirectionUIComponent.this.update();
			// Adds the reverse change so this step can itself be undone, toggling between the two
			// directions.
			undoList.add(new DirectionChangeMemento(newDirection, previousDirection));
		}
	}
}

package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.toolscommon.properties.swing.fields.components.BetterSizedComboBox;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * SnvtTypeUIComponent - provides UI for SnvtType.
 *
 */
public class SnvtTypeUIComponent extends AbstractDisplayedFieldUIComponent implements ChoiceUIComponent
{
	private BetterSizedComboBox snvtCombo;
	private DisplayedField snvtTypeDelegate;
	private ObservableOverlord observableOverlord;
	private ActionListener actionListener;
	private LanguageInfo languageInfo;
	private UndoList undoList;

	/**
	 * Constructor.
	 *
	 * @param languageInfo the languageInfo for this application
	 * @param snvtTypeField the field for the SNVT type.
	 * @param undoList undo information.
	 */
	public SnvtTypeUIComponent(LanguageInfo languageInfo, DisplayedField snvtTypeField, UndoList undoList)
	{
		super(languageInfo, null, null);

		this.languageInfo = languageInfo;
		this.undoList = undoList;
		createUndoableDelegate(snvtTypeField);
		setupUI();
	}

	/**
	 * Method createUndoableDelegate
	 * @param snvtTypeField  the field for the SNVT type.
	 */
	private void createUndoableDelegate(DisplayedField snvtTypeField)
	{
		//snvtTypeField is a control program level property field, not field project level (or below) so we can
		// use UndoableDisplayedField without a problem
		snvtTypeDelegate = new UndoableDisplayedField(snvtTypeField, this, undoList, languageInfo, "pmt-select-snvt-type");
	}

	/**
	 * Method setupUI
	 */

	@Override
	protected void setupUI()
	{
		snvtCombo = new BetterSizedComboBox();
		observableOverlord = new ObservableOverlord();

		//Load up the dropdown for the combo box.
		//This makes certain the component is the size of the largest possible element.
		for(SnvtType snvtType : SnvtType.values())
			snvtCombo.addItem(snvtType);
		// A long type name as prototype fixes the combo width so it does not resize with the
		// selection.
		snvtCombo.setPrototypeDisplayValue(SnvtType.SNVT_angle_count_inc_f);
		setUpAutoCompleteSupport();

		//Now we need to set the value from the delegate
		String snvtValStr = snvtTypeDelegate.getValue();
		//Only select a type if the value is set.
		if (snvtValStr != null && snvtValStr.length() != 0)
		{
			// A stored value that is not an integer throws NumberFormatException here.
			Integer snvtValInt = Integer.valueOf(snvtValStr);
			snvtCombo.setSelectedItem(SnvtType.getSnvtType(snvtValInt));
		}

		actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				//In case someone sets another string...
				if (!(snvtCombo.getSelectedItem() instanceof SnvtType))
				{
					// Free text typed into the auto-complete combo is not a SnvtType; clearing it
					// keeps non-types out of the delegate.
					snvtCombo.setSelectedItem("");
				}
				else
				{
					final SnvtType selected = (SnvtType) snvtCombo.getSelectedItem();
					if (selected != null)
					{
						// The delegate is written before observers are notified, so observers
						// reading the field see the new number.
						setAndNotify(selected);
					}
				}
			}
		};

		snvtCombo.addActionListener(actionListener);
	}

	/**
	 * setAndNotify.
	 * Sets the displayed field (delegate) to the new SNVT Value, and notifies the listeners that the
	 * SNVT value has been changed. 
	 * @param selected the newly selected SNVT type
	 */
	private void setAndNotify(final SnvtType selected)
	{
		final Integer snvtNum = selected.getNumber();
		//First we set the delegate
		snvtTypeDelegate.setValue(snvtNum.toString());

		//Then we notify the observers
		observableOverlord.notifyObservers(new ObserverNotification()
		{
			@Override
			public void notify(Object observer)
			{
				((SnvtTypeChangeObserver) observer).snvtTypeChanged(selected);
			}
		});
	}

	/**
	 * setUpAutoCompleteSupport - uses GlazedLists information to 
	 * handle auto completion as one types.
	 */
	private void setUpAutoCompleteSupport()
	{
		// create an EventList of all SNVT types
		EventList<SnvtType> snvtTypeEventList = GlazedLists.eventList(Arrays.asList(SnvtType.values()));

		// CONTAINS filtering matches the typed text anywhere in a type's name, not only at the
		// start.
		AutoCompleteSupport<SnvtType> support = AutoCompleteSupport.install(snvtCombo, snvtTypeEventList);
		support.setCorrectsCase(false); //We don't want to change case in the combobox, at least for now.
		support.setSelectsTextOnFocusGain(true);
		support.setFilterMode(TextMatcherEditor.CONTAINS);
	}

	/**
	 * Method getSelectedChoiceText
	 * @return the selected choice.
	 */
	@Override
	public String getSelectedChoiceText()
	{
		Object selected = snvtCombo.getSelectedItem();
		if (selected != null)
		{
			//We use toString here because we *really* want to get the Enum if it is an Enum. 
			//  Or at least a String.
			return selected.toString();
		}
		else
		{
			// Unlike ElementUIComponent, this returns null rather than an empty string when
			// nothing is selected.
			return null;
		}
	}

	/**
	 * Method setSelectedChoiceIndex.
	 * @param value value of the choice index to set.
	 */

	@Override
	public void setSelectedChoiceIndex(String value)
	{
		if(value == null)
			return;
		for(int index = 0; index < snvtCombo.getItemCount(); index++)
		{
			// Matches the enum's untranslated toString, unlike ElementUIComponent which compares
			// translated text.
			if(value.equals(snvtCombo.getItemAt(index).toString()))
			{
				snvtCombo.setSelectedIndex(index);
				return;
			}
		}
	}

	/**
	 * Method update
	 */
	@Override
	public void update()
	{
		String value = snvtTypeDelegate.getValue();
		// A non-numeric delegate value throws here; empty values are skipped as in setupUI.
		if (value == null || value.length() == 0)
			return;
		int snvtTypeNum = Integer.parseInt(value);
		//First we remove the listener, so we can change the selected value without recursion
		//  issues.
		snvtCombo.removeActionListener(actionListener);
		final SnvtType snvtType = SnvtType.getSnvtType(snvtTypeNum);
		snvtCombo.setSelectedItem(snvtType);
		
		//We notify the listeners here as well, but we just have to do it here.
		observableOverlord.notifyObservers(new ObserverNotification()
		{
			@Override
			public void notify(Object observer)
			{
				((SnvtTypeChangeObserver) observer).snvtTypeChanged(snvtType);
			}
		});
		// Re-added only on normal return; if an observer throws, the listener stays removed.
		snvtCombo.addActionListener(actionListener);
	}


	/**
	 * Method Finished... not used so empty.
	 */
	@Override
	public void finished()
	{
	}

	/**
	 * setFocus... not used.
	 */
	@Override
	public void setFocus()
	{
	}

	/**
	 * getDisplayedField
	 * @return the underlying DisplayedField (the delegate)
	 */
	@Override
	public DisplayedField getDisplayedField()
	{
		return snvtTypeDelegate;
	}

	/**
	 * setDisplayedField.
	 * @param snvtTypeField the new DisplayedField
	 */
	@Override
	public void setDisplayedField(DisplayedField snvtTypeField)
	{
		createUndoableDelegate(snvtTypeField);
		// Builds a new combo and overlord, so observers registered earlier and any previously
		// returned component are no longer connected.
		setupUI();
	}

	/**
	 * getComponent
	 * @return the swing component.
	 */
	@Override
	public JComponent getComponent()
	{
		return snvtCombo;
	}

	/**
	 * getActualUIObject 
	 * @return the swing component 
	 */
	@Override
	public Object getActualUIObject()
	{
		return snvtCombo;
	}

	/**
	 * highlight
	 * @param isHighlighted not used in this method
	 * @param highlightColor not used in this method
	 */
	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
	}

	/**
	 * Method addObserver
	 * @param observer the observer to add.
	 * @param isInEventQueue true if the observer is in an event queue
	 */
	public void addObserver(Object observer, boolean isInEventQueue)
	{
		observableOverlord.addObserver(observer, isInEventQueue);
	}

	/**
	 * Method removeObserver
	 * @param observer the observer to remove.
	 */
	public void removeObserver(Object observer)
	{
		observableOverlord.removeObserver(observer);
	}

	/**
	 * Method getCurrentType
	 * @return the currently selected SNVT type
	 */
	public SnvtType getCurrentType()
	{
		// Throws ClassCastException if non-SnvtType text is selected.
		return (SnvtType) snvtCombo.getSelectedItem();
	}

	/**
	 * Observer to register/deregister with to track changes in SnvtTypes
	 */
	public interface SnvtTypeChangeObserver
	{
		/**
		 * snvtTypeChanged method invoked when a snvt type changes.
		 * @param newSnvt the new type.
		 */
		void snvtTypeChanged(SnvtType newSnvt);
	}

}

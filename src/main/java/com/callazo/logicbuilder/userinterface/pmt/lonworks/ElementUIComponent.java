package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtOutlet;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.toolscommon.properties.swing.fields.components.BetterSizedComboBox;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * ElementUIComponent provides the UI for choosing an element of a SNVT
 * to store element data for an outlet. 
 */
public class ElementUIComponent extends AbstractDisplayedFieldUIComponent implements ChoiceUIComponent
{
	/**
	 * Only used to build a Snvt for the chosen type, so the combo can list that type's elements.
	 */
	private SnvtOutlet outlet = new SnvtOutlet();
	private PropertyDisplayedField elementIndexField;
	private SnvtType snvtType;
	private DecoratorDisplayedField decoratorDisplayedField;
	private BetterSizedComboBox elementCombo;

	/**
	 * Constructor.
	 * @param applicationLanguageInfo the application language information
	 * @param elementField the field to keep up with the element index.
	 * @param snvtType the SNVT type
	 */
	public ElementUIComponent(LanguageInfo applicationLanguageInfo, PropertyDisplayedField elementField,
			SnvtType snvtType)
	{
		// The base class gets no displayed field; the element index field is written through
		// directly and the decorator field is what getDisplayedField reports.
		super(applicationLanguageInfo, null, null);
		this.elementIndexField = elementField;
		this.snvtType = snvtType;
		this.decoratorDisplayedField = new DecoratorDisplayedField(applicationLanguageInfo);

		setupUI();
	}

	/**
	 * Method setupUI for this ChoiceUIComponent implementation.
	 */
	@Override
	protected void setupUI()
	{
		elementCombo = new BetterSizedComboBox();

		// With no type or the Select placeholder the combo starts empty and no stored index is
		// read.
		if((snvtType != null) && (SnvtType.Select != snvtType))
		{
			//Make sure the element combo box is filled appropriately
			snvtValueChanged(snvtType);
			//Select the element stored in the element index field.
			final int currentElement = Integer.valueOf(elementIndexField.getValue());
			// The stored element index is used as the combo position, so element indexes must
			// match their order in snvt.getElements(); a stored index past the item count makes
			// setSelectedIndex throw.
			elementCombo.setSelectedIndex(currentElement);
		}

		// Added after the initial fill and selection, so building the combo never writes back to
		// the index or decorator fields.
		elementCombo.addActionListener(new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				// removeAllItems during a type change can fire with nothing selected; the null
				// check skips that event.
				if (elementCombo.getSelectedItem() != null)
				{
					//Actually set the value from this component.
					Element element = ((Element) elementCombo.getSelectedItem());
					//set displayed values
					elementIndexField.setValue(Integer.toString(element.getIndex()));
					// The decorator shows the translated element name while the index field keeps
					// the number.
					decoratorDisplayedField.setValue(applicationLanguageInfo.getText(element.getNameKey()));
				}
			}
		});
	}

	@Override
	public String getSelectedChoiceText()
	{
		// Items are Element objects, so the text is looked up by their toString value.
		Object selected = elementCombo.getSelectedItem();
		if (selected != null)
		{
			//We use toString here because we *really* want to get the Enum if it is an Enum. 
			//  Or at least a String.
			return applicationLanguageInfo.getText(selected.toString());
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public void setSelectedChoiceIndex(String value)
	{
		if(value == null)
			return;
		for(int index = 0; index < elementCombo.getItemCount(); index++)
		{
			// Compares against translated item text, so the value passed in must be the same
			// translated text getSelectedChoiceText returns.
			if(value.equals(applicationLanguageInfo.getText(elementCombo.getItemAt(index).toString())))
			{
				elementCombo.setSelectedIndex(index);
				return;
			}
		}
	}

	@Override
	public void finished()
	{
	}

	@Override
	public void setFocus()
	{
	}

	@Override
	public DisplayedField getDisplayedField()
	{
		return decoratorDisplayedField;
	}

	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);

		elementCombo.setEnabled(editable);
	}

	@Override
	public JComponent getComponent()
	{
		return elementCombo;
	}

	@Override
	public Object getActualUIObject()
	{
		return elementCombo;
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
	}

	/**
	 * Method snvtValueChanged.
	 * @param snvtType the new type.
	 */
	public void snvtValueChanged(SnvtType snvtType)
	{
		// Rebuilds the list for the new type; the previous selection is dropped and element 0 is
		// selected.
		Snvt snvt = outlet.createSnvt(snvtType);
		elementCombo.removeAllItems();
		for(Element element : snvt.getElements())
			elementCombo.addItem(element);
		// Throws if the type has no elements, since index 0 does not exist in an empty combo.
		elementCombo.setSelectedIndex(0);
		elementCombo.updatePopupSize();
		// The combo is never text-editable; only listed elements can be chosen.
		elementCombo.setEditable(false);

	}
}

/*
 * Wraps a single action button as a displayed-field UI component for a cell of the PMT table. The
 * constructor builds an InternationalizedButton from the given action and sizes it to its icon. It
 * then centres the button between two horizontal glues in a panel, and both getComponent and
 * getActualUIObject return that panel. The displayed field starts as an inner field that only
 * stores a string, and setDisplayName writes to it unless setDisplayedField has replaced it. Most
 * lifecycle calls do nothing; setEditable enables or disables the button, and setRow forwards the
 * table row to the action.
 */
package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.pmt.actions.AbstractBACnetPmtAction;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ButtonUIComponent implements DisplayedFieldUIComponent
{
	
	private DisplayedField displayedField;
	private LanguageInfo languageInfo;
	private InternationalizedButton button;
    private JPanel        panel;
	private AbstractBACnetPmtAction propertyAction;
	
	/**
	 * Constructor. 
	 */
	public ButtonUIComponent(LanguageInfo languageInfo, AbstractBACnetPmtAction propertyAction)
	{
		this.languageInfo = languageInfo;
		// Starts with a local field holding an empty string, so getDisplayedField and
		// setDisplayName work before any field is assigned.
		this.displayedField = new DecoratorDisplayedField();
		this.propertyAction = propertyAction;

		// Create the proxy button that is returned in the getComponent method. The proxy
        // button displays in the PMT table.
		button = new InternationalizedButton(propertyAction, languageInfo, 2);
		
		// Center the component in the table cell
		Icon icon = button.getIcon();
	    // The button is expected to have an icon. Its width and height become the preferred size,
	    // so the button is no wider than the icon and the glue on each side takes the rest of the
	    // cell width.
	    Dimension preferred = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		button.setPreferredSize(preferred);
		panel = new JPanel();
		// A horizontal BoxLayout with glue before and after the button splits spare space equally
		// on both sides, which centres the button.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(button);
		panel.add(Box.createHorizontalGlue());

	}
	
	@Override
	public void initialize()
	{
		// Do nothing.
	}
	
	@Override
	public void setDisplayedField(DisplayedField displayedField)
	{
		this.displayedField = displayedField;
	}
	
	public void setDisplayName(String displayName)
	{
		// A null name is ignored and the current value stays. Any other string, including an empty
		// one, replaces the value through whichever field is currently set.
		if (displayName != null)
		{
			displayedField.setValue(displayName);
		}
	}
	
	@Override
	public DisplayedField getDisplayedField() 
	{
		return displayedField;
	}
	
	@Override
	public JComponent getComponent()
	{
		return panel;
	}

	@Override
	public void finished()
	{
		// Do nothing
	}

	@Override
	public void update()
	{
		// Do nothing
	}

	@Override
	public void setFocus()
	{
		// Do Nothing
	}

	@Override
	public void setEditable(boolean isEditable)
	{
		// Editability maps directly to whether the button can be clicked.
		button.setEnabled(isEditable);
	}

	@Override
	public Object getActualUIObject()
	{
		return getComponent();
	}

	@Override
	public void setDefinitionMode(SelectionListener selectionListener)
	{
		// Do nothing.
	}

	@Override
	public void highlight(boolean parent, Color color)
	{
		// Do nothing.
	}
	
	/**
	 * A minimal DisplayedField that only stores a string. It has no editor, choices or piece,
	 * accepts every value and character without error, and reports the enclosing component's
	 * language info.
	 */
	private class DecoratorDisplayedField implements DisplayedField
	{
		String value = "";
		
		@Override
		public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction dfui) {}
		@Override
		public EditorType getEditorType() { return null; }
		@Override
		public Object getEditorHint() { return null; }
		@Override
		public DisplayedFieldEditor getDisplayedFieldEditor() { return null; }
		@Override
		public String getValue() { return value; }
		@Override
		public DisplayedFieldError setValue(String value) 
		{
			this.value = value;
			// Null means no validation error, so every value, including null, is accepted as it
			// is.
			return null; 
		}
		@Override
		public boolean hasChoices() { return false; }
		@Override
		public Choices getChoices() { return null; }
		@Override
		public char validate(char c) { return c; }
		@Override
		public DisplayedFieldError validate(String value, EditorType editorType) { return null; }
		@Override
		public DisplayedFieldError validate() { return null; }
		@Override
		public DisplayedFieldError validateFieldStandAlone()  { return null; }

		@Override
		public LanguageInfo getControlProgramLanguageInfo() { return languageInfo; }
		@Override
		public boolean isDefaultValueSetValue()  { return false; }
		@Override
		public boolean isDefaultValueSetOverridden()  { return false; }
		@Override
		public void notificationOfDisplayedFieldChange() {};
		@Override
		public DisplayedFieldPiece getDisplayedFieldPiece() { return null; }
        @Override
        public boolean isValueSetOverridable() { return false; }
	}

    public void setRow(int row) {
        // Only forwards the row; the action given to the constructor holds it.
        propertyAction.setRow(row);    
    }
}

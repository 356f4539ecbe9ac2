package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The DecoratorComponent is used to just provide some text to the label - for example if we want to show the
 * unscheduled input name.
 */
public class DecoratorComponent extends AbstractDisplayedFieldUIComponent {

	/**
	 * The label component
	 */
	private JLabel label;

	/**
	 * The DisplayedField associated with this component.
	 */
	private DisplayedField displayedField;

	/**
	 * Constructs a new decorator component
	 *
	 * @param languageInfo the language information to use.
	 */
	public DecoratorComponent(LanguageInfo languageInfo) {
		// There is no HTML viewer or popup assistant, so any help or popup path in the base class
		// gets nulls here.
		super(languageInfo, null, null);
		this.label = new JLabel();

		// Starts with its own DecoratorDisplayedField, so setDisplayName works before any field is
		// set.
		this.displayedField = new DecoratorDisplayedField(languageInfo);
	}

	/**
	 * Constructs a new decorator component
	 *
	 * @param languageInfo the language information to use.
	 * @param alignment the JLabel alignment to use when rendering.
	 */
	public DecoratorComponent(LanguageInfo languageInfo, int alignment) {
		this(languageInfo);
		this.label.setHorizontalAlignment(alignment);
	}

	/**
	 * Constructs a new decorator component
	 *
	 * @param displayedField the displayed field to render.
	 */
	public DecoratorComponent(DisplayedField displayedField) {
		// The language info is null here as well, so anything that calls
		// getApplicationLanguageInfo on this instance gets null.
		super(null, null, null);
		this.label = new JLabel();
		this.displayedField = displayedField;
	}

	/**
	 * Constructs the user interface component. This allows subclasses to finish construction before
	 * UI setup occurs.  Will only be called once.
	 */
	@Override
	protected void setupUI() {
		// This does nothing as we are not actually displaying anything in a UI.
	}

	/**
	 * Sets the displayed field that should be displayed.
	 *
	 * @param displayedField the displayed field to set.
	 */
	@Override
	public void setDisplayedField(DisplayedField displayedField) {
		// Unlike the other components, the base setter is not called. The field is kept only in
		// this class's own field, which hides the inherited one and is what getDisplayedField
		// returns.
		this.displayedField = displayedField;
	}

	/**
	 * Sets the name to use in this stub.
	 *
	 * @param displayName the name to set.
	 */
	public void setDisplayName(String displayName) {
		// A null name is ignored, so both the field value and the label keep their previous text.
		if (displayName != null) {
			displayedField.setValue(displayName);
			label.setText(displayName);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DisplayedField getDisplayedField() {
		return this.displayedField;
	}

	/**
	 * Gets the JComponent used by this component.
	 *
	 * @return the JComponent.
	 */
	@Override
	public JComponent getComponent() {
		return label;
	}

    public Object getActualUIObject() {
        return getComponent();  // Will return JComponent so we are safe to just use it.
    }

	/**
	 * Finishes this component.  This is called before this component is thrown away
	 * or put into an unusable state.
	 */
	@Override
	public void finished() {
	}

	/**
	 * @inheritDoc
     */
    @Override
    public void update() {
    }

    /**
	 * Sets whether the underlying component is editable or not.  If the component is not editable then
	 * the user will not be able to interact with it.
	 *
	 * @param editable indicates whether the component should be editable or not.
	 */
	@Override
	public void setEditable(boolean editable) {
		// Editability only greys out the label, since a label takes no input anyway.
		label.setEnabled(editable);
	}

    /**
	 * Sets the focus on the editor.  The implementation should make sure the appropriate
	 * editor is active.
	 */
	@Override
	public void setFocus() {
	}

	/**
     * Sets the component to definition mode which means it is hooked up to a definition so just marks as "selectable".
     *
     * @param selectionListener  the SelectionListener that gets notified when a displayed field or UIComponent is selected.
     */
    @Override
    public void setDefinitionMode(SelectionListener selectionListener) {
    }

    /**
     * Highlights this decorator UIComponent.
     *
     * @param isHighlighted whether the displayed field should be highlighted or not..
     * @param highlightColor the color to use to highlight.
     */
    @Override
    public void highlight(boolean isHighlighted, Color highlightColor) {
    }
}

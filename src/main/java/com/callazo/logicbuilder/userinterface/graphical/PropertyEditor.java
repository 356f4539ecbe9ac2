package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;

/**
 * An interface that defines the methods an editor of Displayed Field Items must implement.
 * 
 */
public interface PropertyEditor
{

	/**
	 * Set the internal object of the editor and how the internals are to be used.
	 * 
	 * @param internals the items to be used internally or null for no
	 *   internals at this time
	 * @param isInternalOnly whether or not only the internals should be used
	 *   for editing
	 */
	public abstract void setEditor(DisplayedFieldEditor internals, boolean isInternalOnly);

	/**
	 * Same as the two-argument form, adding whether this field must be set before later editing
	 * can proceed.
	 */
	public abstract void setEditor(DisplayedFieldEditor internals, boolean isInternalOnly,
	  boolean isRequiredForSubsequentEditing);

	/**
	 * Reset the UI of the panel to reflect the internal objects.
	 */
	public abstract void resetPanel();

    /**
     * Redraws the editor. This is typically called after resetPanel or an external change.
     */
    public abstract void repaint();
}

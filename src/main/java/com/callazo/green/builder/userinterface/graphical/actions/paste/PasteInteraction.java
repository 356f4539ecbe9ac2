package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.view.View;

/**
 * Pastes clipboard content into a view of a particular type.
 */
public interface PasteInteraction
{
	/**
	 * Pastes clipboard content into the given view, which must be of the type this interaction
	 * reports.
	 */
	public void paste(View view, boolean mergeLayers);

	/**
	 *  Gets the viewType attribute of the PasteInteraction object
	 *
	 * @return   The viewType value
	 */
	public Class getViewType();

}

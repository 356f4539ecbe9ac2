package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Cell editor event for a {@link TextAreaCellEditor}.
 *
 */
public class TextAreaCellEditorEvent extends EventObject {

	/**
	 * @param source The cell editor which created this event.
	 */
	public TextAreaCellEditorEvent(EventListener source) {
		// The source is the editor that raised the event.
		super(source);
	}

}

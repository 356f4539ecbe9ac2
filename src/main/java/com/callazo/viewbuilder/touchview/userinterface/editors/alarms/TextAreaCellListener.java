package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.util.EventListener;

/**
 * Defines additional events for a {@link TextAreaCellEditor}.
 */
public interface TextAreaCellListener extends EventListener {

    /**
     * An event occurring from the source of the listener.
     *
     * @param evt The event that just occurred.
     */
    public void textAreaCellEventOccurred(TextAreaCellEditorEvent evt);

}

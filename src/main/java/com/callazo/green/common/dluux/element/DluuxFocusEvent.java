package com.callazo.green.common.dluux.element;

import java.awt.Component;
import java.awt.event.FocusEvent;

/**
 * Focus event of a Dluux control, carrying the control's id from the Dluux document.
 */
public class DluuxFocusEvent extends FocusEvent
{
    private final String dluuxId;

    public DluuxFocusEvent(Component source, String dluuxId)
    {
        // Always FOCUS_GAINED; no constructor makes a focus-lost event.
        super(source, FocusEvent.FOCUS_GAINED);
        this.dluuxId = dluuxId;
    }

    /**
     * @return the id of the control in the Dluux document
     */
    public String getDluuxId()
    {
        return dluuxId;
    }
}

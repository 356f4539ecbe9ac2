package com.callazo.green.common.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener that handles every kind of change (insert, remove, attribute change) the
 * same way.
 */
public abstract class DocumentAdapter implements DocumentListener
{
    /**
     * Receives all three kinds of change; e.getType() tells them apart.
     */
    public abstract void actUponChange(DocumentEvent e);

    public void insertUpdate(DocumentEvent e)
    {
        actUponChange(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        actUponChange(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
        actUponChange(e);
    }
}

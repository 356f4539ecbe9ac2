package com.callazo.green.common;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog shown with {@link #showDialog()}: placed over its owner, shown, and (when modal) its
 * result returned once it is closed. The result is {@link #CLOSED} unless the dialog sets
 * another with {@link #setResult(int)}.
 */
public class CJDialogEx extends JDialog
{
    public static final int CLOSED = -1;
    public static final int OK = 0;
    public static final int CANCEL = 2;

    /**
     * showDialog does not reset it, so a dialog shown again returns its earlier result unless it
     * sets a new one.
     */
    private int result = CLOSED;

    public CJDialogEx(Window owner, ModalityType modalityType)
    {
        super(owner, modalityType);
    }

    public CJDialogEx(Window owner)
    {
        this(owner, ModalityType.APPLICATION_MODAL);
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public int getResult()
    {
        return result;
    }

    /**
     * Shows the dialog over its owner. A modal dialog returns when it is closed, with its result;
     * a modeless one returns at once.
     */
    public int showDialog()
    {
        // Placed before it is shown, so it appears at its final position.
        setLocationRelativeTo(getOwner());
        setVisible(true);
        // For a modal dialog this runs only after setVisible returns on closing, so it sees the
        // result the dialog set.
        return result;
    }
}

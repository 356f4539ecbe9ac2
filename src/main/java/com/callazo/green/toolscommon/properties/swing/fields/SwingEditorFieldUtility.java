package com.callazo.green.toolscommon.properties.swing.fields;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The colours and borders the Swing editor fields mark errors with: red for a fatal error, dark
 * yellow for a warning.
 */
public class SwingEditorFieldUtility
{
    /**
     * Taken from a new JTextField when the class loads, so it reflects the look-and-feel active at
     * that moment only.
     */
    public static final Color noErrorTextColor = new JTextField().getForeground();
    public static final Color fatalErrorTextColor = Color.red;
    public static final Color warningErrorTextColor = Color.yellow.darker();
    public static final Border noErrorTextBorder = new JTextField().getBorder();
    /**
     * The empty 1 px inner border keeps the text off the coloured line.
     */
    public static final Border fatalErrorTextBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(fatalErrorTextColor),
            BorderFactory.createEmptyBorder(1, 1, 1, 1));
    public static final Border warningErrorTextBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(warningErrorTextColor),
            BorderFactory.createEmptyBorder(1, 1, 1, 1));

    private SwingEditorFieldUtility()
    {
    }
}

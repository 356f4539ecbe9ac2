package com.callazo.green.config.ui.utility;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns every typed character into lower case before the text field sees it. Text set by the
 * program is not changed.
 */
public class ForceLowerCaseKeyAdapter extends KeyAdapter
{
    @Override
    public void keyTyped(KeyEvent e)
    {
        char c = e.getKeyChar();
        // Only upper-case letters are changed; digits, symbols and control keys pass through as
        // typed.
        if (Character.isUpperCase(c))
            e.setKeyChar(Character.toLowerCase(c));
    }
}

package com.callazo.green.common.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * Tracks, for the whole application, whether the control, shift and alt keys are held down, by
 * watching every key event before it is dispatched.
 */
public class GlobalKeyManager implements KeyEventDispatcher, KeyStateManager
{
    /**
     * Both fields are only touched inside the synchronized static methods.
     */
    private static GlobalKeyManager instance;
    private static boolean installed;

    /**
     * Volatile because the flags are written on the event dispatch thread and may be read on
     * others.
     */
    private volatile boolean controlKeyPressed;
    private volatile boolean shiftKeyPressed;
    private volatile boolean altKeyPressed;

    private GlobalKeyManager()
    {
    }

    /**
     * Starts watching key events (once; later calls return the same manager).
     */
    public static synchronized GlobalKeyManager install()
    {
        if (!installed)
        {
            // The flag keeps the dispatcher from being added more than once.
            installed = true;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(getInstance());
        }
        return instance;
    }

    /**
     * @return the manager; it only sees key events once installed
     */
    public static synchronized GlobalKeyManager getInstance()
    {
        if (instance == null)
        {
            instance = new GlobalKeyManager();
        }
        return instance;
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Every key event resets the flags from its modifiers, so a state missed while another
        // window had the focus is corrected by the next event. Meta counts as control.
        controlKeyPressed = event.isControlDown() || event.isMetaDown();
        shiftKeyPressed = event.isShiftDown();
        altKeyPressed = event.isAltDown();
        // Releasing a modifier clears its flag, whatever the event's modifiers say.
        if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.VK_CONTROL:
                case KeyEvent.VK_META:
                    controlKeyPressed = false;
                    break;
                case KeyEvent.VK_SHIFT:
                    shiftKeyPressed = false;
                    break;
                case KeyEvent.VK_ALT:
                    altKeyPressed = false;
                    break;
                default:
                    break;
            }
        }
        // False lets the event go on to normal dispatch; this class only watches.
        return false;
    }

    public boolean isControlKeyPressed()
    {
        return controlKeyPressed;
    }

    public boolean isShiftKeyPressed()
    {
        return shiftKeyPressed;
    }

    public boolean isAltKeyPressed()
    {
        return altKeyPressed;
    }
}

package com.callazo.green.toolscommon.utility.swing;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Hides the key released events that some window systems send between the repeated key presses of
 * a key held down, so a held key gives one press and, when let go, one release. A release is held back a moment
 * and dropped when a press of the same key follows at once.
 */
public class RepeatingReleasedEventsFixer implements AWTEventListener
{
    /**
     * A press of the same key must follow a release within this many milliseconds for both to be
     * dropped. Every real release is also delayed by it.
     */
    private static final int DELAY_MILLISECONDS = 5;
    private final Map<Integer, Timer> pendingReleases = new HashMap<Integer, Timer>();
    private boolean redispatching;

    public void install()
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Releases still waiting are stopped here and never reach the components.
     */
    public void remove()
    {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        for (Timer timer : pendingReleases.values())
            timer.stop();
        pendingReleases.clear();
    }

    public void eventDispatched(AWTEvent event)
    {
        // The copy sent by redispatch passes through this listener too. Without the flag it would
        // be held back again, endlessly.
        if (redispatching || !(event instanceof KeyEvent))
            return;
        final KeyEvent keyEvent = (KeyEvent) event;
        int keyCode = keyEvent.getKeyCode();
        if (keyEvent.getID() == KeyEvent.KEY_RELEASED)
        {
            // The original release is consumed. Components only see the copy, sent when the timer
            // fires.
            keyEvent.consume();
            Timer timer = new Timer(DELAY_MILLISECONDS, e -> {
                pendingReleases.remove(keyCode);
                redispatch(keyEvent);
            });
            timer.setRepeats(false);
            // A second release of the same key before the timer fires replaces the first one,
            // which is never sent.
            Timer old = pendingReleases.put(keyCode, timer);
            if (old != null)
                old.stop();
            timer.start();
        }
        else if (keyEvent.getID() == KeyEvent.KEY_PRESSED)
        {
            // Press, release, then a press 1 ms later: the release and the second press are both
            // dropped, so listeners see one unbroken hold.
            Timer pending = pendingReleases.remove(keyCode);
            if (pending != null)
            {
                pending.stop();
                keyEvent.consume();
            }
        }
    }

    private void redispatch(KeyEvent original)
    {
        KeyEvent copy = new KeyEvent(original.getComponent(), original.getID(), original.getWhen(), original.getModifiersEx(),
                original.getKeyCode(), original.getKeyChar(), original.getKeyLocation());
        // The timer runs on the event dispatch thread, so the release is dispatched at once.
        redispatching = true;
        try
        {
            original.getComponent().dispatchEvent(copy);
        }
        finally
        {
            redispatching = false;
        }
    }
}

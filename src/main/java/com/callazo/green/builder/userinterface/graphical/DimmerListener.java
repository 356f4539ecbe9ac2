package com.callazo.green.builder.userinterface.graphical;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.Timer;

/**
 * Makes a tool window see-through a while after it loses the focus, and solid again when it gets
 * it back. Whether this happens and the delay (in milliseconds) come from the preferences under
 * the keys given; the dimming is skipped where the window system cannot make windows translucent.
 */
public class DimmerListener implements WindowFocusListener
{
    private static final float DIMMED_OPACITY = 0.5f;

    private final Window window;
    private final PreferencesContainer preferences;
    private final String enabledKey;
    private final String delayKey;
    private final Timer timer;
    private boolean enabled;

    public DimmerListener(Window window, PreferencesContainer preferences, String enabledKey, String delayKey)
    {
        this.window = window;
        this.preferences = preferences;
        this.enabledKey = enabledKey;
        this.delayKey = delayKey;
        // Read once here. After this, only transparencyModified changes it.
        this.enabled = preferences.getPropertyValueBoolean(enabledKey);
        // The delay is a placeholder. The real delay is set on every focus loss.
        this.timer = new Timer(0, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Checked again when the timer fires, in case the window got the focus back or
                // dimming was turned off while waiting.
                if (DimmerListener.this.enabled && !DimmerListener.this.window.isFocused())
                    setOpacity(DIMMED_OPACITY);
            }
        });
        // One-shot: each focus loss dims the window at most once.
        timer.setRepeats(false);
    }

    /**
     * Called when the user turns the dimming on or off; turning it off makes the window solid.
     */
    public void transparencyModified(boolean enabled)
    {
        this.enabled = enabled;
        if (!enabled)
        {
            timer.stop();
            setOpacity(1f);
        }
    }

    public void windowGainedFocus(WindowEvent e)
    {
        timer.stop();
        setOpacity(1f);
    }

    public void windowLostFocus(WindowEvent e)
    {
        if (!enabled)
            return;
        // The delay is read anew each time, so a changed preference applies on the next focus
        // loss. Negative values become 0, e.g. -300 dims at once.
        timer.setInitialDelay(Math.max(0, preferences.getPropertyValueInteger(delayKey)));
        // Restarting drops any pending dim and counts the delay from now.
        timer.restart();
    }

    private void setOpacity(float opacity)
    {
        try
        {
            // Opacity is set only when it differs from the current value.
            if (window.getOpacity() != opacity)
                window.setOpacity(opacity);
        }
        catch (UnsupportedOperationException | java.awt.IllegalComponentStateException e)
        {
            // a decorated window, or no translucency support: the window stays solid
        }
    }
}

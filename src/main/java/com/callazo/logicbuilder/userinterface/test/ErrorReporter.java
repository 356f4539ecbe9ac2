package com.callazo.logicbuilder.userinterface.test;

import java.awt.Window;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the failure of a scripted test action in a message box over the main window (on the
 * event thread) and prints its stack trace.
 */
public class ErrorReporter
{
    private Window parent;

    public ErrorReporter(Window parent)
    {
        this.parent = parent;
    }

    public void report(final Throwable throwable)
    {
        throwable.printStackTrace();
        // The trace prints at once on the calling thread. The dialog is posted to the event
        // thread, so report does not wait for the user.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(parent, String.valueOf(throwable.getMessage()), "Test action failed", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}

/*
 * Implements LockedFileListener by showing a modal information message that names the locked
 * program's file, always on the Swing event thread.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user that the control program just opened is locked from editing (its ZN rules are
 * overridden), so it can be viewed but not changed.
 */
public class LockedFromUserInfoDialog implements LockedFileListener
{
    private JFrame parent;
    private LanguageInfo languageInfo;

    public LockedFromUserInfoDialog(JFrame parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void notifyFileIsLockedFromUser(final ControlProgram currentProgram)
    {
        Runnable show = new Runnable()
        {
            public void run()
            {
                // A missing program or file gives "" as the name, so the message is still shown.
                String name = currentProgram == null || currentProgram.getFile() == null ? "" : currentProgram.getFile().getName();
                JOptionPane.showMessageDialog(parent, languageInfo.getText("control-program-locked-from-user", name),
                                              languageInfo.getText("control-program-locked-from-user-title"), JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // On the event thread the dialog runs at once and blocks the caller until it is closed.
        // From any other thread it is queued, and the caller returns immediately.
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }
}

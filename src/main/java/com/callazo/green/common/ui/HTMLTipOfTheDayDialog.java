package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A modal dialog showing the tips of the day.
 */
public class HTMLTipOfTheDayDialog
{
    private final TipOfTheDay tipOfTheDay;

    public HTMLTipOfTheDayDialog(TipOfTheDay tipOfTheDay)
    {
        this.tipOfTheDay = tipOfTheDay;
    }

    /**
     * Shows the dialog, starting with the next tip, unless there are no tips or (when not forced)
     * the user turned tips at startup off.
     */
    public void show(Component parent, LanguageInfo languageInfo, boolean forceShow)
    {
        if (!tipOfTheDay.shouldShow())
            return;
        if (!forceShow && !tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup())
            return;
        // The owner is the parent if it is a window, else the window containing it, or none when
        // there is no parent.
        Window owner = parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner);
        // Modal, so setVisible below blocks until the Close button disposes the dialog.
        dialog.setModal(true);
        String title = languageInfo == null ? null : languageInfo.getText("tip-of-the-day");
        // A missing title, or the key returned unchanged, falls back to the English title.
        dialog.setTitle(title == null || title.equals("tip-of-the-day") ? "Tip of the Day" : title);
        HTMLTipOfTheDayPanel panel = new HTMLTipOfTheDayPanel(tipOfTheDay, dialog::dispose, languageInfo);
        // The first tip is loaded before the dialog is packed and opened.
        panel.nextTip();
        dialog.getContentPane().add(panel.getMainPanel());
        // Packed before positioning, so the dialog is centred at its final size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
}

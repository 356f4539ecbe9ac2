/*
 * Builds a Swing panel that shows tips one at a time in a read-only HTML pane, with buttons to
 * step back and forward, a Close button and a check box tied to the startup setting. TipOfTheDay
 * keeps the position in the tip sequence; the panel only asks it for the previous or next tip and
 * renders the answer. Closing is passed to the caller's Interaction, so the panel itself disposes
 * nothing. The pane stays empty until nextTip is called for the first time.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipInfo;
import com.callazo.green.common.foundation.tipofday.TipInfo;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows one tip at a time as HTML, with Previous, Next and Close buttons and a check box saying
 * whether tips are shown at startup.
 */
public class HTMLTipOfTheDayPanel
{
    /**
     * Told when the user presses Close.
     */
    public interface Interaction
    {
        void close();
    }

    private final TipOfTheDay tipOfTheDay;
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Created with the HTML content type, so every later setText is parsed as HTML markup rather
     * than shown as plain text.
     */
    private final JEditorPane tipPane = new JEditorPane("text/html", "");
    private final JButton closeButton;
    private final JCheckBox showTipsCheckBox;

    public HTMLTipOfTheDayPanel(TipOfTheDay tipOfTheDay, final Interaction interaction, LanguageInfo languageInfo)
    {
        this.tipOfTheDay = tipOfTheDay;
        tipPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(tipPane);
        scrollPane.setPreferredSize(new Dimension(450, 300));

        // The box starts from the stored startup setting, and each click writes its new state back
        // through the same tip info interaction.
        showTipsCheckBox = new JCheckBox(text(languageInfo, "show-tips-at-startup", "Show tips at startup"),
                tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup());
        showTipsCheckBox.addActionListener(e -> tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(showTipsCheckBox.isSelected()));
        JButton previousButton = new JButton(text(languageInfo, "previous-tip", "Previous Tip"));
        previousButton.addActionListener(e -> show(tipOfTheDay.previousTip()));
        JButton nextButton = new JButton(text(languageInfo, "next-tip", "Next Tip"));
        nextButton.addActionListener(e -> nextTip());
        closeButton = new JButton(text(languageInfo, "close", "Close"));
        // The callback is the only thing Close does; a caller passing a dialog's dispose makes
        // Close end the dialog.
        closeButton.addActionListener(e -> interaction.close());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(previousButton);
        buttons.add(nextButton);
        buttons.add(closeButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(showTipsCheckBox, BorderLayout.WEST);
        south.add(buttons, BorderLayout.EAST);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(south, BorderLayout.SOUTH);
    }

    /**
     * Falls back to the English text when there is no language info, or when the lookup gives
     * null, an empty string or the key itself, which is taken as a missing translation; for
     * example getText("close") returning "close" yields "Close".
     */
    private static String text(LanguageInfo languageInfo, String key, String fallback)
    {
        String text = languageInfo == null ? null : languageInfo.getText(key);
        return text == null || text.isEmpty() || text.equals(key) ? fallback : text;
    }

    /**
     * Shows the next tip.
     */
    public void nextTip()
    {
        show(tipOfTheDay.nextTip());
    }

    /**
     * HTML tips supply their markup, any other tip is shown through toString, and a null tip
     * clears the pane.
     */
    private void show(TipInfo tip)
    {
        if (tip instanceof HTMLTipInfo)
            tipPane.setText(((HTMLTipInfo) tip).getText());
        else
            tipPane.setText(tip == null ? "" : tip.toString());
        // Resets the caret to the start so the new tip is shown from its top rather than wherever
        // the caret was left.
        tipPane.setCaretPosition(0);
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public JButton getCloseButton()
    {
        return closeButton;
    }

    public JCheckBox getShowTipsCheckBox()
    {
        return showTipsCheckBox;
    }
}

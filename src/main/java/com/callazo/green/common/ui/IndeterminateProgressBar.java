package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

/**
 * A progress bar for work of unknown length: it moves to and fro between start and stop.
 */
public class IndeterminateProgressBar
{
    private final JProgressBar progressBar = new JProgressBar();

    public IndeterminateProgressBar(LanguageInfo languageInfo)
    {
        // The language's font is used only when one is given; otherwise the look and feel's font
        // stays.
        if (languageInfo != null && languageInfo.getFont() != null)
            progressBar.setFont(languageInfo.getFont());
    }

    /**
     * @param width the preferred width of the bar
     */
    public IndeterminateProgressBar(LanguageInfo languageInfo, int width)
    {
        this(languageInfo);
        // Only the width is set; the height stays what the look and feel prefers.
        progressBar.setPreferredSize(new Dimension(width, progressBar.getPreferredSize().height));
    }

    public JComponent getComponent()
    {
        return progressBar;
    }

    public void start()
    {
        progressBar.setIndeterminate(true);
    }

    /**
     * Stops the bar and shows it full.
     */
    public void stop()
    {
        progressBar.setIndeterminate(false);
        // Set to the maximum, so a stopped bar shows full rather than empty or at an old value.
        progressBar.setValue(progressBar.getMaximum());
    }
}

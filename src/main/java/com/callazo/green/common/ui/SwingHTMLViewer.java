package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.Map;

/**
 * A help viewer for small help windows (e.g. field help): pages are found like HTMLViewer's, and
 * the viewer follows the application language and keeps a preferred window size.
 */
public class SwingHTMLViewer extends HTMLViewer implements InternationalizationObserver
{
    private LanguageInfo languageInfo;
    private final Dimension preferredSize;

    public SwingHTMLViewer(LanguageInfo languageInfo, String prefix, Map<String, String> translations, Dimension preferredSize)
    {
        super(prefix, translations);
        this.languageInfo = languageInfo;
        // Copied here and in getPreferredSize, so neither the caller's Dimension nor the returned
        // one can change the size held here.
        this.preferredSize = new Dimension(preferredSize);
    }

    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(preferredSize);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Only stores the new language info; nothing is redrawn here.
        this.languageInfo = languageInfo;
    }
}

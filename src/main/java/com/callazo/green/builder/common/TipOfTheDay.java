package com.callazo.green.builder.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipFactory;
import com.callazo.green.common.foundation.tipofday.HTMLTipInfoInteraction;
import com.callazo.green.common.ui.HTMLTipOfTheDayDialog;

import java.awt.Component;
import java.io.File;

/**
 * The graphics builder's tips of the day, read from "app.tips" in the builder's resources folder;
 * which tips were shown is remembered in the user's preferences.
 */
public class TipOfTheDay
{
    private static final String APPLICATION_NAME = "ViewBuilder";
    /**
     * Passed together with APPLICATION_NAME to the tip interaction; the two identify this tip set.
     */
    private static final int TIPS_VERSION = 1;

    private final LanguageInfo languageInfo;
    /**
     * Written out in full because this class has the same simple name.
     */
    private final com.callazo.green.common.foundation.tipofday.TipOfTheDay tips;

    public TipOfTheDay(LanguageInfo languageInfo)
    {
        // Uses app.tips from the builder's resources folder.
        this(getTipsFile(), languageInfo);
    }

    /**
     * Accepts any tips file; the one-argument constructor passes getTipsFile().
     */
    public TipOfTheDay(File tipsFile, LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        this.tips = new com.callazo.green.common.foundation.tipofday.TipOfTheDay(tipsFile,
                new HTMLTipInfoInteraction(APPLICATION_NAME, TIPS_VERSION),
                new HTMLTipFactory(languageInfo, APPLICATION_NAME));
    }

    public static File getTipsFile()
    {
        return new File(PropertyHelper.getViewBuilderResources(), "app.tips");
    }

    /**
     * Whether there are tips to show.
     */
    public boolean shouldShow()
    {
        return tips.shouldShow();
    }

    public void show(Component parent)
    {
        new HTMLTipOfTheDayDialog(tips).show(parent, languageInfo, true);
    }
}

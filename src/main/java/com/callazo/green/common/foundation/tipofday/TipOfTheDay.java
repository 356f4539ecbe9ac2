package com.callazo.green.common.foundation.tipofday;

import com.callazo.green.common.ui.HTMLTipOfTheDayDialog;

import java.awt.Component;
import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The tips of an application, read from its packaged tips file on first use, and the user's
 * settings for them (shown at startup or not, which tip comes next).
 */
public class TipOfTheDay
{
    /**
     * Keeps the user's tip settings.
     */
    public interface TipInfoInteraction
    {
        boolean isEnabledAtStartup();

        void setEnabledAtStartup(boolean enabled);

        /**
         * @return the index of the tip shown last, -1 before the first
         */
        int getLastTipIndex();

        void setLastTipIndex(int index);
    }

    private final File tipsFile;
    private final TipInfoInteraction tipInfoInteraction;
    private final TipOfTheDayReaderWriter.TipFactory tipFactory;
    private List<TipInfo> tips;

    public TipOfTheDay(File tipsFile, TipInfoInteraction tipInfoInteraction, TipOfTheDayReaderWriter.TipFactory tipFactory)
    {
        this.tipsFile = tipsFile;
        this.tipInfoInteraction = tipInfoInteraction;
        this.tipFactory = tipFactory;
    }

    public TipInfoInteraction getTipInfoInteraction()
    {
        return tipInfoInteraction;
    }

    /**
     * @return the tips in file order; none when the file is missing or unreadable
     */
    public synchronized List<TipInfo> getTips()
    {
        // The tips are read once and cached, even when the result is empty. The method is
        // synchronized so concurrent first calls read the file only once.
        if (tips == null)
            tips = tipsFile != null && tipsFile.isFile() ? TipOfTheDayReaderWriter.readTipFile(tipsFile, tipFactory) : Collections.<TipInfo>emptyList();
        return tips;
    }

    /**
     * @return whether there are tips to show
     */
    public boolean shouldShow()
    {
        return !getTips().isEmpty();
    }

    /**
     * @return the tip after the one shown last (the first after the last), remembered as shown;
     *         null when there are no tips
     */
    public TipInfo nextTip()
    {
        return step(1);
    }

    /**
     * @return the tip before the one shown last, remembered as shown; null when there are no tips
     */
    public TipInfo previousTip()
    {
        return step(-1);
    }

    private TipInfo step(int direction)
    {
        List<TipInfo> all = getTips();
        // With no tips, nothing is stored and the last index stays as it was.
        if (all.isEmpty())
            return null;
        int last = tipInfoInteraction.getLastTipIndex();
        // Before any tip (last is -1), previous gives the last tip and next gives the first.
        // Otherwise floorMod wraps around. With 5 tips, next after index 4 gives 0, and previous
        // before 0 gives 4.
        int index = last < 0 && direction < 0 ? all.size() - 1 : Math.floorMod(last + direction, all.size());
        // The index is stored before returning, so the next step continues from this tip.
        tipInfoInteraction.setLastTipIndex(index);
        return all.get(index);
    }

    /**
     * Shows the tips in a dialog over the parent.
     */
    public void show(Component parent)
    {
        new HTMLTipOfTheDayDialog(this).show(parent, null, true);
    }
}

package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.pagebuilders.CMnetGraphicsPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PageNotMadeException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * Utility step to force a graphics rebuild when found.  execute sets the flag,
 * but does not actually do the rebuild.  The two static methods are meant for the owner of the
 * steps to control: call resetFlag before executing the steps, and after that call
 * performRebuildIfNecessary.
 */
public class SetRebuildLegacyGraphicsFlag implements Step
{

    /**
     * Static, so the flag is shared by every instance and persists across steps until resetFlag is
     * called.
     */
    private static boolean needsRebuild;  // flag indicates need for graphics rebuild

    public static void resetFlag()
    {
        needsRebuild = false;
    }

    public static void performRebuildIfNecessary()
    {
        if (needsRebuild)
        {
            String msg = "Reconverting Exec6 graphics files";
            // The progress message appears only if the rebuild is still running after 10,000 ms.
            ProgressThread progressThread = new ProgressThread(msg, 10000L);
            try
            {
                CMnetGraphicsPageBuilder_lvl5.buildGraphicPages();
            }
            catch (PageNotMadeException e)
            {
                // A failed rebuild is logged but does not stop the upgrade.
                CoreDataSession.getRootSession().logError(8100, "Error re-converting Exec6 graphics files.  " + e.getMessage());
            }
            // Not reached if buildGraphicPages throws an unchecked exception, and the message
            // would then still be shown after the delay.
            progressThread.markComplete();
        }
    }

    @Override
    public void execute()
    {
        needsRebuild = true;
    }

    /**
     * Reports the progress message if the work is not complete after the delay.
     */
    private static class ProgressThread extends Thread
    {
        private String progressMsg;
        private long delayTime;
        /**
         * Written by the caller's thread and read by this one; it is not volatile.
         */
        private boolean stepComplete;

        ProgressThread(String msg, long delay)
        {
            progressMsg = msg;
            delayTime = delay;
            stepComplete = false;
            // The thread starts in the constructor, so the delay is counted from construction.
            start();
        }

        @Override
        public void run()
        {
            try
            {
                Thread.sleep(delayTime);
            }
            catch (InterruptedException e)
            {
                // alert that it's all done
            }
            if (!stepComplete)
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage(progressMsg);
            }
        }

        public void markComplete()
        {
            stepComplete = true;
            // The interrupt cuts the sleep short, so the thread ends early without reporting.
            this.interrupt();
        }

    }

}

/*
 * Runs the queued steps in order, removing each from the list before it executes so the list
 * drains as it runs. After each step it records the elapsed nanoseconds, prints and resets the
 * timing, and reports the step complete.
 */
package com.callazo.green.core.upgrade;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ArrayList of Steps.
 */
@SuppressWarnings("serial")
public class StepList extends ArrayList
{
    public void execute()
    {
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Step step = (Step) it.next();

            it.remove();

            long startTime = System.nanoTime();

            step.execute();

            long endTime = System.nanoTime();

            UpgradeUtility.updateTimingFor(step, endTime - startTime);
            UpgradeUtility.printAndResetTimingInfo();

            UpgradeUtility.getUpgradeContext().getReporter().stepComplete();
        }
    }
}

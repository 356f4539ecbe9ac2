package com.callazo.green.discovery.bacnet.progress;

/**
 * Progress reported as completed steps out of a total.
 */
public interface SimpleProgress
{
    int getTotalSteps();
    int getCompletedSteps();

    /** @return the completed part, 0 to 1; 0 while the total is 0 */
    default double getFractionCompleted()
    {
        return getTotalSteps() == 0 ? 0 : (double) getCompletedSteps() / getTotalSteps();
    }
}

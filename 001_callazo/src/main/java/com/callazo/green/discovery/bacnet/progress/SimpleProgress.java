package com.callazo.green.discovery.bacnet.progress;

/**
 * Progress reported as completed steps out of a total.
 */
public interface SimpleProgress
{
    int getTotalSteps();
    int getCompletedSteps();
}

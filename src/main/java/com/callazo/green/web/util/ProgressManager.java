package com.callazo.green.web.util;

/**
 * Status of a long-running task as reported to the web client; getPercentage runs from 0 to 100.
 */
public interface ProgressManager {

    /**
     * Returns a progress message that can indicate
     * the status of a long-running process
     */
    String getMsg();

    /**
     *  0% to 100% completion status
     */
    float getPercentage();

    /**
     * Get string type of interest
     */
    String getProgressType();

    /**
     * Get any custom status to report that is not the number of items done or% complete.
     */
    String getPhaseText();

    /**
     * Check if an error occurred in the progress request
     */
    boolean isErrorExists();

    /**
     * Set flag if there is an error
     */
    void setErrorExists(boolean error);

    /**
     *
     * Indicate if the logic is still busy, or ready, or undefined.
     */
    boolean isBusy();
}

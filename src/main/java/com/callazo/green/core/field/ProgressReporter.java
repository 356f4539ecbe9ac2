package com.callazo.green.core.field;

/**
 * Callers add operations, then for each one begin it, set and update its steps, and mark it
 * complete.
 */
public interface ProgressReporter {
    /**
     * Adds the given number of operations to the list of operations
     * to perform
     * @param operations
     */
    public void addOperations(int operations);

    /**
     * Tells the progress reporter that we are beginning a new operation
     *
     * @param operation
     */
    public void beginOperation(String operation);

    /**
     * Tells the reporter that the current operation has been completed.
     */
    public void operationComplete();

    /**
     * Adds the given value to the total number of steps in the current operation
     *
     * @param totalSteps
     */
    public void setTotalSteps(int totalSteps);

    /**
     * Adds the given number of steps to the steps completed in the current operation
     *
     * @param completedSteps
     */
    public void updateSteps(int completedSteps);

}

/*
 * Tracks progress as a count of operations, each split into steps, and turns it into a fraction
 * and a percentage. Callers add operations, begin one, add its steps, report completed steps and
 * then complete it. Each completion resets the step counters, and completing the last operation
 * resets the whole run.
 */
package com.callazo.green.core.field;

public class PercentProgressReporter implements ProgressReporter {
    protected int operations = 0;
    protected int operationsCompleted;
    protected int steps = 0;
    protected int stepsCompleted = 0;

    String currentOperation;
    public PercentProgressReporter() {
    }

    @Override
    public void addOperations(int operations) {
        this.operations += operations;
    }

    @Override
    public void beginOperation(String operation) {
        this.currentOperation = operation;
    }

    @Override
    public void operationComplete() {
        // Step counts apply only to the current operation, so they are cleared on every
        // completion.
        operationsCompleted++;
        steps = 0;
        stepsCompleted = 0;
        currentOperation = null;
        // When the last operation finishes, both counters return to zero so the next batch starts
        // fresh and getFractionComplete reports 1.
        if(operationsCompleted == operations) {
            operations = 0;
            operationsCompleted = 0;
        }
    }

    @Override
    public void setTotalSteps(int totalSteps) {
        // Adds rather than replaces, so repeated calls within one operation accumulate.
        steps += totalSteps;
    }

    @Override
    public void updateSteps(int updateCount) {
        stepsCompleted += updateCount;
    }

    public float getFractionComplete() {
        // With no operations pending, progress counts as complete.
        if(operations == 0) return ((float) 1);
        double fractionCompleted = (double) operationsCompleted/operations;
        // Steps count as a share of one operation. With 4 operations, 1 completed, 10 steps and 5
        // done, the result is 0.25 + 5/40 = 0.375.
        if(steps != 0) fractionCompleted += (double)stepsCompleted/(operations*steps);
        // Rounds to three decimals, so 2/3 becomes 0.667.
        return (float) Math.round(fractionCompleted*1000)/1000;
    }

    public int getPercentComplete() {
        // 0.375 gives Math.round(37.5) = 38.
        return Math.round(getFractionComplete()*100);
    }

    public int getCompletedStepsInOperation() {
        return stepsCompleted;
    }

    public int getTotalStepsInOperation() {
        return steps;
    }

    public int getCompletedOperations() {
        return operationsCompleted;
    }

    public int getTotalOperations() {
        return operations;
    }

    public String getOperationDescription() {
        return currentOperation;
    }

    /**
     * Unlike operationComplete, this clears everything immediately, whatever progress has been
     * made.
     */
    public void clearProgress() {
        operations = 0;
        operationsCompleted = 0;
        steps = 0;
        stepsCompleted = 0;
        currentOperation = null;
    }
}

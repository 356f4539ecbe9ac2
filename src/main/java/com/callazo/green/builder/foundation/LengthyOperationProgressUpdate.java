package com.callazo.green.builder.foundation;

/**
 * This class enables the program to track the level of progress during a tasks.  Note that it can also be nested
 * so that progress steps can be fed into each other for more exact and clear feedback.
 *
 */
public class LengthyOperationProgressUpdate implements ProgressUpdate {
    /**
     * Total is only ever raised through addToTotalNumberOfSteps and starts at 0, which reads as 0%
     * progress.
     */
    private int myTotalNumberOfSteps;
    private int myCurrentStep = 0;

    private String myStepText = "";// the default is no text

    /**
     * The progress object spawned from this one, if any
     */
    private LengthyOperationProgressUpdate subProgress = null;// the assumption is there is no sub progress until created
    private ProgressUpdate progress = null;


    /**
     * Passing a parent progress links this as the parent's only child, replacing any earlier child
     * without completing it.
     */
    public LengthyOperationProgressUpdate(ProgressUpdate progress) {
        // Link up progress objects to enable nesting of multiple progress objects (i.e. sub-tasks)
        if (progress instanceof LengthyOperationProgressUpdate)
            ((LengthyOperationProgressUpdate) progress).subProgress = this;

        this.progress = progress;
    }

    public void addToTotalNumberOfSteps(int numberOfAdditionalSteps) {
        myTotalNumberOfSteps += numberOfAdditionalSteps;
    }

    public float getCurrentPercentageComplete() {

        // Guards the division below; with no steps declared the result is 0 rather than NaN.
        if (myTotalNumberOfSteps == 0)
            return 0;

        float myCurrentPercent = (float) myCurrentStep / (float) myTotalNumberOfSteps;// exclude sub-progress'

        // When all steps are done, or if we have no sub procedures, there is no reason to continue
        if (myCurrentPercent == 1f ||// base case
                subProgress == null)
            return myCurrentPercent;
        else {
            // There is a sub-progress object!
            float subProgressPercent = subProgress.getCurrentPercentageComplete();
            // A child's fraction fills exactly one parent step. Example: 2 of 4 steps done with
            // the child at 0.5 gives 0.5 + 0.5/4 = 0.625.
            float additionalPercentageToAddToCurrentTask = subProgressPercent / (float) myTotalNumberOfSteps;
            return myCurrentPercent + additionalPercentageToAddToCurrentTask;
        }
    }

    public void stepCompleted() {
        // The running child is finished and detached first, so its partial fraction is not counted
        // again on top of the new step.
        completeSubProgress();

        myCurrentStep++;

        // Overshooting is only reported, not clamped; the percentage can then exceed 1.
        if (myCurrentStep > myTotalNumberOfSteps) {
            System.out.println("Too many progress steps! The total: " + myTotalNumberOfSteps + ", current: " + myCurrentStep + " (this means you've called stepCompleted more times than there are steps)");
            Thread.dumpStack();
        }

        if (progress != null)
            progress.update(this);
    }

    /**
     * Completes and detaches the current sub-progress, if any.
     */
    private void completeSubProgress() {
        if (subProgress != null) {
            subProgress.operationComplete();
            subProgress = null;
        }
    }

    public void setCurrentStepText(String stepText) {
        myStepText = stepText;

        // Tell client about the update
        if (progress != null)
            progress.update(this);
    }

    /**
     * Recursively returns the step text levelsDeep.  For example if levelsDeep is 1 then subprogress's step text will be provided.
     * This can be used to easily print out the current step text of each nested subProgress
     */
    public String getCurrentStepText(int levelsDeep) {
        // Asking deeper than the chain reaches returns the deepest available text instead of
        // failing.
        if (levelsDeep == 0 ||// base case
                subProgress == null)
            return myStepText;
        else {// subProgress != null and levelsDeep != 0
            levelsDeep--;
            return subProgress.getCurrentStepText(levelsDeep);
        }
    }

    public int getMaximumLevelsDeep() {
        if (subProgress == null)
            return 1;
        else {
            return 1 + subProgress.getMaximumLevelsDeep();
        }
    }

    /**
     * This function sets all the progress to 'completed'
     */
    public void operationComplete() {
        // The early return stops repeat completion from sending more updates; a zero-step
        // operation counts as complete from the start.
        if (isOperationComplete())
            return;
        completeSubProgress();

        myCurrentStep = myTotalNumberOfSteps;

        // This already notifies the client, so completion sends two updates.
        setCurrentStepText("");

        // Tell client about the update
        if (progress != null)
            progress.update(this);
    }

    public boolean isOperationComplete() {
        return myCurrentStep >= myTotalNumberOfSteps;
    }

    public LengthyOperationProgressUpdate spawnSubProgress() {
        return new LengthyOperationProgressUpdate(this);

    }

    /**
     * This is a ProgressUpdate Observer
     */
    public void update(LengthyOperationProgressUpdate operationProgress) {
        if (progress != null)
            progress.update(this);
    }

    /**
     * This method returns a textual representation of the progress
     */
    public String toString() {
        return toString(0);
    }

    public String toString(int numberOfStepsDeep) {
        StringBuffer string = new StringBuffer();

        // Add tabs according to how many steps we are in
        for (int i = 0; i < numberOfStepsDeep; i++)
            string.append("   ");

        // The value printed before "%" is a 0..1 fraction, not scaled by 100.
        string.append(numberOfStepsDeep).append("  (").append(myCurrentStep).append("/").append(myTotalNumberOfSteps).append(") = ").append(getCurrentPercentageComplete()).append("% '").append(getCurrentStepText(0)).append("' \n");

        if (subProgress != null)
            string.append(subProgress.toString(numberOfStepsDeep + 1));

        return string.toString();
    }

}

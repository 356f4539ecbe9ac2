package com.callazo.green.config.utility.wizard;

/**
 * Supplies the wizard's step order on demand, so the path can depend on earlier choices.
 */
public interface StepOrderAssistant
{
    /**
     * Takes in the current step and returns the step that should come next. If there is no step to be shown next then it
     * should return null.
     */
    public StepInterface getNextStep(StepInterface currentStep);

    /**
     * Returns true if the step specified is the finish step, so that moving on from it closes / finishes the dialog.
     */
    public boolean isFinishStep(StepInterface step);
}

package com.callazo.green.common.wizard;

/**
 * Supplies the order of the steps of a wizard on demand, so the path can depend on earlier
 * choices.
 */
public interface StepOrderAssistant
{
    /**
     * @param currentStep the step shown, or null for the first step
     * @return the step to show next, or null if there is none
     */
    Step getNextStep(Step currentStep);

    /**
     * @return whether moving on from the step finishes the wizard
     */
    boolean isFinishStep(Step currentStep);
}

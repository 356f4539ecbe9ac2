package com.callazo.green.common.foundation;

/**
 * One step of a wizard, independent of how it is shown: begun when shown, left with next,
 * previous or cancel, each of which may be disabled.
 */
public interface WizardFoundationStep
{
    /**
     * What the steps need from the wizard's user interface.
     */
    public static interface WizardUIInteraction
    {
        /**
         * Copies the values the user entered in the current step into the step.
         */
        public void saveCurrentStepValues();

        /**
         * The title heads the error message shown to the user.
         */
        public void reportError(String error, String title);
    }

    public void beginStep();

    public void next();

    public void previous();

    public void cancel();

    /**
     * These three tell the user interface whether next, previous and cancel may be used at this
     * moment.
     */
    public boolean isNextEnabled();

    public boolean isPreviousEnabled();

    public boolean isCancelEnabled();
}

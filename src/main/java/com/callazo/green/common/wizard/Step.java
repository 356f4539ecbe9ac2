package com.callazo.green.common.wizard;

/**
 * One step of a wizard run by a StepManager.
 */
public interface Step
{
    /**
     * Prepares the step before it is shown.
     *
     * @return false if the step cannot be entered
     */
    boolean start();

    /**
     * Shows the step.
     *
     * @return false if it could not be shown
     */
    boolean displayed();

    /**
     * Accepts what was entered in the step, before the wizard moves on.
     *
     * @return false to stay on the step
     */
    boolean finish();

    /**
     * Told when the user goes back from the step.
     */
    boolean previous();

    /**
     * @return what shows the step (a page path, a panel...)
     */
    Object getUI();

    String getHelpID();

    boolean isCancelable();

    /**
     * Asks the step to stop what it is doing.
     *
     * @return true if it stopped
     */
    boolean cancel();

    /**
     * Returns a key rather than display text.
     */
    String getTitleKey();

    /**
     * Releases what the step holds.
     */
    void close();
}

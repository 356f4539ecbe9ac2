package com.callazo.green.config.utility.wizard;

import com.callazo.green.common.SwingWorker;

import javax.swing.JPanel;

/**
 * One page of the wizard; StepManager calls start, then shows the panel, then displayed, and calls
 * finish before moving on.
 */
public interface StepInterface
{
    /**
     * Called when a step is about to be displayed.
     * This function should perform any initialization work needed.
     *
     * @return true if the step continues, otherwise false.
     */
    public boolean start();

    /**
     * Called when a step is actually displayed, after start and after the initial button states are set.
     *
     * @return true if the step continues, otherwise false.
     */
    public boolean displayed();

    /**
     * Called just before the user moves to the next step. The step should finalize anything it is required to do.
     *
     * @return true if the wizard may move on, otherwise false.
     */
    public boolean finish();

    /**
     * Returns the JPanel that should be shown when the step is displayed.
     */
    public JPanel getPanel();

    /**
     * Returns the SwingWorker instance for this step, or null if there is none.
     */
    public SwingWorker getWorker();

    /**
     * Returns the Help URL.
     * Return empty String for no help.
     */
    public String getHelpID();

    /**
     * Returns true if the step's task can be cancelled, false otherwise.
     */
    public boolean isCancelable();

    /**
     * Invoked when cancel is requested and isCancelable returns true.
     * This should cancel (or start cancelling) whatever task this step is performing.
     * Returns true if the cancel was accepted.
     * When the task has actually stopped the step should call operationHasBeenCanceled() on its StepManager.
     */
    public boolean cancel();
}

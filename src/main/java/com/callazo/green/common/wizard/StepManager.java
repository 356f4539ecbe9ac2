package com.callazo.green.common.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the steps of a wizard: keeps the steps gone through so Previous can go back, asks the order
 * assistant for the next step, and ends the wizard after the finish step or on cancel.
 */
public class StepManager
{
    private final StepOrderAssistant orderAssistant;
    private final List<Step> stepList = new ArrayList<Step>();
    private int currentStepNumber = -1;
    private WizardUI wizardUI;
    private boolean goingForward = true;
    private boolean cancelled;

    /**
     * @param firstStep the step to start with, or null to ask the order assistant for it
     */
    public StepManager(StepOrderAssistant orderAssistant, Step firstStep)
    {
        this.orderAssistant = orderAssistant;
        if (firstStep != null)
            stepList.add(firstStep);
    }

    public void setWizardUI(WizardUI wizardUI)
    {
        this.wizardUI = wizardUI;
    }

    public WizardUI getWizardUI()
    {
        return wizardUI;
    }

    public Step getCurrentStep()
    {
        return currentStepNumber >= 0 && currentStepNumber < stepList.size() ? stepList.get(currentStepNumber) : null;
    }

    public boolean isGoingForward()
    {
        return goingForward;
    }

    public boolean hasCancelled()
    {
        return cancelled;
    }

    /**
     * Shows the first step; the wizard ends at once when there is none.
     */
    public void start()
    {
        if (stepList.isEmpty())
        {
            Step first = orderAssistant.getNextStep(null);
            if (first == null)
            {
                close(false);
                return;
            }
            stepList.add(first);
        }
        currentStepNumber = 0;
        goToStep(stepList.get(0));
    }

    /**
     * Finishes the current step and shows the next one, or ends the wizard after the finish step.
     */
    public void goNext()
    {
        goingForward = true;
        Step step = getCurrentStep();
        if (step == null || !step.finish())
        {
            redisplay(step);
            return;
        }
        if (orderAssistant.isFinishStep(step))
        {
            close(false);
            return;
        }
        Step nextStep;
        if (currentStepNumber + 1 < stepList.size())
        {
            nextStep = stepList.get(currentStepNumber + 1);
        }
        else
        {
            nextStep = orderAssistant.getNextStep(step);
            if (nextStep == null)
            {
                close(false);
                return;
            }
            stepList.add(nextStep);
        }
        currentStepNumber++;
        if (!goToStep(nextStep))
        {
            stepList.remove(currentStepNumber);
            currentStepNumber--;
            redisplay(step);
        }
    }

    /**
     * Goes back to the step shown before the current one.
     */
    public void goPrevious()
    {
        goingForward = false;
        Step step = getCurrentStep();
        if (step == null || currentStepNumber == 0)
        {
            redisplay(step);
            return;
        }
        step.previous();
        while (stepList.size() > currentStepNumber)
            stepList.remove(stepList.size() - 1);
        currentStepNumber--;
        goToStep(stepList.get(currentStepNumber));
    }

    /**
     * Cancels the wizard when the current step lets it.
     */
    public void goCancel()
    {
        Step step = getCurrentStep();
        if (step == null || !step.isCancelable() || step.cancel())
        {
            cancelled = true;
            close(true);
        }
        else
        {
            redisplay(step);
        }
    }

    public void enableNextButton(boolean enable)
    {
        if (wizardUI != null)
            wizardUI.enableNextButton(enable);
    }

    public void enablePreviousButton(boolean enable)
    {
        if (wizardUI != null)
            wizardUI.enablePreviousButton(enable);
    }

    public void enableCancelButton(boolean enable)
    {
        if (wizardUI != null)
            wizardUI.enableCancelButton(enable);
    }

    private boolean goToStep(Step step)
    {
        if (!step.start())
            return false;
        if (wizardUI != null)
        {
            wizardUI.changeStep(step);
            wizardUI.enablePreviousButton(currentStepNumber > 0);
            wizardUI.enableNextButton(true);
            wizardUI.enableCancelButton(step.isCancelable());
            wizardUI.enableHelpButton(step.getHelpID() != null);
        }
        return step.displayed();
    }

    private void redisplay(Step step)
    {
        if (step != null)
            step.displayed();
    }

    private void close(boolean wasCanceled)
    {
        if (wizardUI != null)
            wizardUI.close(wasCanceled, false);
    }
}

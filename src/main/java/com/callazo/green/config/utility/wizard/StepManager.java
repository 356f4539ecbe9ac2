/*
 * Drives a wizard: it keeps a history list of visited steps with an index to the current one, and
 * asks a StepOrderAssistant for each step not yet visited. Next runs the step's finish check, then
 * either closes the dialog on a finish step or moves forward; Previous drops the last entry and
 * returns to the one before it. Each move calls start, swaps the step's panel into the
 * MainWizardPanel, sets the buttons, then calls displayed; a false from either rolls the index
 * back. Cancel is two-phase for cancelable steps: the step is asked to stop, and it reports back
 * through operationHasBeenCanceled. setMainWizardPanel and setWizardDialog must be called before
 * start.
 */
package com.callazo.green.config.utility.wizard;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;

import java.util.LinkedList;

public class StepManager implements CancelMechanism
{
    private static final CJTrace trace = new CJTrace(StepManager.class);

    /**
     * Steps on the path taken; index currentStepNumber is the shown step, and an entry can sit
     * after it if a forward move failed.
     */
    private LinkedList stepList = new LinkedList();
    private int currentStepNumber = 0;
    /**
     * Set before each move, so a step's start can call isGoingForward to tell the direction.
     */
    private boolean isGoingForward;
    private boolean hasBeenCancelled = false;
    private boolean isCancelEnabled = true;
    /**
     * Set by the step through operationHasBeenCanceled once its task has stopped; goToStep clears
     * it along with hasBeenCancelled.
     */
    private boolean hasActuallyStopped = false;
    private WizardDialog wizardDialog;
    private MainWizardPanel wizardPanel;
    private StepOrderAssistant orderAssistant;

    public StepManager(StepOrderAssistant orderAssistant)
    {
        this.orderAssistant = orderAssistant;
    }

    public void addStep(StepInterface step)
    {
        stepList.add(step);
    }

    public void setMainWizardPanel(MainWizardPanel wizardPanel)
    {
        this.wizardPanel = wizardPanel;
    }

    public void setWizardDialog(WizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
    }
    
	public WizardDialog getWizardDialog() 
	{
		return wizardDialog;
	}

    public void start()
    {
        // Makes Enter press Next in the dialog.
        wizardDialog.getRootPane().setDefaultButton(wizardPanel.getNextButton());

        StepInterface nextStep;
        if (stepList.isEmpty())
        {
            // Passing null asks the assistant for the first step.
            nextStep = orderAssistant.getNextStep(null);
            stepList.add(nextStep);
        }
        else
        {
            nextStep = (StepInterface)stepList.getFirst();
        }
        goToStep(nextStep);
    }

    public void goNext()
    {
        isGoingForward = true;

        StepInterface step = getCurrentStep();
        if (step != null && step.finish())
        {
            if (orderAssistant.isFinishStep(step))
            {
                closeAppropriately();
            }
            else
            {
                StepInterface nextStep;
                try
                {
                    // Reuses an entry left by an earlier failed move; otherwise the
                    // IndexOutOfBoundsException means the assistant must supply the step, which is
                    // appended. Example: list [A, B], current 0, B refused to start; the next
                    // press of Next reads B at index 1 instead of asking again.
                    nextStep = (StepInterface)stepList.get(currentStepNumber+1);
                }
                catch (IndexOutOfBoundsException indexOutOfBounds)
                {
                    nextStep = orderAssistant.getNextStep(step);
                    stepList.add(nextStep);
                }
                currentStepNumber++;
                if (!goToStep(nextStep))
                {
                    // The appended step stays in the list for the next attempt.
                    currentStepNumber--;
                }
            }
        }
    }

    public void goPrevious()
    {
        isGoingForward = false;

        StepInterface step = getCurrentStep();
        if (step != null)
        {
            // The list normally ends with the current step, so removing the last entry pops it; on
            // failure it is put back and the index restored. Previous is disabled at index 0 by
            // updatePreviousButton.
            Object removedStep = stepList.removeLast();   // remove the current step
            try
            {
                currentStepNumber--;
                if (!goToStep((StepInterface)stepList.get(currentStepNumber)))
                {
                    currentStepNumber++;
                    stepList.addLast(removedStep);
                }
            }
            catch (IndexOutOfBoundsException indexOutOfBounds)
            {
                if(trace.general)
                {
                	trace.error("Error getting previous step:" + indexOutOfBounds.getMessage());
                }
            }
        }
    }

    public void goCancel()
    {
        if(!isCancelEnabled)
        {
            //Don't try to do anything related to the cancel button as
            //it will cause confusion to the user and will more than likely cancel the dialog.
            return;
        }
        
        // A step that cannot cancel, or one already stopped, closes the dialog at once with
        // CANCEL.
        if (!getCurrentStep().isCancelable() || hasActuallyStopped)
        {
            wizardDialog.close(WizardDialog.CANCEL);
        }
        else
        {
            if (getCurrentStep().cancel())
            {
                hasBeenCancelled = true;
                // This also clears isCancelEnabled, so further cancel requests are ignored until a
                // new step is shown.
                enableCancelButton(false);
            }
        }
    }

    public boolean isGoingForward()
    {
        return isGoingForward;
    }

    private void closeAppropriately()
    {
        // if the current step is cancelable, and if it has been cancelled by the user, and if the step is saying it had stopped then run the cancel code.
        if (getCurrentStep().isCancelable() && hasBeenCancelled && hasActuallyStopped)
        {
            wizardDialog.close(WizardDialog.CANCEL);
        }
        else
        {
            wizardDialog.close(WizardDialog.OK);
        }
    }

    public boolean hasCancelled()
    {
        return hasBeenCancelled;
    }

    public void operationHasBeenCanceled()
    {
        hasActuallyStopped = true;
        // Refreshes the Next label and enables Next so the user can leave the stopped step; on a
        // finish step that leads to closeAppropriately returning CANCEL.
        updateNextFinishOrCloseButton();
        enableNextButton(true);
    }

    public String getNextButtonLabelText()
    {
        return wizardPanel.getNextButton().getText();
    }

    public StepInterface getCurrentStep()
    {
        StepInterface step = null;

        if (currentStepNumber < stepList.size())
        {
            step = (StepInterface)stepList.get(currentStepNumber);
        }

        return step;
    }

    public void enablePreviousButton(boolean enable)
    {
        if (wizardPanel != null)
        {
            wizardPanel.enablePreviousButton(enable);
        }
    }

    public void enableNextButton(boolean enable)
    {
        if (wizardPanel != null)
        {
            wizardPanel.enableNextButton(enable);
        }
    }

    public void enableCancelButton(boolean enable)
    {
        if (wizardPanel != null)
        {
            wizardPanel.enableCancelButton(enable);
            isCancelEnabled = enable;
        }
    }

    public void enableHelpButton(boolean enable)
    {
        if (wizardPanel != null)
        {
            wizardPanel.enableHelpButton(enable);
        }
    }

    /**
     * Instance fields, but still compile-time constants, so they can serve as case labels below.
     */
    public final int NEXT = 1;
    public final int FINISH = 2;
    public final int CLOSE = 3;

    private void updateNextButton(int state)
    {
        if (wizardPanel == null)
        {
            return;
        }

        switch (state)
        {
            case FINISH:
                wizardPanel.setNextButtonText("Finish", 'F');
                break;
            case CLOSE:
                wizardPanel.setNextButtonText("Close", 'F');
                break;
            default:    // case NEXT:
                wizardPanel.setNextButtonText("Next >", 'N');
                break;
        }
    }

    private boolean goToStep(StepInterface step)
    {
        // A null step from the assistant throws a NullPointerException here, which is reported as
        // false so the caller rolls its index back.
        try
        {
            // Cancel flags are reset first so each step starts uncancelled; a false from start
            // leaves the old panel in place.
            hasActuallyStopped = false;
            hasBeenCancelled = false;
            if (!step.start())
            {
                return false;
            }

            wizardPanel.changePanel(step.getPanel(), step.getHelpID());
            setInitialButtonState();

            if (!step.displayed())
            {
                return false;
            }

            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void setInitialButtonState()
    {
        enableCancelButton(true);
        updateButtons();
    }

    public void updateButtons()
    {
        updateNextFinishOrCloseButton();
        updatePreviousButton();
        updateNextButton();
    }

    private void updateNextFinishOrCloseButton()
    {
        StepInterface step = getCurrentStep();

        if (step == null)
        {
            return;
        }
        // A cancelable finish step shows Close and a plain finish step shows Finish; otherwise the
        // label looks one step ahead and shows Finish only when that next step is a cancelable
        // finish step.
        if (orderAssistant.isFinishStep(step))
        {
            if (step.isCancelable())
            {
                updateNextButton(CLOSE);
            }
            else
            {
                updateNextButton(FINISH);
            }
        }
        else
        {
            // Asks the assistant again just to pick the label; the result is not added to
            // stepList.
            StepInterface nextStep = orderAssistant.getNextStep(step);
            if (nextStep == null)
            {
                updateNextButton(NEXT);
            }
            else if (orderAssistant.isFinishStep(nextStep) && nextStep.isCancelable())
            {
                updateNextButton(FINISH);
            }
            else
            {
                updateNextButton(NEXT);
            }
        }
    }

    private void updatePreviousButton()
    {
        if (currentStepNumber == 0)
        {
            enablePreviousButton(false);
        }
        else
        {
            StepInterface step = getCurrentStep();
            // Previous is off on a cancelable finish step as well as on the first step.
            if (orderAssistant.isFinishStep(step) && step.isCancelable())
            {
                enablePreviousButton(false);
            }
            else
            {
                enablePreviousButton(true);
            }
        }
    }

    private void updateNextButton()
    {
        StepInterface step = getCurrentStep();
        // A cancelable step keeps Next off until operationHasBeenCanceled or a call to
        // enableNextButton turns it on.
        if (step.isCancelable())
        {
            enableNextButton(false);
        }
        else
        {
            enableNextButton(true);
        }
    }
}

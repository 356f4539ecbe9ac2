/*
 * Keeps the selected state of the grouped buttons in step with the foundation's run mode. Each
 * button's action carries a run mode, and on every run-mode change each button is marked selected
 * when its mode matches the current one.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.actions.SetRunModeAction;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class
RunModeButtonGroup extends ButtonGroup
                            implements RunMode.RunModeObserver
{
    /**
     * The same RunMode object it observes, kept for the matching test.
     */
    private RunMode runMode;

    public RunModeButtonGroup(ConfigMainFrame configMainFrame)
    {
        runMode = configMainFrame.getSiteBuilderController().getFoundation().getRunMode();
        configMainFrame.getSiteBuilderController().getFoundation().getRunMode().addRunModeObserver(this, true);
    }

    public void updateLook()
    {
        Enumeration buttons = getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton button = (AbstractButton)buttons.nextElement();
            // Every button in the group must carry a SetRunModeAction, or this cast fails.
            SetRunModeAction buttonAction = ((SetRunModeAction)button.getAction());

            if (runMode.isMatchingRunMode(buttonAction.getRunMode()))
                button.setSelected(true);
            else
                button.setSelected(false);
        }
    }

    public void runModeChanged(RunMode.Mode newMode)
    {
        // The new mode argument is unused; updateLook rereads the state from runMode.
        updateLook();
    }
}

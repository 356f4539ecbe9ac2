/*
 * Lets the program exit only when it is not busy, and hands the shutdown step to the BuilderUI
 * given at construction.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.interaction.ExitInteraction;

public class SwingExitInteraction implements ExitInteraction
{
    private BuilderUI builder;

    public SwingExitInteraction()
    {
        // The default constructor always throws; a BuilderUI is required.
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public SwingExitInteraction(BuilderUI builder)
    {
        this.builder = builder;
    }

    public boolean confirmExit(boolean exitingWhileBusy)
    {
        if (!exitingWhileBusy)
            return true;

        return false;
    }

    public boolean aboutToExit()
    {
        // Returns whatever BuilderUI.shutdownInterface reports, unchanged.
        return builder.shutdownInterface();
    }

}

package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.ExitInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;

import javax.swing.ImageIcon;

/**
 * Actuator that exits the program.
 *
 */
public class ExitActuator extends ActuatorAbstract
{

    // implements Actuator ////////////

    public String getTitleResourceKey()
    {
        return "file.exit";
    }

    public ImageIcon getIcon()
    {
        return VbImage.BLANK.getIcon();
    }


    // end implements Actuator ////////


    private boolean restartOnExit = false;
    private SaveViewActuator saveActuator = null;

    private ExitActuator() {}

    public ExitActuator(SaveViewActuator saveActuator) {
        this.saveActuator = saveActuator;
    }

    /**
     * Exit the program by calling System.exit(100), or System.exit(102) when a restart is requested.
     * Also provides interactions for aborting the exit if the user decides not to quit.
     */
    public void activate(ViewDirector viewDirector, ExitInteraction exitInteraction,
                         CloseViewInteraction closeInteraction, SaveViewInteraction saveInteraction)
    {

        // Exit happens only after the user confirms and every view closes; if either is cancelled,
        // the method returns and the program keeps running.
        if (exitInteraction.confirmExit(false) && CloseViewActuator.closeAllViews(viewDirector, saveActuator,
                closeInteraction, saveInteraction)) {
            exitInteraction.aboutToExit();
            // The exit code tells the launching process whether to restart: 102 asks for a
            // restart, and 100 means a normal exit.
            if (restartOnExit) {
                System.exit(102);
            } else {
                System.exit(100);
            }
        }
    }

    /**
     * Sets the restartOnExit flag. A restart may be initiated only when the program exits. Therefore this flag
     * is set to true before System.exit is called to indicate that System.exit is being called to restart the program.
     *
     * @param restart
     */
    public void setRestartOnExit(boolean restart)
    {
        // This only records the choice; the restart takes effect on the next successful call to
        // activate.
        this.restartOnExit = restart;
    }
}

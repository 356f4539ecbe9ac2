package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramAction;

/**
 * Thrown when attempting to alter a Control Program except when in ControlProgramAction.execute().
 */
public class AlteringOutsideOfRunActionException extends RuntimeException
{
    /**
     * The message names ControlProgramAction through getSimpleName(), so it follows a rename of
     * that class.
     */
    public AlteringOutsideOfRunActionException()
    {
        super("Attempted to alter Control Program contents outside of " + ControlProgramAction.class.getSimpleName() +
              ".execute().");
    }
}

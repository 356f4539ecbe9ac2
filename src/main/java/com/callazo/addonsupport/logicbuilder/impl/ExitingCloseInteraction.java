package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.CloseInteractionForAddOns;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

/**
 * Closes every control program when an add-on quits the application: like an add-on close, no
 * one is asked and nothing is saved.
 */
public class ExitingCloseInteraction implements CloseControlProgramService.CloseAllInteraction
{
    public CloseControlProgramService.CloseInteraction getCloseInteraction()
    {
        // Each call gives a new add-on close interaction, so no program prompts anyone while the
        // application quits.
        return new CloseInteractionForAddOns();
    }

    public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram)
    {
        // Returns no serialize-out interaction, because nothing is saved on exit: the close
        // interaction always answers no.
        return null;
    }
}

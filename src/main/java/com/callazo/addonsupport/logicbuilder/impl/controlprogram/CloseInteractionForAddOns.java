package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;

/**
 * Close interaction used when an add-on closes a control program: the add-on decides about
 * saving before it closes, so nobody is asked and unsaved changes are dropped.
 */
public class CloseInteractionForAddOns implements CloseControlProgramService.CloseInteraction
{
    public int promptToSaveControlProgram(ControlProgram controlProgram, boolean doingAll)
    {
        // Answers without asking. When closing all programs it answers NO_ALL, so the same answer
        // covers every remaining program.
        return doingAll ? NO_ALL : NO;
    }

    public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
    {
        // nothing is saved here
    }

    public String getLastEditedBy()
    {
        // No last editor is given, since this close never saves.
        return null;
    }
}

/*
 * Builds a control program manager from the four collaborators it needs, passing them through
 * unchanged.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.FileServices;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import org.jetbrains.annotations.NotNull;

public class ControlProgramManagerFactory {
    @NotNull
    public ControlProgramManagerImpl createControlProgramManager(@NotNull FileServices fileServices,
                                                      @NotNull ReferenceObjectFactory referenceObjectFactory,
                                                      @NotNull ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                      @NotNull ControlProgramLord controlProgramLord) {
        // Each call makes a new manager; no instance is kept or shared by this factory.
        return new ControlProgramManagerImpl(fileServices, referenceObjectFactory, controlProgramViewInfoLord, controlProgramLord);
    }
}

package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

/**
 * Passes on the program's report of whether the rate changed to setModified, together with the
 * constant category 8.
 */
public class SetExecutionRateService {

    /**
     * Method setExecutionRate: sets the execution rate of the control program
     *
     * @param newExecutionRate the new execution rate of the Control Program.
     */
    public void setExecutionRate(final ControlProgram controlProgram, final long newExecutionRate) {
        boolean modified = controlProgram.setExecutionRate(newExecutionRate);
        // Passes on the program's "changed" result, so setting the same rate again can report the
        // program as unmodified.
        controlProgram.setModified(modified, Modifiable.OTHER);
    }
}

/*
 * Binds BaseAction to ControlProgram, so a harness can read the program passed to execute while
 * execute blocks waiting for completion.
 */
package com.callazo.logicbuilder.userinterface.test.javascript;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramActionResult;

public class JScriptControlProgramAction extends BaseAction<ControlProgram> implements ControlProgramActionResult<Object> {

    public JScriptControlProgramAction(AtomicBooleanAbstraction hasInitialized, WaitAbstraction waitAbstraction) {
        super(hasInitialized, waitAbstraction);
    }

    /**
     * Returns null until execute stores the program, and again after execute returns.
     */
    public ControlProgram getControlProgram() {
        return this.getType();
    }
}

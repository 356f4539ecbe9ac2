/*
 * Builds reference objects for control programs and for logic blocks. Each real reference gets the
 * one action executor given to the constructor, while the "unreal" variants take no program, block
 * or executor.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;

import org.jetbrains.annotations.NotNull;

public class ReferenceObjectFactory {

    @NotNull
    private ControlProgramActionExecutor controlProgramActionExecutor;

    public ReferenceObjectFactory(@NotNull ControlProgramActionExecutor controlProgramActionExecutor) {
        this.controlProgramActionExecutor = controlProgramActionExecutor;
    }

    public LogicReference create(
            ControlProgram controlProgram,
            @NotNull LogicBlock logicBlock) {
        // Only the logic block is marked @NotNull; the control program parameter carries no such
        // annotation.
        return new LogicReferenceImpl(controlProgram, logicBlock, controlProgramActionExecutor);
    }

    public LogicReference createUnrealLogicReference() {
        // Built with no arguments, so it is tied to no program or block.
        return new UnrealLogicReference();
    }

    public ControlProgramReference create(
            @NotNull ControlProgram controlProgram) {
        // A new reference object on each call, even for the same program.
        return new ControlProgramReferenceImpl(controlProgram, controlProgramActionExecutor);
    }

    public ControlProgramReference createUnrealControlProgramReference() {
        return new UnrealControlProgramReference();
    }
}

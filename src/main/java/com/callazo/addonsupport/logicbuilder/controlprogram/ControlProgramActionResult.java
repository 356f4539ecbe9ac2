package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

/**
 * An action that is executed on a specific control program and returns a result.
 */
public interface ControlProgramActionResult<R> {
    /**
     * Same as ControlProgramAction but hands a value of type R back to the runAction caller.
     */
    R execute(@NotNull ControlProgram controlProgram) throws ActionException;
}

package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

/**
 * An action that is executed on a specific control program.
 */
public interface ControlProgramAction {
    /**
     * Runs against one control program; failures are reported by throwing ActionException.
     */
    void execute(@NotNull ControlProgram controlProgram) throws ActionException;
}

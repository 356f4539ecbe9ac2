/*
 * A placeholder ControlProgramReference: callers can test isReal first, and any action run on it
 * fails at once with an ActionException, so no action code is ever invoked.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramActionResult;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Stands for "no control program" (for example when none is active). It has no file, is never
 * modified, and refuses to run actions.
 */
public class UnrealControlProgramReference implements ControlProgramReference {
    /**
     * Returning false lets callers tell this placeholder apart from a reference to an open
     * program.
     */
    public boolean isReal() {
        return false;
    }

    @Nullable
    public File getFile() {
        return null;
    }

    public boolean isModified() {
        return false;
    }

    /**
     * The action is never called, so no result of type R is produced; the thrown message includes
     * actionName in quotes.
     */
    public <R> R runAction(@NotNull ControlProgramActionResult<R> action, @NotNull String actionName) throws ActionException {
        throw new ActionException("There is no control program to run \"" + actionName + "\" on");
    }

    /**
     * Fails the same way as the overload that returns a result.
     */
    public void runAction(@NotNull ControlProgramAction action, @NotNull String actionName) throws ActionException {
        throw new ActionException("There is no control program to run \"" + actionName + "\" on");
    }
}

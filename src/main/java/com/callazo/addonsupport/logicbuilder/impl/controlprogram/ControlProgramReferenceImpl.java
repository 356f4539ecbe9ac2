/*
 * Serves as a lightweight handle to one foundation control program, letting API callers query its
 * file and modified state and run actions against it. Actions are not run here but handed to the
 * action executor, together with the wrapped program and a description.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramActionResult;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.io.File;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlProgramReferenceImpl implements ControlProgramReference {
    @NotNull
    private ControlProgram controlProgram;
    @NotNull
    private ControlProgramActionExecutor controlProgramActionExecutor;

    public ControlProgramReferenceImpl(@NotNull ControlProgram controlProgram, @NotNull ControlProgramActionExecutor controlProgramActionExecutor) {
        this.controlProgram = controlProgram;
        this.controlProgramActionExecutor = controlProgramActionExecutor;
    }
    /**
     * Always true here; the manager falls back to separately created unreal references when
     * nothing is active.
     */
    public boolean isReal(){return true;}

    public ControlProgram getControlProgram(){return controlProgram;}

    @Override
    public <R> R runAction(@NotNull ControlProgramActionResult<R> controlProgramAction, @NotNull String actionDescription) throws ActionException {
        // Both overloads pass the wrapped program to the executor; this one returns the action's
        // result, while the other returns nothing.
        return controlProgramActionExecutor.execute(controlProgram,controlProgramAction, actionDescription);
    }

    @Override
    public void runAction(@NotNull ControlProgramAction controlProgramAction, @NotNull String actionDescription) throws ActionException {
        controlProgramActionExecutor.execute(controlProgram,controlProgramAction, actionDescription);
    }

    @Override
    @Nullable
    public File getFile() {
        // Null when the program has no file, as the annotation allows.
        return controlProgram.getFile();
    }

    @Override
    public boolean isModified() {
        return controlProgram.isModified();
    }

    @Override
    public boolean equals(Object that) {
        // Reflection compares every instance field, so two references are equal when their wrapped
        // programs and executors are equal; hashCode uses the same fields to stay consistent with
        // this.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "ControlProgramReference: " + controlProgram.getTitle();
    }
}

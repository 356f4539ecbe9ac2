package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A handle to a control program; the document itself is reached only inside runAction.
 */
public interface ControlProgramReference {
    /**
     * False for a program with no backing document, whose getFile returns null.
     */
    boolean isReal();

    /**
     * Gets the file this control program is connected to.
     *
     * @return The control program's file or null if the control program isn't real.
     */
    @Nullable
    File getFile();

    boolean isModified();

    <R> R runAction(@NotNull ControlProgramActionResult<R> action, @NotNull String actionName) throws ActionException;

    /**
     * The actionName labels the action; errors inside it surface as ActionException.
     */
    void runAction(@NotNull ControlProgramAction action, @NotNull String actionName) throws ActionException;
}

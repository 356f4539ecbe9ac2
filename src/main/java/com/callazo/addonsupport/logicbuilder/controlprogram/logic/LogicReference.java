/*
 * Handle to a Logic that runs work on it through named actions, with or without a result, and
 * reports whether it is real.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

public interface LogicReference {
    boolean isReal();

    <R> R runAction(@NotNull LogicActionResult<R> action, @NotNull String actionName) throws ActionException;

    void runAction(@NotNull LogicAction action, @NotNull String actionName) throws ActionException;
}

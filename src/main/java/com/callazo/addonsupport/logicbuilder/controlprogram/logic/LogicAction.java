/*
 * Callback run against a Logic; it may throw ActionException, which LogicReference.runAction also
 * declares.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

public interface LogicAction {
    void execute(@NotNull Logic logic) throws ActionException;
}

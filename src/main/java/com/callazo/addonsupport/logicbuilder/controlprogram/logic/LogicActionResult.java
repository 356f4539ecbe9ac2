/*
 * Like LogicAction but returns a value, whose type R becomes the return type of
 * LogicReference.runAction.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

public interface LogicActionResult<R> {
    R execute(@NotNull Logic logic) throws ActionException;
}

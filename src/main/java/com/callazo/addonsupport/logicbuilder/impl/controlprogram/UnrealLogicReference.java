/*
 * A placeholder LogicReference: isReal reports false, and both runAction overloads throw an
 * ActionException naming the requested action instead of calling it.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicActionResult;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import org.jetbrains.annotations.NotNull;

/**
 * Stands for "no logic page" (for example when no control program is active); it refuses to run
 * actions.
 */
public class UnrealLogicReference implements LogicReference {
    /**
     * Callers can check this before running an action and so avoid the exception.
     */
    public boolean isReal() {
        return false;
    }

    /**
     * No value of type R is ever returned; the message puts actionName in double quotes.
     */
    public <R> R runAction(@NotNull LogicActionResult<R> action, @NotNull String actionName) throws ActionException {
        throw new ActionException("There is no logic to run \"" + actionName + "\" on");
    }

    public void runAction(@NotNull LogicAction action, @NotNull String actionName) throws ActionException {
        throw new ActionException("There is no logic to run \"" + actionName + "\" on");
    }
}

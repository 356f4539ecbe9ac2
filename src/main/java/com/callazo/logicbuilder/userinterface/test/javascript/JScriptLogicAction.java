/*
 * Binds BaseAction to Logic; getLogic exposes the item handed to execute while it waits.
 */
package com.callazo.logicbuilder.userinterface.test.javascript;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicActionResult;

public class JScriptLogicAction extends BaseAction<Logic> implements LogicActionResult<Object> {

    public JScriptLogicAction(AtomicBooleanAbstraction hasInitialized, WaitAbstraction waitAbstraction) {
        super(hasInitialized, waitAbstraction);
    }

    /**
     * Null outside an execute call, since BaseAction clears the item afterwards.
     */
    public Logic getLogic() {
        return this.getType();
    }
}

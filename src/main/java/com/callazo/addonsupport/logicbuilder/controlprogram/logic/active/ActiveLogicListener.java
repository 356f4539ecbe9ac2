/*
 * Listener callbacks for changes to which logic is active: one names the newly active logic and
 * the control program containing it, the other reports that none is.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.active;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.listener.Listener;

import org.jetbrains.annotations.NotNull;

public interface ActiveLogicListener extends Listener
{
    void logicMadeActive(@NotNull ControlProgramReference controlProgramContaining, @NotNull LogicReference logicAdded);

    void noLogicActive();
}

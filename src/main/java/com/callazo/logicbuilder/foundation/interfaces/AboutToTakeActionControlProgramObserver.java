/*
 * Callbacks fired before a control program is saved or closed; only aboutToClose returns a
 * boolean.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.ControlProgram;

public interface AboutToTakeActionControlProgramObserver
{
	public void aboutToSave(ControlProgram controlProgram);
	public boolean aboutToClose(ControlProgram controlProgram);
}

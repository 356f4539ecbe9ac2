/*
 * Receives notice when a ControlProgram is opened, closed or saved, and when its modified flag
 * changes.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.ControlProgram;

public interface ControlProgramObserver
{
	public void controlProgramOpened( ControlProgram controlProgram );
	public void controlProgramClosed( ControlProgram controlProgram );
	public void controlProgramSaved( ControlProgram controlProgram );
	public void controlProgramModifiedFlagChanged( ControlProgram controlProgram );
}

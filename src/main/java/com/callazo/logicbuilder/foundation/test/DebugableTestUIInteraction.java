/*
 * Lets a test step read and replace the current control program held by the UI.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.logicbuilder.foundation.ControlProgram;

public interface DebugableTestUIInteraction {
	public ControlProgram getCurrentControlProgram();
	
	public void setCurrentControlProgram(ControlProgram controlProgram);

}

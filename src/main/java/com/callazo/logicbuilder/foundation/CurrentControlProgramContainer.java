/*
 * Gives access to whichever control program an implementer treats as current.
 */
package com.callazo.logicbuilder.foundation;

public interface CurrentControlProgramContainer {
	
	public ControlProgram getCurrentControlProgram();

}

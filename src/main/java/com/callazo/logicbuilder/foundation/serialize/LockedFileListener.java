package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * This interface provides notification to a listener whenever a save file operation
 * using an exclusive lock was attempted against a currently locked file.
 *
 */
public interface LockedFileListener
{
	/**
	 * Notifies the listener that the program was not saved.  If the listener is able to attempt to fix the
	 * problem, it could call saveAs if this derives from an open, or if this is just a save, then it could
	 * present a new save as dialog.
	 * @param currentProgram the program that was being saved
	 */
	public void notifyFileIsLockedFromUser(ControlProgram currentProgram);
}

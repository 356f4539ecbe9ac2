/*
 * Lets a caller switch dialog editing on or off and read its current state.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

public interface UseDialogEditingInteraction
{
	public void useDialogEditing(boolean shouldUseDialogEditing);
	public boolean isUsingDialogEditing();
}

/*
 * Extends BasicEditor with one boolean-returning save variant, saveWithNoUndoRedoToken.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

public interface NoTokenSaveEditor extends BasicEditor
{
	public boolean saveWithNoUndoRedoToken();

}

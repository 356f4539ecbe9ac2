/*
 * Callbacks that PreferencesDirector invokes on a preference change: the first two receive the
 * director so its flags can be read, and the last three receive only the new setting.
 */
package com.callazo.green.builder.userinterface.graphical;

/** Implements the canonical observer pattern. */
public interface PreferencesModifiedObserver {
	public abstract void languageFontAssociationModified( PreferencesDirector preferencesDirector );

	public abstract void showWorkSpaceModified( PreferencesDirector preferencesDirector );

	public abstract void toolPropertyTransparencyModified( boolean newValue );

	public abstract void entityPropertyTransparencyModified( boolean newValue );

	public abstract void systemWindowTransparencyModified( boolean newValue );
}

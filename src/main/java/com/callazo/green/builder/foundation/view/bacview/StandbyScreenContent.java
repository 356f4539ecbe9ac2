/*
 * Supplies the standby screen: an empty row array and the name "standby" for both linking and
 * display. It is not a system screen and cannot be renamed or deleted. No password is required,
 * that level cannot be edited, and the screen reports the not-predefined compiler type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class StandbyScreenContent extends ScreenContentAbstract {
	
	public static final String SCREEN_NAME = "standby";

	// standby screen
	private static final BacviewRow[]	BACVIEW2_CONTENT = {	}  ;

	// --- constructor	-----------------------------------------------------------------------
	public StandbyScreenContent(BacviewView view) {
		// The same shared empty array is used whatever the view's type.
		content = BACVIEW2_CONTENT;
		screenName = SCREEN_NAME;
		screenDisplayName = SCREEN_NAME;
	}
	
	// --- public methods -------------------------------------------------------------------
	public boolean isSystemScreen() {
		return false;
	}

	public boolean isNameEditable() {
		return false;
	}

	public boolean isScreenDeletable() {
		return false;
	}
		
	public boolean isPasswordLevelEditable() {
		return false;
	}
	
	/**
	 * Same value as the base default. With isPasswordLevelEditable false, the screen always stays
	 * at the none level.
	 */
	public Integer getPasswordLevel() {
		return BacviewConstants.PASSWORD_LEVEL_NONE;
	}
	
	public int getCompilerScreenType() { return CompilerConstants.NOT_PREDEFINED_SCREEN; }

}

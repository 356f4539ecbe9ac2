/*
 * Supplies the home screen: an empty row array and the name "home" for both linking and display.
 * It is not a system screen, cannot be renamed or deleted, and reports the not-predefined compiler
 * type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class HomeScreenContent extends ScreenContentAbstract {

	private static final BacviewRow[]	BACVIEW2_CONTENT = {
		} ;
	
	public static final String SCREEN_NAME = "home";

	// --- constructor ---------------------------------------------------------
	public HomeScreenContent(BacviewView view) {
		// The same shared empty array is used whatever the view's type.
		content = BACVIEW2_CONTENT;
		screenName = SCREEN_NAME;
		screenDisplayName = SCREEN_NAME;
	}
	
	// --- public methods ---------------------------------------------------------
	public boolean isSystemScreen() {
		return false;
	}

	public boolean isNameEditable() {
		return false;
	}

	public boolean isScreenDeletable() {
		return false;
	}
	public int getCompilerScreenType() { return CompilerConstants.NOT_PREDEFINED_SCREEN; }
	

}

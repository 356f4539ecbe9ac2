/*
 * Supplies the login screen layout, a password prompt in both view types. Only the type-2 layout
 * adds OK and CANCEL screen links on function keys 1 and 2. It is a system screen named "LOGIN"
 * that cannot be renamed or deleted. Its password level cannot be edited and stays at the
 * inherited none level.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class LoginScreenContent extends ScreenContentAbstract {

	// login screen
	private static final BacviewRow[]	BACVIEW2_CONTENT = {
			new BacviewRow("Admin or User"),
			new BacviewRow("Password: [****]"),
			new BacviewRow(""),
			new BacviewRow(
					new Bacview2ScreenLinkControl("",  "  OK   ", null, true, BacviewConstants.FUNCTION_KEY.KEY_1),
					new Bacview2ScreenLinkControl("", "CANCEL ", null, true, BacviewConstants.FUNCTION_KEY.KEY_2)
					),
		} ;

	private static final BacviewRow[]	BACVIEW1_CONTENT = {
			new BacviewRow("Admin or User"),
			new BacviewRow("Password: [****]"),
		} ;

	//--- constructor -----------------------------------------------------------------------
	public LoginScreenContent(BacviewView view) {
		// Any view type other than 1 or 2 leaves content null.
		if (view.getBacviewType()==2) {
			content = BACVIEW2_CONTENT;
		} else 	if (view.getBacviewType()==1) {
			content = BACVIEW1_CONTENT;
		}
		screenName = "LOGIN";
		screenDisplayName = screenName;
	}

	//--- public methods --------------------------------------------------------------------
	public boolean isSystemScreen() {
		return true;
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
	 * The compiler identifies this as the predefined login screen by this type.
	 */
	public int getCompilerScreenType() { return CompilerConstants.LOGIN; }

}

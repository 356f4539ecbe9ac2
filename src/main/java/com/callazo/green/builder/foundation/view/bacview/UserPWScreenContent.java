/*
 * Supplies the screen for viewing and setting the user password. Both layouts show the prompt and
 * end in a "Prev" link. Type 2 adds a blank row and binds the link to function key 1, while type 1
 * uses the plain link control. It is a system screen named "USERPW" at a fixed admin password
 * level that cannot be edited, renamed or deleted.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class UserPWScreenContent extends ScreenContentAbstract {

	/**
	 * The password field shows four blank characters, unlike the login screen's masked "[****]".
	 */
	private static final BacviewRow[]	BACVIEW2_CONTENT = {
		new BacviewRow("View/Set User"),
		new BacviewRow("Password: [    ]"),
		new BacviewRow(""),
		new BacviewRow(" ", new Bacview2ScreenLinkControl("", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1))
		} ;

	private static final BacviewRow[]	BACVIEW1_CONTENT = {
		new BacviewRow("View/Set User"),
		new BacviewRow("Password: [    ]"),
		new BacviewRow("  ",  new BacviewScreenLinkControl("", "Prev", null, true))
		} ;

	// --- constructor ---------------------------------------------------------------------
	public UserPWScreenContent(BacviewView view) {
		// Any view type other than 1 or 2 leaves content null.
		if (view.getBacviewType()==2) {
			content = BACVIEW2_CONTENT;
		} else 	if (view.getBacviewType()==1) {
			content = BACVIEW1_CONTENT;
		}
		screenName = "USERPW";
		screenDisplayName = screenName;
	}

	// --- public methods -----------------------------------------------------------------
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
	 * Requiring admin with the level locked means only admin-level users reach this screen.
	 */
	public Integer getPasswordLevel() {
		return BacviewConstants.PASSWORD_LEVEL_ADMIN;
	}

	public int getCompilerScreenType() { return CompilerConstants.USERPW; }

}

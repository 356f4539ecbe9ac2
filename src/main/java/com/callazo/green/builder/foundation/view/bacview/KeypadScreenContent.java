/*
 * Supplies the fixed keypad configuration screen, with a different row layout for view types 2 and
 * 1. Each layout ends in a "Prev" screen link. The screen is a system screen named "KEYPAD",
 * cannot be renamed or deleted, needs the admin password level, and maps to the keypad compiler
 * type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class KeypadScreenContent extends ScreenContentAbstract {

	// key pad screen
	private static final BacviewRow[]	BACVIEW2_CONTENT = {
		new BacviewRow("--------- Keypad Configuration ---------"),
		new BacviewRow("   Inactivity Timeout:[ 10]  minutes"),
		new BacviewRow("   BACnet Write Priority:  0"),
		new BacviewRow(" ", new Bacview2ScreenLinkControl("", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),
		} ;

	/**
	 * The type-1 layout uses the plain link control, which takes no function key.
	 */
	private static final BacviewRow[]	BACVIEW1_CONTENT = {
			new BacviewRow("Keypad Config"),
			new BacviewRow("Timeout Setting"),
			new BacviewRow("  [ 10] minutes"),
			new BacviewRow("BACnet Write"),
			new BacviewRow("Priority:[16]"),
			new BacviewRow(" ", new BacviewScreenLinkControl("",  "Prev", null, true)),
			} ;

	public static final String SCREEN_NAME = "KEYPAD";

	// --- constructor ----------------------------------------------------------
	public KeypadScreenContent(BacviewView view) {
		// For any view type other than 1 or 2, content keeps the inherited null.
		if (view.getBacviewType()==2) {
			content = BACVIEW2_CONTENT;
		} else 	if (view.getBacviewType()==1) {
			content = BACVIEW1_CONTENT;
		}
		screenName = SCREEN_NAME;
		screenDisplayName = SCREEN_NAME;
	}

	// --- public methods -----------------------------------------------------------
	public boolean isSystemScreen() {
		return true;
	}

	public boolean isNameEditable() {
		return false;
	}

	public boolean isScreenDeletable() {
		return false;
	}

	public Integer getPasswordLevel() {
		return BacviewConstants.PASSWORD_LEVEL_ADMIN;
	}

	/**
	 * Overrides the base's not-predefined type, so the compiler treats this screen as the
	 * predefined keypad screen.
	 */
	public int getCompilerScreenType() { return CompilerConstants.KEYPAD; }

}

/*
 * Supplies the local schedule screen. Unlike the static layouts of the other screens, its rows are
 * built anew on each construction by a per-type method. The link name is "SCHED" while users see
 * "LOCAL SCHED". It is a system screen at admin password level that cannot be renamed or deleted.
 * It reports one footer line, has hotkeys that cannot be edited, and maps to the local-schedule
 * compiler type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class LocalScheduleScreenContent extends ScreenContentAbstract {

	// --- constants ------------------------------------------------
	public static final String SCREEN_NAME = "SCHED";
	
	// --- constructor -----------------------------------------------
	public LocalScheduleScreenContent(BacviewView view) {
		// Any view type other than 1 or 2 leaves content null.
		if (view.getBacviewType()==2) {
			content = initializeBacview2Content(view);
		} else 	if (view.getBacviewType()==1) {
			content = initializeBacview1Content(view);
		}
		screenName = SCREEN_NAME;
		screenDisplayName = "LOCAL SCHED";
	}

	// --- private methods -------------------------------------------
	private BacviewRow[] initializeBacview2Content(BacviewView view){
		// Four rows: a title, a blank row, a notice that no preview is shown, and a "Prev" link on
		// function key 1.
		return  new BacviewRow[]{
			new BacviewRow("       Schedule Editing Screens"),
			new BacviewRow(""),
			new BacviewRow("        No preview available..."),
			new BacviewRow("  ", new Bacview2ScreenLinkControl("", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),
		};
	}
	/**
	 * The type-1 screen is a single empty row.
	 */
	private BacviewRow[] initializeBacview1Content(BacviewView view){
		BacviewRow[] localBacviewRows = {
			new BacviewRow(""),
		};

		return localBacviewRows;
	}

	// --- public methods --------------------------------------------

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

	public boolean isHotkeyEditable() { return false; }
	/**
	 * Returns a fixed 1 rather than the inherited footerLineCount field, which stays 0.
	 */
	public int getFooterLineCount() { return 1; }
	public int getCompilerScreenType() { return CompilerConstants.LOCAL_SCHEDULE; }
	
}

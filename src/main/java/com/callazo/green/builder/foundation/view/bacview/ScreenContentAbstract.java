/*
 * Gives every screen content class its defaults. Subclass constructors assign the protected
 * content, name and line-count fields, and subclasses override only the flags that differ.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public abstract class ScreenContentAbstract implements ScreenContent {
	
	/**
	 * Stays null unless a subclass constructor assigns a layout, and getContent then returns null.
	 */
	protected BacviewRow[]	content = null;
	/**
	 * returns the onscreen content
	 */
	public BacviewRow[] getContent() { return content; }
	
	/**
	 * Both names default to "untitled". A subclass that sets only screenName keeps "untitled" as
	 * its display name.
	 */
	protected String screenName = "untitled";
	public String getScreenName() { return screenName; }
	
	protected String screenDisplayName = "untitled";
	public String getScreenDisplayName() { return screenDisplayName; }
	
	public boolean isSystemScreen() { return false; }
	public boolean isNameEditable() { return false; }
	public boolean isScreenDeletable() { return false; }

	protected int headerLineCount = 0;
	public int getHeaderLineCount() { return headerLineCount; }
	
	protected int footerLineCount = 0;
	public int getFooterLineCount() { return footerLineCount; }
	
	/**
	 * By default a screen's password level and hotkey can be edited and no password is required.
	 */
	public boolean isPasswordLevelEditable() { return true; }
	public Integer getPasswordLevel() { return BacviewConstants.PASSWORD_LEVEL_NONE; }
	
	public boolean isHotkeyEditable() { return true; }
	
	
	public int getCompilerScreenType() { return CompilerConstants.NOT_PREDEFINED_SCREEN; }

}

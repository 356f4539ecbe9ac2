package com.callazo.green.builder.foundation.view.bacview;

/**
 * Describes the fixed rows and editing rules a predefined screen gives to its screen object.
 */
public interface ScreenContent {
	
	/**
	 * used to return the base content of a screen, ie, the text and controls that it contains.
	 */
	public BacviewRow[] getContent();

	/**
	 * the name of this screen for linking purposes
	 */
	public String getScreenName();

	/**
	 * this is the name that is displayed to the user
	 */
	public String getScreenDisplayName();

	public boolean isSystemScreen();
	public boolean isNameEditable();
	public boolean isScreenDeletable();
	
	public int getHeaderLineCount();
	public int getFooterLineCount();
	
	public int getCompilerScreenType();
	
	public boolean isPasswordLevelEditable();
	public Integer getPasswordLevel();
	
	public boolean isHotkeyEditable();

}

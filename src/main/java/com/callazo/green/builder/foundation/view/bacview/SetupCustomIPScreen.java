/*
 * Builds a screen by copying the layout, line counts, edit and delete flags, system flag, password
 * settings and hotkey flag from SetupCustomIPScreenContent. It then names the screen "SETUP"
 * instead of the content's own name "IP".
 */
package com.callazo.green.builder.foundation.view.bacview;

public class SetupCustomIPScreen extends BacviewScreen {
	public SetupCustomIPScreen(BacviewView bacview) {
		super(bacview.getBacviewDisplayConstants(), bacview.getViewsDefaultStyle().getFont());

		ScreenContent content = new SetupCustomIPScreenContent(bacview);
		setContent(content.getContent());
		setHeaderLineCount(content.getHeaderLineCount());
		setFooterLineCount(content.getFooterLineCount());
		setIsNameEditable(content.isNameEditable());
		setIsScreenDeleteable(content.isScreenDeletable());
		setIsSystemScreen(content.isSystemScreen());
		setIsPasswordLevelEditable(content.isPasswordLevelEditable());
		setPasswordLevel(content.getPasswordLevel());
		setIsHotkeyEditable(content.isHotkeyEditable());
		// this screen is named after the main SETUP screen
		setName("SETUP");
	}

}

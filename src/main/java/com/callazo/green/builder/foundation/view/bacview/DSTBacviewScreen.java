package com.callazo.green.builder.foundation.view.bacview;

/**
 * The definition of a DST screen for a Bacview which also contains the control for the screen.
 */
public class DSTBacviewScreen extends BacviewScreen {
	public DSTBacviewScreen(BacviewView view) {
		super(view.getBacviewDisplayConstants(), view.getViewsDefaultStyle().getFont());

        ScreenContent screenContent = new DSTScreenContent(view);

        setContent(screenContent.getContent());
        setHeaderLineCount(screenContent.getHeaderLineCount());
        setFooterLineCount(screenContent.getFooterLineCount());
        setIsNameEditable(screenContent.isNameEditable());
        setIsScreenDeleteable(screenContent.isScreenDeletable());
        setIsSystemScreen(screenContent.isSystemScreen());
        setIsPasswordLevelEditable(screenContent.isPasswordLevelEditable());
        setPasswordLevel(screenContent.getPasswordLevel());
        setIsHotkeyEditable(screenContent.isHotkeyEditable());

		// Set the name of this screen to the generic screen style name.
		setName("DST");
	}
}

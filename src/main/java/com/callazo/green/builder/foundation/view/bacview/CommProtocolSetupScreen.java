package com.callazo.green.builder.foundation.view.bacview;

/**
 * The definition of a protocol setup screen for a Bacview
 */
public class CommProtocolSetupScreen extends BacviewScreen {
	public CommProtocolSetupScreen(BacviewView view) {
		// Uses the owning view's display constants and default font, so the screen matches the
		// view it belongs to.
		super(view.getBacviewDisplayConstants(), view.getViewsDefaultStyle().getFont());

        // Each attribute is copied from the content object; these include the fixed admin password
        // level and the one-line footer defined by CommProtocolSetupScreenContent.
        ScreenContent screenContent = new CommProtocolSetupScreenContent(view);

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
		setName("PROTOCOL SETUP");
	}
}

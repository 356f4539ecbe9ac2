package com.callazo.green.builder.foundation.view.bacview;

/**
 * The definition of a Clockset screen for a Bacview
 */
public class ClocksetBacviewScreen extends BacviewScreen {
	public ClocksetBacviewScreen(BacviewView view) {
		// The display constants and the default font come from the owning view, so the screen's
		// size and font match its Bacview type.
		super(view.getBacviewDisplayConstants(), view.getViewsDefaultStyle().getFont());

        // All attributes are copied from the content object in turn; any attribute added to
        // ScreenContent must also be copied here, or the screen keeps the BacviewScreen default.
        ScreenContent screenContent = new ClocksetScreenContent(view);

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
		setName("CLOCKSET");
	}
}

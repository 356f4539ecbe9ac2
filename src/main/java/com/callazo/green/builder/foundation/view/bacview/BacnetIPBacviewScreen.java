/*
 * Builds the BACnet IP screen object for a view by creating BacnetIPScreenContent for that view
 * and copying its rows, header and footer counts, editability flags and password level into this
 * screen.
 */
package com.callazo.green.builder.foundation.view.bacview;

/**
 * This class represents a BacnetIPScreen Bacview screen.
 */
public class BacnetIPBacviewScreen extends BacviewScreen
{
    /**
     * Creates the screen for the given Bacview view.
     */
    public BacnetIPBacviewScreen(BacviewView view)
    {
        super(view.getBacviewDisplayConstants(), view.getViewsDefaultStyle().getFont());
        ScreenContent screenContent = new BacnetIPScreenContent(view);
        setContent(screenContent.getContent());
        setHeaderLineCount(screenContent.getHeaderLineCount());
        setFooterLineCount(screenContent.getFooterLineCount());
        setIsNameEditable(screenContent.isNameEditable());
        setIsScreenDeleteable(screenContent.isScreenDeletable());
        setIsSystemScreen(screenContent.isSystemScreen());
        setIsPasswordLevelEditable(screenContent.isPasswordLevelEditable());
        setPasswordLevel(screenContent.getPasswordLevel());
        setIsHotkeyEditable(screenContent.isHotkeyEditable());

        // Matches BacnetIPScreenContent.SCREEN_NAME, so the screen's name agrees with the content
        // it was built from.
        setName("IP");
    }
}

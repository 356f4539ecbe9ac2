package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
 * A default screen content creator, which also provides the default values.
 */
public class DefaultScreenContent extends ScreenContentAbstract {
	/**
	 * Constructor.
	 * @param view			The parent BacviewView to contain this screen.
	 */
	public DefaultScreenContent(BacviewView view) {
        // This empty array is shared by all default screens, and a new screen starts with no rows.
        content = BACVIEW_CONTENT;

        // The display name is null, unlike the system screens, which set it to the screen name.
        screenName = "untitled";
        screenDisplayName = null;
    }

	/**
	 * Returns false because this screen is not a system screen.
	 */
	@Override
	public boolean isSystemScreen() {		return false;						}

	/**
	 * Returns true because the name of this screen can be edited.
	 */
	@Override
	public boolean isNameEditable() {		return true;						}

	/**
	 * Returns true because this screen can be deleted.
	 */
	@Override
	public boolean isScreenDeletable() {	return true;						}

	/**
	 * Returns a constant from the CompilerConstants class that represents this type of screen.
	 * @return a constant from the CompilerConstants class that represents this type of screen.
	 */
    @Override
    public int getCompilerScreenType() {
        // This constant marks a user-defined screen, as opposed to the predefined system screens.
        return CompilerConstants.NOT_PREDEFINED_SCREEN;
    }

	/**
	 * Class constants
	 */

	private static final BacviewRow[] BACVIEW_CONTENT = {};
}

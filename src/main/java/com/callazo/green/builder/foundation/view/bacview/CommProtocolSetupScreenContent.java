package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
 * The protocol setup Screen content & attributes creator.
 */
public class CommProtocolSetupScreenContent extends ScreenContentAbstract {
	/**
	 * Constructor.
	 * @param view			The parent BacviewView to contain this screen.
	 */
	public CommProtocolSetupScreenContent(BacviewView view) {
        // The view is stored but never read within this class.
        this.view = view;

        // Only Bacview type 2 gets rows; every other type leaves content null, so callers must
        // handle a null content array.
        if (view.getBacviewType() == 2)
            content = BACVIEW2_CONTENT;
        else
            content = null;


        screenName = "PROTOCOL SETUP";
    }

	/**
	 * Returns true always because this screen is a system screen and cannot be deleted by the user.
	 */
	@Override
	public boolean isSystemScreen() {		return true;					}

	/**
	 * Returns false because the name of this screen cannot be changed by the user.
	 */
	@Override
	public boolean isNameEditable() {		return false;					}

	/**
	 * Returns false because this screen cannot be deleted by the user.
	 */
	@Override
	public boolean isScreenDeletable() {	return false;					}

    /**
	 * Returns false because this screen's password level cannot be changed by the user.
	 */
	@Override
	public boolean isPasswordLevelEditable() {	return false;					}

    /**
	 * Returns the default password level for this display type.
	 * @return The default password level for this display type.
	 */
    @Override
    public Integer getPasswordLevel() {		return BacviewConstants.PASSWORD_LEVEL_ADMIN;	}

	/**
	 * Returns false because this screen cannot be assigned a Hot Key.
	 * @return false
	 */
    @Override
    public boolean isHotkeyEditable() {		return false;					}

	/**
	 * Returns the number of lines in the footer.
	 *
	 * @return The number of lines in the footer.
	 */
	@Override
	public int getFooterLineCount() {	return 1;						}

	/**
	 * Returns a constant from the CompilerConstants class that represents this type of screen.
	 * @return a constant from the CompilerConstants class that represents this type of screen.
	 */
    @Override
    public int getCompilerScreenType() {
        // This screen reports the BACNET_ROUTER compiler type, not a protocol setup constant; the
        // compiler identifies the screen by this value, not by its name.
        return CompilerConstants.BACNET_ROUTER;
    }

	/**
	 * Class constants
	 */

    private BacviewView view = null;

    /**
     * This static array is shared by every instance, and because Java arrays are mutable, changing
     * a row here changes it for all protocol setup screens.
     */
    private static final BacviewRow[] BACVIEW2_CONTENT = {
            new BacviewRow (new Object[] {"---------- BACNet MS/TP Setup ----------"}),
            new BacviewRow (new Object[] {"   Station ID:   3   Master Node:[Y]"}),
            new BacviewRow (new Object[] {"   Max Master: 127   Master Frames: 10"}),
            new BacviewRow (new Object[] { "  ",
                                            new Bacview2ScreenLinkControl(
                                                    "", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1)})
    };
}

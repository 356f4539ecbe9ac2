package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
 * The COMM Screen content & attributes creator.
 */
public class CommScreenContent extends ScreenContentAbstract {
	/**
	 * Constructor.
	 * @param view			The parent BacviewView to contain this screen.
	 */
	public CommScreenContent(BacviewView view) {
        // Content is only built for Bacview type 2; for other types it is left unset.
        if (view.getBacviewType() == 2) {
            // Exec6 chooses one builder and every other setting chooses the other; at present both
            // return the same rows.
            if (view.getAdvancedScreensSetting() == BacviewView.AdvancedScreensSetting.Exec6)
                content = initializeBacview2Exec6Content(view);
            else
                content = initializeBacview2ExecBContent(view);
        }

        // SCREEN_NAME is public, so other code may refer to the COMM screen by this constant;
        // changing it changes the name everywhere it is used.
        screenName = SCREEN_NAME;
        screenDisplayName = screenName;
	}

    /**
     * A new CommProtocolSetupScreen is built on every call, so each COMM screen owns its own
     * linked setup screen.
     */
    private BacviewRow[] initializeBacview2Exec6Content(BacviewView view) {
        // right now we're just going to put in the static text for the screen.
        return new BacviewRow[] {
            new BacviewRow (new Object[] {"------- Open Protocol Port Setup -------"}),
            new BacviewRow (new Object[] {"Protocol:[BACnet]  Type: 485   Data: 8"}),
            new BacviewRow (new Object[] {"  Stop: 1   Parity: None    Baud: 38400"}),

            new BacviewRow (new Object[] {
                    " ",
                    new Bacview2ScreenLinkControl("","Prev",null,true, BacviewConstants.FUNCTION_KEY.KEY_1),
                    "    ",
                    new Bacview2ScreenLinkControl("","Protocol Setup",new CommProtocolSetupScreen(view),
                            false, BacviewConstants.FUNCTION_KEY.KEY_2)
            })
        };
    }

    private BacviewRow[] initializeBacview2ExecBContent(BacviewView view) {
        // right now we're just going to put in the static text for the screen.
        return new BacviewRow[] {
            new BacviewRow (new Object[] {"------- Open Protocol Port Setup -------"}),
            new BacviewRow (new Object[] {"Protocol:[BACnet]  Type: 485   Data: 8"}),
            new BacviewRow (new Object[] {"  Stop: 1   Parity: None    Baud: 38400"}),

            new BacviewRow (new Object[] {
                    " ",
                    new Bacview2ScreenLinkControl("", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1),
                    "    ",
                    new Bacview2ScreenLinkControl("", "Protocol Setup", new CommProtocolSetupScreen(view),
                            false, BacviewConstants.FUNCTION_KEY.KEY_2)
            })
        };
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
	 * Returns a constant from the CompilerConstants class that represents this type of screen.
	 * @return a constant from the CompilerConstants class that represents this type of screen.
	 */
    @Override
    public int getCompilerScreenType() {
        // The compiler identifies this screen through this constant.
        return CompilerConstants.COMM;
    }

	/**
	 * Class constants
	 */

    public static final String SCREEN_NAME	= "COMM";
}

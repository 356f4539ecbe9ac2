package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
 * The Clockset Screen content & attributes creator.
 */
public class ClocksetScreenContent extends ScreenContentAbstract {
	/**
	 * Constructor.
	 * @param view			The parent BacviewView to contain this screen.
	 */
	public ClocksetScreenContent(BacviewView view) {
        // Content stays unset when the Bacview type is neither 1 nor 2.
        if (view.getBacviewType() == 2)
            content = initializeBacview2Content( view );
        else if (view.getBacviewType() == 1)
            content = initializeBacview1Content( view );

        // The name is set whatever the type, so even a screen with no content has a name.
        screenName = "CLOCKSET";
        screenDisplayName = screenName;
	}

    /**
     * Create the contents of this screen for a Bacview 2 device by directly defining the values.
     */
    private BacviewRow[] initializeBacview2Content(BacviewView view) {
        // right now we're just going to put in the static text for the screen.
        return new BacviewRow[] {
            new BacviewRow (new Object[] {"  Set Current Time/Date (24 hr clock)   "}),
            new BacviewRow (new Object[] {"  Time (hh:mm:ss):   [22]: 02 : 12"}),
            new BacviewRow (new Object[] {"  Date (dd-mmm-yy):   01 - Nov - 05"}),
            new BacviewRow (new Object[] {
                    " ",
                    new Bacview2ScreenLinkControl("","Prev",null,true, BacviewConstants.FUNCTION_KEY.KEY_1),
                    "    ",
                    new Bacview2ScreenLinkControl("","DST",new DSTBacviewScreen(view),false, BacviewConstants.FUNCTION_KEY.KEY_2)
            })
        };
    }

    /**
     * Create the contents of this screen for a Bacview 1 device by directly defining the values.
     */
    private BacviewRow[] initializeBacview1Content(BacviewView view) {
        // right now we're just going to put in the static text for the screen.
        return new BacviewRow[] {
            new BacviewRow (new Object[] {"Date (dd-mmm-yy)"}),
            new BacviewRow (new Object[] {"[15]- Nov - 05  "}),
            new BacviewRow (new Object[] {"  ============"}),
            new BacviewRow (new Object[] {"Time (hh:mm:ss)"}),
            new BacviewRow (new Object[] {" 22 : 35 : 40   "}),
            new BacviewRow (new Object[] {
                    new BacviewScreenLinkControl("","Prev",null,true),
                    "   ",
                    new BacviewScreenLinkControl("","DST",new DSTBacviewScreen(view),false)
            })
        };
    }

    // Interface Implementations - ScreenContent

	/**
	 * Returns true always because this screen is a system screen and cannot be deleted by the user.
	 */
	@Override
	public boolean isSystemScreen() {
		// This returns true regardless of Bacview type.
		return true;
	}

	/**
	 * Returns false because the name of this screen cannot be changed by the user.
	 */
	@Override
	public boolean isNameEditable() {
		return false;
	}

	/**
	 * Returns false because this screen cannot be deleted by the user.
	 */
	@Override
	public boolean isScreenDeletable() {
		return false;
	}

    /**
	 * Returns a constant from the CompilerConstants class that represents this type of screen.
	 * @return a constant from the CompilerConstants class that represents this type of screen.
	 */
    @Override
    public int getCompilerScreenType() {
        return CompilerConstants.CLOCKSET;
    }
}

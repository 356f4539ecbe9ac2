/*
 * Supplies the fixed rows shown on the admin password prompt screen, picking a layout from the
 * view's BACview type, and marks the screen as a system screen whose name cannot be edited and
 * which cannot be deleted.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the content for the "Admin Login" screen for BACview view.
*
*/
public class AdminLoginScreenContent extends ScreenContentAbstract
{
    public AdminLoginScreenContent(BacviewView bacviewView)
    {
        // Type 2 gets the four-row layout with OK and CANCEL links on function keys 1 and 2, and
        // type 1 gets the two-row layout; any other type leaves content unassigned here.
        if (bacviewView.getBacviewType() == 2)
            content = BACVIEW2_CONTENT;
        else if (bacviewView.getBacviewType() == 1)
            content = BACVIEW1_CONTENT;
        screenName = "USERPW";
        // The display name is the internal name "USERPW" for both types.
        screenDisplayName = screenName;
    }


    private final static BacviewRow[] BACVIEW2_CONTENT =
    {
        new BacviewRow("Requires Admin"),
        new BacviewRow("Password: [    ]"),
        new BacviewRow(""),
        new BacviewRow(new Bacview2ScreenLinkControl("","  OK   ",          null, true, BacviewConstants.FUNCTION_KEY.KEY_1),
                       new Bacview2ScreenLinkControl("","CANCEL ",          null, true, BacviewConstants.FUNCTION_KEY.KEY_2))

    };

    private final static BacviewRow[] BACVIEW1_CONTENT =
    {
        new BacviewRow("Requires Admin"),
        new BacviewRow("Password: [_   ]")
    };

    @Override
    public boolean isSystemScreen()
    {
        return true;
    }

    @Override
    public boolean isNameEditable()
    {
        return false;
    }

    @Override
    public boolean isScreenDeletable()
    {
        return false;
    }
    
    @Override
    public int getCompilerScreenType()
    {
        // Unlike the other system screens in this package, this one reports no predefined compiler
        // screen type.
        return CompilerConstants.NOT_PREDEFINED_SCREEN;
    }
}

/*
 * Supplies the rows for the BACnet time master system screen: a type 2 layout with time sync
 * settings plus Prev and CLOCKSET links, and a single empty row for type 1. The display name "TIME
 * MASTER" differs from the internal name "TIME MSTR". The screen is at admin password level,
 * cannot be renamed, deleted or given a hotkey, and reports one footer line.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the content for the "TIME MSTR" screen for BACview view.
*
*/
public class BacnetTimeMasterScreenContent extends ScreenContentAbstract
{
    public BacnetTimeMasterScreenContent(BacviewView bacviewView)
    {
        // Type 2 content constructs a ClocksetBacviewScreen for the view immediately, so creating
        // this content also builds the linked clock-set screen.
        if (bacviewView.getBacviewType() == 2)
            content = initializeBacview2Content(bacviewView);       
        else if (bacviewView.getBacviewType() == 1)
            content = initializeBacview1Content(bacviewView);
        screenName = SCREEN_NAME;
        screenDisplayName = "TIME MASTER";
    }
    
    public static final String SCREEN_NAME = "TIME MSTR";


    private BacviewRow[] initializeBacview2Content(BacviewView bacviewView)
    {
        return new BacviewRow[]
        {        
            new BacviewRow("           BACnet Time Master"),
            new BacviewRow("   Time Sync Mode: [Global Broadcast]"),   
            new BacviewRow("   Time Sync Interval:[0000]minutes"),                                                                          
            new BacviewRow("  ", 
                           new Bacview2ScreenLinkControl("", "Prev",   null, true, BacviewConstants.FUNCTION_KEY.KEY_1),
                           "   ",
                           new Bacview2ScreenLinkControl("", "CLOCKSET", new ClocksetBacviewScreen(bacviewView), false, BacviewConstants.FUNCTION_KEY.KEY_2)
                           )
        };
    }
    
    /**
     * Returns one row holding an empty string, so type 1 screens carry a blank line rather than no
     * content.
     */
    private BacviewRow[] initializeBacview1Content(BacviewView bacviewView)
    {
        return new BacviewRow[]
        {        
            new BacviewRow(""),
        };
    }

    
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
    public Integer getPasswordLevel()
    {
        return BacviewConstants.PASSWORD_LEVEL_ADMIN; 
    }

    @Override
    public boolean isHotkeyEditable()
    {
        return false;
    }
    
    /**
     * Returns 1 for both types, including the type 1 layout whose only row is blank.
     */
    @Override
    public int getFooterLineCount()
    {
        return 1;
    }
    
    @Override
    public int getCompilerScreenType()
    {
        return CompilerConstants.BACNET_TIME_MSTR;
    }
}

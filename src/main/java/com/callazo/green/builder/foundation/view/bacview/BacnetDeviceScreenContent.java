/*
 * Supplies the BACnet device screen rows, choosing one of three fixed layouts from both the view's
 * BACview type and its advanced-screens setting. The display name tells the variants apart, while
 * the internal name stays "BACNET". The screen is a non-deletable system screen with a fixed name,
 * compiled as the BACnet device type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the content for the "Bacnet Device Instance" screen for BACview view.
*
*/
public class BacnetDeviceScreenContent extends ScreenContentAbstract
{
    public BacnetDeviceScreenContent(BacviewView bacviewView)
    {   
        // Type 2 with Exec6 uses the Exec6 layout and "BACNET (Exec6)", and type 2 with any other
        // setting uses the ExecB layout. Type 1 with ExecB uses the narrow ExecB layout. Type 1
        // with any other setting, or any other type, assigns neither content nor display name
        // here.
        if (bacviewView.getBacviewType() == 2)
        {
            if (bacviewView.getAdvancedScreensSetting() == BacviewView.AdvancedScreensSetting.Exec6)
            {
                content = BACVIEW2_EXEC6_CONTENT;
                screenDisplayName = BACVIEW_EXEC6_SCREEN_NAME;
            }
            else
            {
                content = BACVIEW2_EXECB_CONTENT;
                screenDisplayName = BACVIEW_EXECB_SCREEN_NAME;
            }
        }
        else if (bacviewView.getBacviewType() == 1)
            if (bacviewView.getAdvancedScreensSetting() == BacviewView.AdvancedScreensSetting.ExecB)
            {
                content = BACVIEW1_EXECB_CONTENT;
                screenDisplayName = BACVIEW_EXECB_SCREEN_NAME;
            }
        screenName = SCREEN_NAME;
    } 
    
    /**
     * All variants share this internal screen name; only the display name carries the Exec6 or
     * ExecB suffix.
     */
    public static final String SCREEN_NAME = "BACNET";
    public static final String BACVIEW_EXEC6_SCREEN_NAME = "BACNET (Exec6)";
    public static final String BACVIEW_EXECB_SCREEN_NAME = "BACNET (ExecB)";
    
    private static final BacviewRow[] BACVIEW2_EXEC6_CONTENT = 
    {        
        new BacviewRow("------ BACnet Device Configuration -----"),
        new BacviewRow("  BACnet Device Name: LG0CM01"),
        new BacviewRow("  BACnet Device ID  :  240001"),
        new BacviewRow(" ",new Bacview2ScreenLinkControl("", "Prev",   null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),                           
     };

    private static final BacviewRow[] BACVIEW2_EXECB_CONTENT = 
    {        
        new BacviewRow("      BACnet Device Instance:  240001"),
        new BacviewRow("       Base BACnet Device ID:[0000000]"),
        new BacviewRow("      Autogenerate Device ID? N"),
        new BacviewRow(" ",new Bacview2ScreenLinkControl("", "Prev",   null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),                           
     };
    
    private static final BacviewRow[] BACVIEW1_EXECB_CONTENT = 
    {        
        new BacviewRow("BACnet Device"),
        new BacviewRow("Instance:"),
        new BacviewRow("    [240001]"),
        new BacviewRow("Base Device ID:"),
        new BacviewRow("    [0000000]"),
        new BacviewRow("Autogenerate"),
        new BacviewRow("Device ID? [Y]"),
        new BacviewRow(" ",new BacviewScreenLinkControl("", "Prev",   null, true)),                           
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
        return CompilerConstants.BACNET_DEVICE;
    }
}

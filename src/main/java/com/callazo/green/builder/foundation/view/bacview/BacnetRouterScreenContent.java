/*
 * Supplies the BACnet network and MAC address rows for the router system screen, with a final row
 * holding a Prev link and a link to the BACnet IP screen. Content depends on both the BACview type
 * and the advanced-screens setting. Building the content constructs the linked
 * BacnetIPBacviewScreen at once, and that screen builds its own content in turn. The screen has a
 * fixed name, admin password level and one footer line.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the content for the "Bacnet Network #" screen for BACview view.
*
*/
public class BacnetRouterScreenContent extends ScreenContentAbstract
{
    public BacnetRouterScreenContent(BacviewView bacviewView)
    {        
        // Type 2 gets content only when the setting is ExecB and null otherwise; type 1 gets its
        // layout whatever the setting; other types assign nothing here.
        if (bacviewView.getBacviewType() == 2)
        {
            if (bacviewView.getAdvancedScreensSetting() == BacviewView.AdvancedScreensSetting.ExecB)
                   content = initializeBacview2Content(bacviewView);
            else
                   content = null;
        }
        else if (bacviewView.getBacviewType() == 1)
            content = initializeBacview1Content(bacviewView);
        screenName = SCREEN_NAME;
        screenDisplayName = screenName;
    }
   
    public static final String SCREEN_NAME = "ROUTER";

    /**
     * The last row mixes a text cell, the Prev link on function key 1, spacing text and the IP
     * link on function key 2; the IP link holds a new BacnetIPBacviewScreen for the same view.
     */
    private BacviewRow[] initializeBacview2Content(BacviewView bacviewView)
    {        
        return new BacviewRow[]
        {        
            new BacviewRow("  BACnet Network #       MAC Address"), 
            new BacviewRow("+  ARC156:[00000]            16"),    
            new BacviewRow("    MS/TP: 00000             16"),   
            new BacviewRow(" Ethernet: 00000      00-E0-C9-00-09-BB"), 
            new BacviewRow(" ",
                           new Bacview2ScreenLinkControl("", "Prev",   null, true, BacviewConstants.FUNCTION_KEY.KEY_1),
                           "    ", 
                           new Bacview2ScreenLinkControl("", "IP", new BacnetIPBacviewScreen(bacviewView), false, BacviewConstants.FUNCTION_KEY.KEY_2)),       
        };
    }    
    
    
    /**
     * The type 1 links carry no function key, and this layout lists network numbers and MAC
     * addresses as separate blocks rather than side by side.
     */
    private BacviewRow[] initializeBacview1Content(BacviewView bacviewView)
    {
        return new BacviewRow[]
        {        
            new BacviewRow("BACnet Network#"), 
            new BacviewRow("+ARC156:[00000]"),    
            new BacviewRow("  MS/TP:[00000]"),   
            new BacviewRow("    ETH:[65534]"), 
            new BacviewRow("MAC Address:"),                                                                                                       
            new BacviewRow(" ARC156: 16"), 
            new BacviewRow("  MS/TP: 12"),                                  
            new BacviewRow("ETHERNET:"),
            new BacviewRow("  00123F55B2E5"),
            new BacviewRow(new BacviewScreenLinkControl("","Prev",null,true), 
                           new BacviewScreenLinkControl("","IP",new BacnetIPBacviewScreen(bacviewView),false))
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
    
    /**
     * Fixed at 1 for both layouts, matching the single link row at the bottom.
     */
    @Override
    public int getFooterLineCount()
    {
        return 1;
    }
 
    @Override
    public int getCompilerScreenType()
    {
        return CompilerConstants.BACNET_ROUTER;
    }
}

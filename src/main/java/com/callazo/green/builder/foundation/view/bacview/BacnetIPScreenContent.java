/*
 * Supplies the rows for the BACnet IP settings screen: a fixed wide layout for type 2, and a
 * narrow layout for type 1 that also links to a custom IP setup screen. The screen is a system
 * screen at admin password level whose name, hotkey and existence cannot be edited, and it always
 * reports one footer line. BacnetIPBacviewScreen wraps this content, and the router screen reaches
 * it through its IP link.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the screen content for the Bacnet IP BACview screen.
*
*/
public class BacnetIPScreenContent extends ScreenContentAbstract
{
    public BacnetIPScreenContent(BacviewView bacviewView)
    {
        // Unlike most sibling screens, any type other than 1 or 2 explicitly gets null content.
        if (bacviewView.getBacviewType() == 2)
            content = BACVIEW2_CONTENT;
        else if (bacviewView.getBacviewType() == 1)
            content = initializeBacview1Content(bacviewView);
        else
            content = null;
        
    	screenName = SCREEN_NAME;
    	screenDisplayName = screenName;
    }
    
    public static final String SCREEN_NAME = "IP";


    /**
     * The constructor assigns this static array by reference, so every type 2 instance shares the
     * same array; the last row is the Prev link on function key 1.
     */
    private static final BacviewRow[] BACVIEW2_CONTENT = 
    {        
        new BacviewRow("           IP Network:[00000]"), 
        new BacviewRow("      Current IP Addr: 192.168.168.4"),    
        new BacviewRow("  Current Subnet Mask: 255.255.0.0"),   
        new BacviewRow(" Current Gateway Addr: 192.168.168.254"), 
        new BacviewRow("     Current UDP Port: 47808"),                                    
        new BacviewRow(" Custom IP Addr: 172 . 019 . 233 . 004"),                                    
        new BacviewRow("  Custom Subnet: 255 . 255 . 000 . 000"),                            
        new BacviewRow(" Custom Gateway: 172 . 019 . 233 . 001"),                                
        new BacviewRow("Custom UDP Port: 00000   (0=47808)"),                            
        new BacviewRow("  ",new Bacview2ScreenLinkControl("", "Prev", null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),
    };
    

    /**
     * This is an instance method rather than a static array because the Setup link needs a
     * SetupCustomIPScreen built from this view, and each call creates a new one. Prev passes no
     * target and true, while Setup passes its target screen and false.
     */
    private BacviewRow[] initializeBacview1Content(BacviewView bacviewView)
    {
        return new BacviewRow[]
        {        
            new BacviewRow("+IP Network:"),
            new BacviewRow("    [00000]"), 
            new BacviewRow("Current IP Addr"),
            new BacviewRow("192.168.168.4"),      
            new BacviewRow("Subnet Mask"),   
            new BacviewRow("255.255.0.0"), 
            new BacviewRow("Gatway Addr"),                                                                                                       
            new BacviewRow("192.168.168.254"), 
            new BacviewRow("UDP Port: 47808"),                                  
            new BacviewRow(new BacviewScreenLinkControl("","Prev",null,true), 
                           new BacviewScreenLinkControl("","Setup",new SetupCustomIPScreen(bacviewView),false)),                                                                                                                                                                       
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
     * Returns 1 regardless of the footerLineCount field, so the wrapping screen always gets one
     * footer line, matching the final link row in either layout.
     */
    @Override
    public int getFooterLineCount()
    {
        return 1;
    }

    @Override
    public int getCompilerScreenType()
    {
        return CompilerConstants.BACNET_IP;
    }
}

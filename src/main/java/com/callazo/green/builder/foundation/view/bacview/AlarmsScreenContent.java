/*
 * Supplies placeholder alarm-history rows for the Alarms system screen, choosing between a wide
 * type 2 layout and a narrow type 1 layout from the view's BACview type. The type 2 layout also
 * sets one header line and one footer line, matching its title row and its final Prev link row.
 * The screen cannot be deleted, its name cannot be edited, and it compiles as the alarm screen
 * type.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
* This class is used to specify the content for the "Alarms" screen for BACview view.
*
*/
public class AlarmsScreenContent extends ScreenContentAbstract
{
    public AlarmsScreenContent(BacviewView bacviewView)
    {
        // Header and footer counts are set only in the type 2 branch; the type 1 branch leaves
        // those fields untouched, and any other type assigns nothing but the names.
        if (bacviewView.getBacviewType() == 2)
        {
            content = BACVIEW2_CONTENT;
            this.headerLineCount = 1;
            this.footerLineCount = 1;
        }
        else if (bacviewView.getBacviewType() == 1)
            content = BACVIEW1_CONTENT;
        screenName = "ALARM";
        screenDisplayName = screenName;
    } 
     
    
    /**
     * Ten rows: the first is the title counted as the header line, and the last is the Prev link
     * bound to function key 1, counted as the footer line.
     */
    private static final BacviewRow[] BACVIEW2_CONTENT = 
    {        
        new BacviewRow("Module Event History (100 most recent)"),
        new BacviewRow("========== ACTIVE ALARMS =============="),
        new BacviewRow("  None in buffer."),
        new BacviewRow("============ ACTIVE FAULTS ============"),
        new BacviewRow("  None in buffer."),
        new BacviewRow("====== RETURNED-TO-NORMAL (RTN) ======="),
        new BacviewRow("  None in buffer."),
        new BacviewRow("======= MANUALLY CLEARED (CLR) ========"),
        new BacviewRow("  None in buffer."),
        new BacviewRow(" ",new Bacview2ScreenLinkControl("", "Prev",   null, true, BacviewConstants.FUNCTION_KEY.KEY_1)),
    };
  
    
    /**
     * The type 1 Prev link uses the control that takes no function-key argument, and this layout
     * has no manually cleared section, unlike type 2.
     */
    private final static BacviewRow[] BACVIEW1_CONTENT = 
    {        
        new BacviewRow("Alarm History"),
        new BacviewRow("== CRITICAL ==="),
        new BacviewRow("  None."),
        new BacviewRow("=NON-CRITICAL==="),
        new BacviewRow("  None."),
        new BacviewRow("=RETURN-NORMAL=="),
        new BacviewRow("  None."),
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
        return CompilerConstants.ALARM;
    }
   
}

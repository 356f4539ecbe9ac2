/*
 * Fixed colors for highlighting editor fields by state: error, warning, and valid whether editable
 * or not.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import java.awt.Color;

public class MicroblockBuilderConstants
{
    
    /**
     * A light red background for errors, used with the red error foreground.
     */
    public static final Color ERROR_HIGHLIGHT_BACKGROUND_COLOR = new Color(255, 175, 175);
    public static final Color WARNING_HIGHLIGHT_BACKGROUND_COLOR = Color.orange;
    public static final Color VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR = Color.white;
    public static final Color VALID_NON_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR = Color.lightGray;
    public static final Color ERROR_HIGHLIGHT_FOREGROUND_COLOR = Color.red;
    public static final Color VALID_HIGHLIGHT_FOREGROUND_COLOR = Color.black;
    
    
}

/*
 * Holds shared string constants, one per view type, so code can compare against these names
 * instead of repeating the literals.
 */
package com.callazo.green.addonsupport.viewbuilder.control;

public class ControlUtils
{
    public static final String VIEW_TYPE_GRAPHIC = "graphic";
    public static final String VIEW_TYPE_BACVIEW_SMALL = "bacview-small";
    public static final String VIEW_TYPE_BACVIEW_LARGE = "bacview-large";
    public static final String VIEW_TYPE_EQUIPMENT_TOUCH = "equipmenttouch";
    public static final String VIEW_TYPE_SYSTEM_TOUCH = "systemtouch";
    
}

/*
 * Enumerates built-in control kinds, with blank lines and comments grouping them, for example
 * containers, room-state displays and zone sensors. Declaration order fixes each constant's
 * ordinal, so inserting one shifts every later ordinal.
 */
package com.callazo.green.addonsupport.viewbuilder.control.palette;

public enum BuiltInControl
{
        StaticText,
        SingleLineText,
        MultiLineText,

        TextToggle,
        Droplist,

        ToggleButton,
        Number,
        ImageList,
        Slider,

        Date,
        Time,
        Duration,

        TrendGraph,

        // containers
        Panel,
        Table,
        FlowLayout,
        
        // Display room states
        OnOffAuto,
        RadioButton,
        Setpoint,
        SetpointiVu,

        // Interactive Zone Sensor
        InteractiveZoneSensor,
        InteractiveZoneSensoriVu,

        BacnetObjectID,

        HTML,
        WebAppContent,

        EquipmentColorControl
}

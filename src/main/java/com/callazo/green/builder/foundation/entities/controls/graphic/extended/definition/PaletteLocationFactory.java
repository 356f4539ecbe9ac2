/*
 * Turns an add-on's palette placement request into a PaletteLocation that pairs an ItemPlacement
 * with an anchor string naming the control to place beside. A built-in control's anchor is looked
 * up in a static table that maps each enum constant to a simple class name. An add-on control's
 * anchor is built as "addon:control". The table is shared by all instances and filled by the first
 * constructor call, and later constructions see the initialized flag and leave it alone.
 * getKnownMappedControls reads the same table, so it has entries only once some factory has been
 * constructed.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.viewbuilder.control.palette.BuiltInControl;
import com.callazo.green.addonsupport.viewbuilder.control.palette.PalettePlacement;
import com.callazo.green.builder.common.arrangement.ItemPlacement;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.PanelControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PaletteLocationFactory {

    /**
     * Keyed by built-in control and valued by the simple name of the graphic control class that
     * stands for it, e.g. StaticText maps to "InlineTextControl".
     */
    private static Map<BuiltInControl,String> builtInControlMap = new HashMap<BuiltInControl, String>();
    /**
     * Set once the first constructor has filled the shared map, and read by initBuiltInControlMap
     * to skip the puts on later constructions.
     */
    private static boolean initialized = false;
    public PaletteLocationFactory() {
        initBuiltInControlMap();
        initialized = true;
    }

    /**
     * Placement and anchor are resolved independently, so a null or unmatched placement still
     * yields a location, with ItemPlacement.none.
     */
    public PaletteLocation create(PalettePlacement placement, BuiltInControl builtInControl, String addOnControlAddonName, String addonControlName, String addonName) {
        ItemPlacement itemPlacement = convertPlacement(placement);
        String addonControlAnchor = convert(builtInControl, addOnControlAddonName, addonControlName, addonName);
        return new PaletteLocation(itemPlacement, addonControlAnchor);
    }

    /**
     * A non-null built-in control takes precedence and the add-on names are ignored; an enum
     * constant with no entry in the table yields a null anchor.
     */
    private String convert(BuiltInControl builtInControl, String addOnControlAddonName, String addonControlName, String addonName) {
        if(builtInControl != null) {
            return builtInControlMap.get(builtInControl);
        }

        // When the anchor control's add-on is not given, the control is taken to come from the
        // requesting add-on. For example, with addOnControlAddonName null, addonName "pumps" and
        // addonControlName "gauge", the anchor is "pumps:gauge".
        if(addOnControlAddonName == null) {
            addOnControlAddonName = addonName;
        }

        return addOnControlAddonName + ":" + addonControlName;
    }

    /**
     * Calling equals on the enum constants keeps a null placement from throwing, and null falls
     * through to none.
     */
    private ItemPlacement convertPlacement(PalettePlacement placement) {
        if(PalettePlacement.after.equals(placement)) {
            return ItemPlacement.after;
        } else if(PalettePlacement.before.equals(placement)){
            return ItemPlacement.before;
        } else {
            return ItemPlacement.none;
        }
    }



    private void initBuiltInControlMap() {
        // The map is static, so a second factory would otherwise redo every put on the shared
        // table.
        if(initialized) {
            return;
        }
        // Values come from getSimpleName, so each anchor is the bare class name without its
        // package.
        builtInControlMap.put(BuiltInControl.StaticText, InlineTextControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.SingleLineText, SingleLineTextControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.MultiLineText, MultiLineTextControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.TextToggle, TextToggleControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Droplist, DroplistControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.ToggleButton, ToggleButtonControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Number, NumberControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.ImageList, ImageListControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Slider, SliderControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Date, DateControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Time, TimeControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Duration, DurationControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.TrendGraph, TrendGraphControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Panel, PanelControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Table, TableControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.FlowLayout, FlowControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.OnOffAuto, OnOffAutoControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.RadioButton, RadioButtonControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.Setpoint, SetpointControl.class.getSimpleName());
        // The iVu variants map to the express-package control classes rather than to the standard
        // ones above.
        builtInControlMap.put(BuiltInControl.SetpointiVu, SetpointExpressControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.InteractiveZoneSensor, InteractiveThermostatControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.BacnetObjectID, BacnetObjectIDControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.HTML, HTMLControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.WebAppContent, WebAppContentControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.EquipmentColorControl, EquipmentColorControl.class.getSimpleName());
        builtInControlMap.put(BuiltInControl.InteractiveZoneSensoriVu, InteractiveThermostatCarrierControl.class.getSimpleName());



    }
    /**
     * Returns the map's live values view rather than a copy, so it reflects whatever the
     * constructor has put so far.
     */
    static Collection<String> getKnownMappedControls() {
        return builtInControlMap.values();
    }
}

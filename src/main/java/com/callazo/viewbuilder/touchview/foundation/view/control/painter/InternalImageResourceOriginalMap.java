/*
 * Supplies the image resource for each ResourceKey at the base size, from one lookup table filled
 * once when the class is initialized. Most keys map to an SVG file under touchview/scalable with a
 * fixed pair of numbers, and a few map to SVG or PNG files given only a path. getImageResource
 * reads the table and either returns the stored resource or throws, so callers never get null
 * back. InternalImageResourcePlusMap builds its own table from this one, so changing an entry here
 * also changes the scaled entry derived from it.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.InternalSVGImageResource;

import java.util.HashMap;

public class InternalImageResourceOriginalMap implements InternalImageResourceMap {

    /**
     * Shared by every instance and written only in the static block below, so each call for a key
     * returns the same stored object.
     */
    private static final HashMap<ResourceKey, InternalImageResource> imageResourceMap;

    static {
        // Each key is put exactly once; a second put with the same key would silently replace the
        // first.
        imageResourceMap = new HashMap<>();

        // The four setpoint entries share 107 and 175; InternalImageResourcePlusMap scales them by
        // 1.47, which gives 157.29 and 257.25 from the factor alone.
        imageResourceMap.put(ResourceKey.ALL_OPTIONS_IMAGE, new InternalSVGImageResource("touchview/scalable/setpoint_adjust_all_options.svg", 107, 175));
        imageResourceMap.put(ResourceKey.JUST_SETPOINT_IMAGE, new InternalSVGImageResource("touchview/scalable/setpoint_adjust_just_setpoint.svg", 107, 175));
        imageResourceMap.put(ResourceKey.JUST_OFFSET_IMAGE, new InternalSVGImageResource("touchview/scalable/setpoint_adjust_just_offset.svg", 107, 175));
        imageResourceMap.put(ResourceKey.BASIC_IMAGE, new InternalSVGImageResource("touchview/scalable/setpoint_adjust_basic_options.svg", 107, 175));

        imageResourceMap.put(ResourceKey.OOA_ON_IMAGE, new InternalSVGImageResource("touchview/scalable/ooa_on_red.svg", 150, 36));
        imageResourceMap.put(ResourceKey.OOA_OFF_IMAGE, new InternalSVGImageResource("touchview/scalable/ooa_off_red.svg", 150, 36));
        imageResourceMap.put(ResourceKey.OOA_AUTO_IMAGE, new InternalSVGImageResource("touchview/scalable/ooa_auto_green.svg", 150, 36));

        // The center and both caps share 36 as the second number, while the caps take 5 against
        // the center's 40.
        imageResourceMap.put(ResourceKey.BUTTON_CENTER_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_button_center.svg", 40, 36));
        imageResourceMap.put(ResourceKey.BUTTON_LEFT_CAP_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_button_left_cap.svg", 5, 36));
        imageResourceMap.put(ResourceKey.BUTTON_RIGHT_CAP_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_button_right_cap.svg", 5, 36));

        imageResourceMap.put(ResourceKey.OCCUPIED_IMAGE, new InternalSVGImageResource("touchview/scalable/tlo_occupied.svg", 50, 50));
        imageResourceMap.put(ResourceKey.UNOCCUPIED_IMAGE, new InternalSVGImageResource("touchview/scalable/tlo_unoccupied.svg", 50, 50));
        // The override variants take 80 as the first number against the 50 of the plain occupied
        // images, and keep 50 as the second.
        imageResourceMap.put(ResourceKey.OCCUPIED_OVERRIDE_IMAGE, new InternalSVGImageResource("touchview/scalable/tlo_occupied_override.svg", 80, 50));
        imageResourceMap.put(ResourceKey.UNOCCUPIED_OVERRIDE_IMAGE, new InternalSVGImageResource("touchview/scalable/tlo_unoccupied_override.svg", 80, 50));

        imageResourceMap.put(ResourceKey.CHECKBOX_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_check_box_us_uneditable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.CHECKBOX_SELECTED_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_check_box_s_uneditable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.CHECKBOX_EDITABLE_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_check_box_us_editable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.CHECKBOX_EDITABLE_SELECTED_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_check_box_s_editable.svg", 30, 30));

        imageResourceMap.put(ResourceKey.RADIO_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_radio_button_us_uneditable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.RADIO_SELECTED_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_radio_button_s_uneditable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.RADIO_EDITABLE_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_radio_button_us_editable.svg", 30, 30));
        imageResourceMap.put(ResourceKey.RADIO_EDITABLE_SELECTED_IMAGE, new InternalSVGImageResource("touchview/scalable/touchview_radio_button_s_editable.svg", 30, 30));

        // InternalImageResourcePlusMap does not scale these header entries but gives its own
        // numbers, 800 and 60 against 480 and 41 here.
        imageResourceMap.put(ResourceKey.HEADER_BAR, new InternalSVGImageResource("touchview/scalable/header.svg", 480, 41));
        imageResourceMap.put(ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_back.svg", 48, 41));
        imageResourceMap.put(ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_home.svg", 48, 41));
        imageResourceMap.put(ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_alarm.svg", 48, 41));
        imageResourceMap.put(ResourceKey.HEADER_HOME_BUTTON_SYSTEM_TOUCH, new InternalSVGImageResource("touchview/scalable/header_system_touch_home.svg", 48, 41));

        // These two are PNG files loaded through the plain InternalImageResource with no numbers,
        // and InternalImageResourcePlusMap has no entry for them.
        imageResourceMap.put(ResourceKey.UNASSIGNED_CUSTOM_BUTTON_IMAGE, new InternalImageResource("touchview/unassigned_header_button.png"));
        imageResourceMap.put(ResourceKey.DISABLED_CUSTOM_BUTTON_IMAGE, new InternalImageResource("touchview/unassigned_header_button_disabled.png"));

        // These are given only a path outside the scalable folder, and like the PNG entries above
        // they are absent from InternalImageResourcePlusMap.
        imageResourceMap.put(ResourceKey.DEFAULT_CUSTOM_1, new InternalSVGImageResource("touchview/header_custom1.svg"));
        imageResourceMap.put(ResourceKey.DEFAULT_CUSTOM_2, new InternalSVGImageResource("touchview/header_custom2.svg"));
        imageResourceMap.put(ResourceKey.DEFAULT_CONNECTION, new InternalSVGImageResource("touchview/header_connection.svg"));

        imageResourceMap.put(ResourceKey.DROP_DOWN_ARROW, new InternalSVGImageResource("touchview/scalable/drop_down_arrow.svg", 16, 14));

        // The four button and two path entries share 36 and 36, while the two slider entries use
        // 30 and 30.
        imageResourceMap.put(ResourceKey.SCROLL_BAR_DOWN_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_down.svg", 36, 36));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_up.svg", 36, 36));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_LEFT_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_left.svg", 36, 36));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_RIGHT_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_right.svg", 36, 36));
        imageResourceMap.put(ResourceKey.HORIZONTAL_THUMB_PATH_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_bkgnd_h_trans.svg", 36, 36));
        imageResourceMap.put(ResourceKey.VERTICAL_THUMB_PATH_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_bkgnd_v_trans.svg", 36, 36));
        imageResourceMap.put(ResourceKey.HORIZONTAL_SLIDER_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_thumb_h.svg", 30, 30));
        imageResourceMap.put(ResourceKey.VERTICAL_SLIDER_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/slider_thumb_v.svg", 30, 30));
    }

    @Override
    public InternalImageResource getImageResource(ResourceKey resourceKey) {
        // HashMap.get returns null both for a key that was never put and for a null key, so both
        // fall through to the throw below.
        InternalImageResource imageResource = imageResourceMap.get(resourceKey);
        if (imageResource != null) {
            return imageResource;
        }

        // The message is built with resourceKey.name(), so a null key ends in a
        // NullPointerException from that call rather than in this RuntimeException.
        throw new RuntimeException("ImageResourceOriginalMap.imageResourceMap does not contain the '" + resourceKey.name() + "' resource key given!");
    }

}

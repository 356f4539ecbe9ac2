/*
 * Supplies the larger image resources, one per ResourceKey, in a table filled once at class
 * initialization from InternalImageResourceOriginalMap. Most entries come from
 * InternalImageResourceMap.scaleSVGImageResource, applied with factor 1.47 to the matching base
 * entry. The five header entries are instead created directly with their own numbers.
 * getImageResource returns the stored resource or throws, so a key this table leaves out fails at
 * lookup rather than falling back to the base map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.InternalSVGImageResource;

import java.util.HashMap;

public class InternalImageResourcePlusMap implements InternalImageResourceMap {

    /**
     * Shared by all instances and filled only by the static block, so lookups return the stored
     * object itself.
     */
    private static final HashMap<ResourceKey, InternalImageResource> imageResourceMap;

    static {
        imageResourceMap = new HashMap<>();

        //Bigger scalable images: 1.47 scale factor
        InternalImageResourceOriginalMap resourceOriginalMap = new InternalImageResourceOriginalMap();

        // Creating resourceOriginalMap above initializes InternalImageResourceOriginalMap, so its
        // table is full before any scale call receives it. Each call passes the key, the factor
        // and that map. For example, OOA_ON_IMAGE has 150 and 36 in the base map, and the factor
        // alone gives 220.5 and 52.92.
        imageResourceMap.put(ResourceKey.ALL_OPTIONS_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.ALL_OPTIONS_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.JUST_SETPOINT_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.JUST_SETPOINT_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.JUST_OFFSET_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.JUST_OFFSET_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.BASIC_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.BASIC_IMAGE, 1.47f, resourceOriginalMap));

        imageResourceMap.put(ResourceKey.OOA_ON_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.OOA_ON_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.OOA_OFF_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.OOA_OFF_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.OOA_AUTO_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.OOA_AUTO_IMAGE, 1.47f, resourceOriginalMap));

        // All three pieces use the same 1.47, so the caps' 5 and the center's 40 become 7.35 and
        // 58.8 by the factor alone, keeping their ratio.
        imageResourceMap.put(ResourceKey.BUTTON_CENTER_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.BUTTON_CENTER_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.BUTTON_LEFT_CAP_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.BUTTON_LEFT_CAP_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.BUTTON_RIGHT_CAP_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.BUTTON_RIGHT_CAP_IMAGE, 1.47f, resourceOriginalMap));
        
        // From 50 and 50, the plain occupied images come to 73.5 and 73.5, and the override
        // images' 80 and 50 come to 117.6 and 73.5.
        imageResourceMap.put(ResourceKey.OCCUPIED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.OCCUPIED_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.UNOCCUPIED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.UNOCCUPIED_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.OCCUPIED_OVERRIDE_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.OCCUPIED_OVERRIDE_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.UNOCCUPIED_OVERRIDE_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.UNOCCUPIED_OVERRIDE_IMAGE, 1.47f, resourceOriginalMap));

        // The eight checkbox and radio entries all start from 30 and 30, so each comes to 44.1 and
        // 44.1 by the factor.
        imageResourceMap.put(ResourceKey.CHECKBOX_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.CHECKBOX_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.CHECKBOX_SELECTED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.CHECKBOX_SELECTED_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.CHECKBOX_EDITABLE_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.CHECKBOX_EDITABLE_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.CHECKBOX_EDITABLE_SELECTED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.CHECKBOX_EDITABLE_SELECTED_IMAGE, 1.47f, resourceOriginalMap));

        imageResourceMap.put(ResourceKey.RADIO_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.RADIO_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.RADIO_SELECTED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.RADIO_SELECTED_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.RADIO_EDITABLE_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.RADIO_EDITABLE_IMAGE, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.RADIO_EDITABLE_SELECTED_IMAGE, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.RADIO_EDITABLE_SELECTED_IMAGE, 1.47f, resourceOriginalMap));

        // The header entries skip the helper and get fixed numbers: 800 and 60 here against 480
        // and 41 in the base map. These are ratios of about 1.67 and 1.46, not the 1.47 used
        // elsewhere, and changing the base header numbers leaves them unchanged.
        imageResourceMap.put(ResourceKey.HEADER_BAR, new InternalSVGImageResource("touchview/scalable/header.svg", 800, 60));
        imageResourceMap.put(ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_back.svg", 70, 60));
        imageResourceMap.put(ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_home.svg", 70, 60));
        imageResourceMap.put(ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW, new InternalSVGImageResource("touchview/scalable/header_alarm.svg", 70, 60));
        imageResourceMap.put(ResourceKey.HEADER_HOME_BUTTON_SYSTEM_TOUCH, new InternalSVGImageResource("touchview/scalable/header_system_touch_home.svg", 70, 60));

        // The base map's 16 and 14 become 23.52 and 20.58 by the factor.
        imageResourceMap.put(ResourceKey.DROP_DOWN_ARROW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.DROP_DOWN_ARROW, 1.47f, resourceOriginalMap));

        // The button and path entries start from 36 and 36, giving 52.92 each, and the two slider
        // entries start from 30 and 30, giving 44.1.
        imageResourceMap.put(ResourceKey.SCROLL_BAR_DOWN_BUTTON_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.SCROLL_BAR_DOWN_BUTTON_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_LEFT_BUTTON_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.SCROLL_BAR_LEFT_BUTTON_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.SCROLL_BAR_RIGHT_BUTTON_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.SCROLL_BAR_RIGHT_BUTTON_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.HORIZONTAL_THUMB_PATH_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.HORIZONTAL_THUMB_PATH_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.VERTICAL_THUMB_PATH_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.VERTICAL_THUMB_PATH_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.HORIZONTAL_SLIDER_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.HORIZONTAL_SLIDER_TOUCHVIEW, 1.47f, resourceOriginalMap));
        imageResourceMap.put(ResourceKey.VERTICAL_SLIDER_TOUCHVIEW, InternalImageResourceMap.scaleSVGImageResource(ResourceKey.VERTICAL_SLIDER_TOUCHVIEW, 1.47f, resourceOriginalMap));

    }

    @Override
    public InternalImageResource getImageResource(ResourceKey resourceKey) {
        // Five keys that the base map holds are never put here: UNASSIGNED_CUSTOM_BUTTON_IMAGE,
        // DISABLED_CUSTOM_BUTTON_IMAGE, DEFAULT_CUSTOM_1, DEFAULT_CUSTOM_2 and DEFAULT_CONNECTION.
        // Asking for any of them reaches the throw below.
        InternalImageResource imageResource = imageResourceMap.get(resourceKey);
        if (imageResource != null) {
            return imageResource;
        }

        // As in the base map, a null key fails in resourceKey.name() with a NullPointerException
        // before this exception is built.
        throw new RuntimeException("ImageResourcePlusMap.imageResourceMap does not contain the '" + resourceKey.name() + "' resource key given!");
    }

}

/*
 * Two resource size categories, Original and Plus. Each is tied to one font size map and one
 * internal image resource map, held in static tables filled when the enum class is initialized.
 * Every caller of the getters receives the same shared map instance for a category, so changes to
 * a returned map are seen everywhere. A public scale factor is also exposed for Plus sizing.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceOriginalMap;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourcePlusMap;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeMap;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeOriginalMap;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizePlusMap;

import java.util.HashMap;

/**
 * A touch view resources size flag, flagged to all entities that are capable of handling resources
 * sized for various touch view product lines
 */
public enum TouchViewResourceSize {

    Original, Plus;

    /**
     * A value of 20 multiplied by this gives 29.4.
     */
    public static final float UPSCALE_PLUS_SIZE_FACTOR = 1.47f;

    private static HashMap<TouchViewResourceSize, FontSizeMap> fontSizeMaps = new HashMap<TouchViewResourceSize, FontSizeMap>();
    private static FontSizeOriginalMap fontSizeOriginalMap = new FontSizeOriginalMap();
    private static FontSizePlusMap fontSizePlusMap = new FontSizePlusMap();

    private static HashMap<TouchViewResourceSize, InternalImageResourceMap> imageResourceMaps = new HashMap<TouchViewResourceSize, InternalImageResourceMap>();
    private static InternalImageResourceOriginalMap imageResourceOriginalMap = new InternalImageResourceOriginalMap();
    private static InternalImageResourcePlusMap imageResourcePlusMap = new InternalImageResourcePlusMap();

    static {
        fontSizeMaps.put(TouchViewResourceSize.Original, fontSizeOriginalMap);
        fontSizeMaps.put(TouchViewResourceSize.Plus, fontSizePlusMap);

        imageResourceMaps.put(TouchViewResourceSize.Original, imageResourceOriginalMap);
        imageResourceMaps.put(TouchViewResourceSize.Plus, imageResourcePlusMap);
    }

    /**
     * Both constants are registered, so only a null category yields null here.
     */
    public static FontSizeMap getFontSizeMap(TouchViewResourceSize category) {
        return fontSizeMaps.get(category);
    }

    public static InternalImageResourceMap getImageResourceMap(TouchViewResourceSize category) {
        return imageResourceMaps.get(category);
    }

}

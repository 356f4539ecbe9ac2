/*
 * Describes the Time Master system screen for equipment-touch views, with a fixed screen ID, the
 * inherited default button set and a bundled preview image named "Time Master". Both constructors
 * pass the ID and DEFAULT_BUTTON_TYPES up to SystemScreen, the second also passing view
 * attributes. The overrides return the class-level default attributes and per-language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.HashMap;

public class TimeMasterScreen extends SystemScreen {
    private final static Integer SCREEN_ID = 65521;

    /**
     * Static, so every instance shares one map; nothing in this class adds entries.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/time_master_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Time Master", defaultImage);

    /**
     * Builds the screen without view attributes.
     */
    public TimeMasterScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public TimeMasterScreen(final TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    @Override
    protected ScreenAttributes getDefaultScreenAttributes() {
        return defaultScreenAttributes;
    }

    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap() {
        return screenAttributesMap;
    }
}

/*
 * Describes the Touchscreen Setup system screen for system-touch views, with a public screen ID,
 * the inherited default buttons and a preview image from the system-touch folder named
 * "Touchscreen Setup". Both constructors pass SCREEN_ID and DEFAULT_BUTTON_TYPES up to
 * SystemScreen, the second adding view attributes. The overrides return the class-level default
 * attributes and per-language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.HashMap;

public class TouchscreenSetupScreen extends SystemScreen {
    /**
     * Public so code outside this class can read the ID.
     */
    public final static Integer SCREEN_ID = 65527;

    /**
     * Static, so every instance shares one map; this class never fills it.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/system_touch/touchscreen_setup_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Touchscreen Setup", defaultImage);

    /**
     * Builds the screen without view attributes.
     */
    public TouchscreenSetupScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public TouchscreenSetupScreen(final TouchViewAttributes touchViewAttributes) {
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

/*
 * Describes the Communications system screen for system-touch views, with a public screen ID, a
 * home-and-back button list and a bundled preview image named "Communications". Both constructors
 * pass SCREEN_ID and BUTTON_TYPES up to SystemScreen, the second also passing view attributes. The
 * overrides return the class-level default attributes and per-language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CommunicationsScreen extends SystemScreen {
    public final static Integer SCREEN_ID = 65517;

    /**
     * Static, so every instance shares one map; this class never fills it.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/system_touch/communications_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Communications", defaultImage);

    /**
     * Home and back only; Arrays.asList makes it fixed-size, so adding or removing entries throws.
     */
    protected static final List<Aspect.Type> BUTTON_TYPES = Arrays.asList(
            Aspect.Type.HomeButton,
            Aspect.Type.BackButton
    );

    /**
     * Builds the screen without view attributes.
     */
    public CommunicationsScreen() {
        super(SCREEN_ID, BUTTON_TYPES);
    }

    public CommunicationsScreen(final TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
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

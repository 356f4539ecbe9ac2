/*
 * Describes the Language system screen for system-touch views, with a bundled preview image named
 * "Language" and the inherited default buttons. Its ID comes from
 * SystemScreenIdentifiers.LANGUAGE_SCREEN_ID, not from a constant in this class. Both constructors
 * pass that ID and DEFAULT_BUTTON_TYPES to SystemScreen, one also giving view attributes. The
 * overrides return the class-level default attributes and per-language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;

import java.util.HashMap;

/**
 * A language selection screen.
 */
public class LanguageScreen extends SystemScreen {
    /**
     * Static, so one map is shared by every instance; nothing here adds entries.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/system_touch/language_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Language", defaultImage);

    public LanguageScreen() {
        // Builds the screen without view attributes.
        super(SystemScreenIdentifiers.LANGUAGE_SCREEN_ID, DEFAULT_BUTTON_TYPES );
    }

    public LanguageScreen(final TouchViewAttributes touchViewAttributes) {
        // Same ID and buttons as the no-argument form, plus the given view attributes.
        super(touchViewAttributes, SystemScreenIdentifiers.LANGUAGE_SCREEN_ID, DEFAULT_BUTTON_TYPES);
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

/*
 * Models the language system screen as a SystemScreen with the default header buttons and no
 * password level. Both constructors use the id from SystemScreenIdentifiers instead of a local
 * constant, and one adds TouchViewAttributes context. Language attributes live in a static map
 * shared by every instance, and a fixed "Language" name with a bundled image forms the default
 * pair passed to SystemScreen through the protected overrides.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;

import java.util.HashMap;

/**
 * Core language screen.
 */
public class LanguageScreen extends SystemScreen {
    /**
     * Shared by all instances and returned by reference, so additions made through one instance
     * appear in every other.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/language_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Language", defaultImage);

    /**
     * Construct the Language Screen
     */
    public LanguageScreen() {
        // The id is a shared constant defined in SystemScreenIdentifiers, so both constructors
        // keep the same value as any other code that reads it.
        super(SystemScreenIdentifiers.LANGUAGE_SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * Construct the Language Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public LanguageScreen(TouchViewAttributes touchViewAttributes) {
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

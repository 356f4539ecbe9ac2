/*
 * Models the setup system screen as a SystemScreen with a fixed id, the default header buttons and
 * a password level held per instance. The constructors pass the same id and buttons, with or
 * without TouchViewAttributes context. Attributes per language are kept in a static map shared
 * across instances, and a fixed "Setup" name with a bundled image is the default; both reach
 * SystemScreen through the protected overrides.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.HashMap;

/**
 * Core setup screen.
 */
public class SetupScreen extends SystemScreen implements PasswordLevelUser {
    private static final Integer SCREEN_ID = 65531;

    /**
     * A single map for the class, returned by reference, so every SetupScreen reads and writes the
     * same entries.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/setup_screen.jpg");
    /**
     * Static fields initialize top to bottom, so defaultImage is set before this pair is built.
     */
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Setup", defaultImage);

    /**
     * Begins at NONE; setPasswordLevel replaces it as given, null included.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    /**
     * Construct the Setup Screen
     */
    public SetupScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * Construct the Setup Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public SetupScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPasswordLevel(PasswordLevel passwordLevel) {
        this.passwordLevel = passwordLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PasswordLevel getPasswordLevel() {
        return passwordLevel;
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

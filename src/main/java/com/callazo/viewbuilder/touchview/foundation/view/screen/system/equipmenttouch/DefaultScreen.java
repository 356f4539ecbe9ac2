/*
 * Models the home system screen, named "System", as a SystemScreen with a fixed id, the default
 * header buttons and a per-instance password level. The constructors pass the same id and buttons,
 * and the second adds TouchViewAttributes context. Language attributes come from a static map that
 * all instances share, with a built-in name and bundled image as the fallback pair returned by
 * getDefaultScreenAttributes.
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
 * Core system (home) screen.
 */
public class DefaultScreen extends SystemScreen implements PasswordLevelUser {
    /**
     * Distinct from the ids of the other screens in this package, and used by both constructors.
     */
    private static final Integer SCREEN_ID = 65535;

    /**
     * Not final and returned by reference, so every DefaultScreen reads and writes the same map.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/system_screen.jpg");
    /**
     * Depends on defaultImage being initialized first, which the top-to-bottom order of static
     * fields guarantees.
     */
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("System", defaultImage);

    /**
     * Begins at NONE; setPasswordLevel overwrites it without any check, so null is stored as-is.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    /**
     * Construct the Default Screen
     */
    public DefaultScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * Construct the Default Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public DefaultScreen(TouchViewAttributes touchViewAttributes) {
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

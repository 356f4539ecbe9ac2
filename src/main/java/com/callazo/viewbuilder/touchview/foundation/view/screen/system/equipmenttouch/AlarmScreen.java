/*
 * Models the alarm system screen as a SystemScreen with a fixed id, the default header buttons and
 * an adjustable password level. Both constructors pass the same id and button list to the
 * superclass, and the second also passes TouchViewAttributes context. Language-specific attributes
 * sit in a static map that every instance shares. A built-in "Alarm" name with a bundled image is
 * the default, and the two protected overrides hand both to SystemScreen.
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
 * Core alarm screen.
 */
public class AlarmScreen extends SystemScreen implements PasswordLevelUser {
    /* ScreenID for the Alarm Screen */
    public static final Integer SCREEN_ID = 65529;

    /**
     * Static and returned by reference, so any entry put in through getScreenAttributesMap is seen
     * by every AlarmScreen; nothing in this class fills it.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/alarm_screen.jpg");
    /**
     * Static fields initialize in textual order, so defaultImage is already built here; placing
     * this line above it would pass null into the attributes.
     */
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Alarm", defaultImage);

    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    /**
     * Construct the Alarm Screen
     */
    public AlarmScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * Construct the Alarm Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public AlarmScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPasswordLevel(PasswordLevel passwordLevel) {
        // Stored as given with no check, so a null argument is kept and later returned by
        // getPasswordLevel.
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

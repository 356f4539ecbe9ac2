/*
 * Describes the Trends system screen for equipment-touch views and keeps a password level through
 * the PasswordLevelUser methods. Both constructors hand SCREEN_ID and this class's own two-button
 * list to SystemScreen, the second also passing view attributes. The overrides return a
 * class-level default attributes object named "Trends" with its bundled image, and a class-level
 * per-language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TrendsScreen extends SystemScreen implements PasswordLevelUser {
    private final static Integer SCREEN_ID = 65526;

    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/trends_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Trends", defaultImage);

    /**
     * Home and back only; Arrays.asList gives a fixed-size list, so adding or removing entries at
     * run time throws.
     */
    protected static final List<Aspect.Type> BUTTON_TYPES = Arrays.asList(
            Aspect.Type.HomeButton,
            Aspect.Type.BackButton
    );

    /**
     * Per instance, starting at NONE until setPasswordLevel is called.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    public TrendsScreen() {
        super(SCREEN_ID, BUTTON_TYPES);
    }

    public TrendsScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
    }

    @Override
    public void setPasswordLevel(PasswordLevel passwordLevel) {
        this.passwordLevel = passwordLevel;
    }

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

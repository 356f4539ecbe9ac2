/*
 * Describes the Alarm Manager system screen for system-touch views and holds a password level set
 * and read through PasswordLevelUser. Both constructors give SCREEN_ID and a home-and-back button
 * list to SystemScreen, one adding view attributes. The overrides return a class-level default
 * attributes object named "Alarm Manager" with its bundled image, and a class-level per-language
 * map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch;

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

public class AlarmManagerScreen extends SystemScreen implements PasswordLevelUser {
    public final static Integer SCREEN_ID = 65519;

    /**
     * Static, so one map is shared by every instance; nothing here adds entries.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/system_touch/alarm_manager_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Alarm Manager", defaultImage);

    /**
     * Per instance, NONE until setPasswordLevel changes it.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    /**
     * Home and back only; the list from Arrays.asList is fixed-size, so adding or removing entries
     * throws.
     */
    protected static final List<Aspect.Type> BUTTON_TYPES = Arrays.asList(
            Aspect.Type.HomeButton,
            Aspect.Type.BackButton
    );

    public AlarmManagerScreen() {
        super(SCREEN_ID, BUTTON_TYPES);
    }

    public AlarmManagerScreen(final TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
    }

    @Override
    public void setPasswordLevel(PasswordLevel passwordLevel) {
        // Keeps whatever is passed, null included, with no validation.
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

/*
 * Models the scheduling system screen as a SystemScreen with a fixed id, a per-instance password
 * level and its own header buttons, Home followed by Back. Both constructors pass BUTTON_TYPES,
 * and the second also passes TouchViewAttributes context. Language attributes sit in a static map
 * shared by every instance, and a fixed "Schedule" name with a bundled image is the default; the
 * protected overrides hand both to SystemScreen.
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

/**
 * Core scheduling screen.
 */
public class ScheduleScreen extends SystemScreen implements PasswordLevelUser {
    private static final Integer SCREEN_ID = 65532;

    /**
     * Class-wide and returned without copying, so changes through any instance reach all of them.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/schedule_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Schedule", defaultImage);

    /**
     * Starts at NONE per instance until setPasswordLevel is called.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;
    /** The Scheduling Screen uses a custom set of buttons that is different from the normal {@link SystemScreen#DEFAULT_BUTTON_TYPES} */
    protected static final List<Aspect.Type> BUTTON_TYPES = Arrays.asList(
            Aspect.Type.HomeButton,
            Aspect.Type.BackButton);

    /**
     * Construct the Schedule Screen
     */
    public ScheduleScreen() {
        // BUTTON_TYPES comes from Arrays.asList, a fixed-size list, so set works but add or remove
        // throws UnsupportedOperationException; both constructors pass this same list object.
        super(SCREEN_ID, BUTTON_TYPES);
    }

    /**
     * Construct the Schedule Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public ScheduleScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPasswordLevel(PasswordLevel passwordLevel) {
        // Stored without a check, so passing null leaves getPasswordLevel returning null.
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

/*
 * Sensor Setup system screen for the custom equipment touch set, using
 * CUSTOM_SENSORSETUP_SCREEN_ID. Both constructors pass that identifier and the inherited
 * DEFAULT_BUTTON_TYPES to SystemScreen. The two protected overrides expose the class-wide default
 * attributes and language map to it. The password level is the only per-instance state.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;

import java.util.HashMap;

public class SensorSetupScreen extends SystemScreen implements PasswordLevelUser
{
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    /**
     * Created once when the class loads and shared by every instance, as is the attributes object
     * built from it below.
     */
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_equipment_touch/Sensor_Setup.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Sensor Setup", defaultImage);
    
    private PasswordLevel passwordLevel = PasswordLevel.NONE;
    
    public  SensorSetupScreen()
    {
        super(SystemScreenIdentifiers.CUSTOM_SENSORSETUP_SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public SensorSetupScreen(TouchViewAttributes touchViewAttributes)
    {
        super(touchViewAttributes, SystemScreenIdentifiers.CUSTOM_SENSORSETUP_SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    
    public void setPasswordLevel(PasswordLevel passwordLevel)
    {
        this.passwordLevel = passwordLevel;
    }
    
    public PasswordLevel getPasswordLevel() {return passwordLevel;}
    
    /**
     * Returns the same object on every call, so every SensorSetupScreen sees the same default
     * label and image.
     */
    @Override
    protected ScreenAttributes getDefaultScreenAttributes()
    {
        return defaultScreenAttributes;
    }


    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap()
    {
        return screenAttributesMap;
    }
    
}

/*
 * Sensor Setup system screen for the custom system touch set, with CUSTOM_SENSORSETUP_SCREEN_ID as
 * its identifier. This is the same identifier as the customequipmenttouch SensorSetupScreen, and
 * only the image path differs. The two constructors reach SystemScreen with or without
 * TouchViewAttributes, and the overrides supply the class-wide default attributes and per-language
 * map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.customsystemtouch;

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

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_system_touch/Sensor_Setup.jpg");
    /**
     * Must stay below defaultImage, since static initializers run in declaration order and a
     * forward reference by simple name does not compile.
     */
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
    
    /**
     * Returns whatever was last set: NONE if setPasswordLevel was never called, or null if null
     * was passed in.
     */
    public PasswordLevel getPasswordLevel() {return passwordLevel;}
    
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

/*
 * Password system screen for the custom system touch set. It takes the same
 * CUSTOM_PASSWORD_SCREEN_ID and label as the customequipmenttouch PasswordScreen and differs from
 * it only in loading its image from the custom_system_touch folder. Attributes are held per class
 * in static fields, while the password level is per instance.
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

public class PasswordScreen extends SystemScreen implements PasswordLevelUser
{
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_system_touch/Password.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Password", defaultImage);
    
	/**
	 * Starts at NONE for each new screen until setPasswordLevel is called. It is an instance
	 * field, so screens do not share it.
	 */
	private PasswordLevel passwordLevel = PasswordLevel.NONE;
	
    public  PasswordScreen()
    {
        super(SystemScreenIdentifiers.CUSTOM_PASSWORD_SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public PasswordScreen(TouchViewAttributes touchViewAttributes)
    {
        super(touchViewAttributes, SystemScreenIdentifiers.CUSTOM_PASSWORD_SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    
    public void setPasswordLevel(PasswordLevel passwordLevel)
    {
    	this.passwordLevel = passwordLevel;
    }
    
    public PasswordLevel getPasswordLevel() {return passwordLevel;}
    
    @Override
    protected ScreenAttributes getDefaultScreenAttributes()
    {
        return defaultScreenAttributes;
    }


    /**
     * Returns the static field itself, so entries added through it apply to all instances of this
     * class.
     */
    @Override
	protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap()
	{
		return screenAttributesMap;
	}
	
}

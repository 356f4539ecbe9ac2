/*
 * Password system screen for the custom equipment touch set, built on SystemScreen with the shared
 * CUSTOM_PASSWORD_SCREEN_ID. The label Password and its image are fixed for the class, and only
 * the password level differs per instance. The customsystemtouch PasswordScreen uses the same
 * identifier and label and differs only in its image folder.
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

public class PasswordScreen extends SystemScreen implements PasswordLevelUser
{
    /**
     * This class has its own static map, separate from the same-named class in customsystemtouch,
     * because static fields belong to each class.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_equipment_touch/Password.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Password", defaultImage);
    
    private PasswordLevel passwordLevel = PasswordLevel.NONE;
    
    /**
     * Without TouchViewAttributes the superclass is built from the identifier and button types
     * alone, and either constructor leaves the password level at NONE.
     */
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


    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap()
    {
        return screenAttributesMap;
    }
    
}

/*
 * Defines a system screen with a fixed identifier, a built-in label and picture, and a
 * per-language attribute table, plus a password level that each instance holds. Both constructors
 * hand the same identifier and the inherited default button types to SystemScreen. The two
 * protected overrides give the superclass this class's shared static default attributes and
 * language map.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.HashMap;

public class CustomDefaultScreen extends SystemScreen implements PasswordLevelUser
{
    /**
     * Written as a literal rather than taken from SystemScreenIdentifiers, so changes there do not
     * reach this screen.
     */
    private static final Integer SCREEN_ID = 0xFFFF;
    /**
     * Static and empty at start, so one map is shared by every instance of this class but not with
     * other screen classes.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_equipment_touch/custom_system_screen.png");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("System", defaultImage);
    
    private PasswordLevel passwordLevel = PasswordLevel.NONE;
    
    public  CustomDefaultScreen()
    {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public CustomDefaultScreen(TouchViewAttributes touchViewAttributes)
    {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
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

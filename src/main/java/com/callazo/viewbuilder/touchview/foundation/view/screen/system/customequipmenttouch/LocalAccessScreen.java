/*
 * Builds a SystemScreen subclass labelled Local Access whose identifier comes from
 * SystemScreenIdentifiers.LOCALACCESS_SCREEN_ID. The per-language attributes and the default label
 * and image are held statically for the whole class. Each instance keeps its own password level,
 * which starts at NONE.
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

public class LocalAccessScreen extends SystemScreen implements PasswordLevelUser
{
    private static final Integer SCREEN_ID = SystemScreenIdentifiers.LOCALACCESS_SCREEN_ID;
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/custom_equipment_touch/local_access.png");
    /**
     * Relies on defaultImage being declared above it, because static fields initialize top to
     * bottom and a reference to it before its declaration would not compile.
     */
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Local Access", defaultImage);
    
    private PasswordLevel passwordLevel = PasswordLevel.NONE;
    
    public  LocalAccessScreen()
    {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    public LocalAccessScreen(TouchViewAttributes touchViewAttributes)
    {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    
    /**
     * Stores the level as given with no check, so null is accepted and later returned by
     * getPasswordLevel.
     */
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
     * Hands back the static field itself, so entries a caller adds through it show up for every
     * LocalAccessScreen.
     */
    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap()
    {
        return screenAttributesMap;
    }

}

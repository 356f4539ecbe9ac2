/*
 * Defines the connection system screen: a SystemScreen with the fixed id CONNECTION_SCREEN_ID and
 * no header buttons. It supplies a default name and preview image, and stores a password level for
 * callers through PasswordLevelUser.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionScreen extends SystemScreen implements PasswordLevelUser
{
    /**
     * Empty, so initHeaderSystemButtons builds no home, back or alarm button. Clicks in the header
     * then never hit a button, and assignPreviousLinkedScreenId does nothing.
     */
    private static final List<Aspect.Type> NO_BUTTONS = new ArrayList<>();

    /**
     * Held per instance and starts empty, so the display name and preview come from
     * defaultScreenAttributes until language entries are put into it.
     */
    private HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/Connection.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Connection", defaultImage);
    /**
     * Stays NONE until setPasswordLevel is called.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;


    public ConnectionScreen()
    {
        super(SystemScreenIdentifiers.CONNECTION_SCREEN_ID, NO_BUTTONS);
    }

    public ConnectionScreen(TouchViewAttributes touchViewAttributes)
    {
        super(touchViewAttributes, SystemScreenIdentifiers.CONNECTION_SCREEN_ID, NO_BUTTONS);
    }

    @Override
    public void setPasswordLevel(PasswordLevel pl) {
        this.passwordLevel = pl;
    }

    @Override
    public PasswordLevel getPasswordLevel() {
        return passwordLevel;
    }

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

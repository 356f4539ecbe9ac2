/*
 * Defines the login system screen: a SystemScreen with no header buttons. Its name and preview
 * come from a language map shared by all instances, falling back to the Login default.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginScreen extends SystemScreen {

    /**
     * Holds the same value as SystemScreenIdentifiers.LOGIN_SCREEN_ID but is declared separately
     * here.
     */
    private static final Integer SCREEN_ID = 65530;

    /**
     * Static, so every LoginScreen reads the same language entries, unlike the per-instance maps
     * of the other screens.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/login_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Login", defaultImage);

    /**
     * Empty and mutable; both constructors pass this same list, so anything added to it changes
     * the buttons of every later LoginScreen.
     */
    protected static final List<Aspect.Type> BUTTON_TYPES = new ArrayList<>();

    public LoginScreen() {
        super(SCREEN_ID, BUTTON_TYPES);
    }

    public LoginScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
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

/*
 * Spring component, created lazily, that builds screens for custom system touch mode. Each user,
 * home or standby screen gets its name added to all languages as a new language value, and the
 * returned key is shared by a new CustomSystemTouchHeader and the screen. That key is also what
 * the screen's equality rests on. initializeSystemScreens builds a fixed list of nine system
 * screens from one attributes object and hands it to the touch view.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.CustomSystemTouchHeader;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.ConnectionScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LoginScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customsystemtouch.PasswordScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customsystemtouch.SensorSetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.AlarmManagerScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.CommunicationsScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.LanguageScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.ScheduleGroupsScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.SystemViewScreen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * User defined screens factory when running the ViewBuilder in the custom system touch mode.
 */
@Component
@Lazy
public class CustomSystemTouchScreenFactory implements ScreenFactory {
    /**
     * Passed into every header this factory creates.
     */
    private SystemTouchViewControlFactory touchViewControlFactory;

    /**
     * The qualifier selects the bean named systemTouchViewControlFactory.
     */
    @Autowired
    public CustomSystemTouchScreenFactory(@Qualifier("systemTouchViewControlFactory") SystemTouchViewControlFactory touchViewControlFactory) {
        this.touchViewControlFactory = touchViewControlFactory;
    }

    @Override
    public CustomScreen createScreen(TouchView touchView, String screenName) {
        // The header and the screen receive the same key, and authored screens are created as
        // PasswordLevelUserCustomScreen.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(screenName);
        Header header = new CustomSystemTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new PasswordLevelUserCustomScreen(touchView, header, languageValueKey);
    }

    @Override
    public HomeScreen createHomeScreen(TouchView touchView) {
        // Uses the fixed name "Home" as the language value for the home screen.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Home");
        Header header = new CustomSystemTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new HomeScreen(touchView, header, languageValueKey);
    }

    @Override
    public StandbyScreen createStandbyScreen(TouchView touchView) {
        // Uses the fixed name "Standby" as the language value for the standby screen.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Standby");
        Header header = new CustomSystemTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new StandbyScreen(touchView, header, languageValueKey);
    }

    /**
     * For Custom System Touch (CST)
     *
     * @param touchView           touch view
     * @param touchViewAttributes touch view attributes
     */
    @Override
    public void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes) {
        // Builds nine system screens in this order, all sharing the given attributes, and passes
        // the list to setSystemScreens on the touch view.
        List<SystemScreen> screens = new ArrayList<>();
        screens.add(new AlarmManagerScreen(touchViewAttributes));
        screens.add(new CommunicationsScreen(touchViewAttributes));
        screens.add(new ScheduleGroupsScreen(touchViewAttributes));
        screens.add(new SystemViewScreen(touchViewAttributes));
        screens.add(new LanguageScreen(touchViewAttributes));
        screens.add(new LoginScreen(touchViewAttributes));
        screens.add(new PasswordScreen(touchViewAttributes));
        screens.add(new SensorSetupScreen(touchViewAttributes));
        screens.add(new ConnectionScreen(touchViewAttributes));
        touchView.setSystemScreens(screens);
    }
}

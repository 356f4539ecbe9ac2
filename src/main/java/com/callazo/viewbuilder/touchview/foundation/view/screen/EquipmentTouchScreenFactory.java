/*
 * Spring component, created lazily, that builds screens for equipment touch mode. Each user, home
 * or standby screen gets its name added to all languages as a new language value. The returned key
 * is shared by a new EquipmentTouchHeader, which is built with the equipment control factory, and
 * by the screen itself, whose equality rests on that key. initializeSystemScreens builds a fixed
 * list of fifteen system screens from one attributes object and hands the list to the touch view
 * in the order shown.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.EquipmentTouchHeader;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LoginScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.AlarmScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.BrowserScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.CommunicationScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.DefaultScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.IPScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.LanguageScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ModuleScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ModuleStatusScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.RouterScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ScheduleScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.SetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TimeMasterScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TouchscreenSetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TrendsScreen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * User defined screens factory when running the ViewBuilder in equipment touch mode.
 */
@Component
@Lazy
public class EquipmentTouchScreenFactory implements ScreenFactory {
    /**
     * Passed into every EquipmentTouchHeader this factory creates.
     */
    private EquipmentTouchViewControlFactory equipmentTouchViewControlFactory;

    /**
     * Injected by type, since no qualifier is given.
     */
    @Autowired
    public EquipmentTouchScreenFactory(EquipmentTouchViewControlFactory equipmentTouchViewControlFactory) {
        this.equipmentTouchViewControlFactory = equipmentTouchViewControlFactory;
    }

    @Override
    public CustomScreen createScreen(TouchView touchView, String screenName) {
        // The header and the screen receive the same key, and authored screens are created as
        // PasswordLevelUserCustomScreen, as in custom system touch mode.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(screenName);
        Header header = new EquipmentTouchHeader(touchView, equipmentTouchViewControlFactory, languageValueKey);
        return new PasswordLevelUserCustomScreen(touchView, header, languageValueKey);
    }

    @Override
    public HomeScreen createHomeScreen(TouchView touchView) {
        // Uses the fixed name "Home" as the language value for the home screen.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Home");
        Header header = new EquipmentTouchHeader(touchView, equipmentTouchViewControlFactory, languageValueKey);
        return new HomeScreen(touchView, header, languageValueKey);
    }

    @Override
    public StandbyScreen createStandbyScreen(TouchView touchView) {
        // Uses the fixed name "Standby" as the language value for the standby screen.
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Standby");
        Header header = new EquipmentTouchHeader(touchView, equipmentTouchViewControlFactory, languageValueKey);
        return new StandbyScreen(touchView, header, languageValueKey);
    }

    /**
     * For Equipment Touch
     *
     * @param touchView           touch view
     * @param touchViewAttributes touch view attributes
     */
    @Override
    public void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes) {
        // Builds fifteen system screens in this order, all sharing the given attributes, and
        // passes the list to setSystemScreens on the touch view. LoginScreen comes from the shared
        // system package, and the rest come from the equipment touch package.
        List<SystemScreen> screens = new ArrayList<>();
        screens.add(new DefaultScreen(touchViewAttributes));
        screens.add(new ModuleStatusScreen(touchViewAttributes));
        screens.add(new ScheduleScreen(touchViewAttributes));
        screens.add(new SetupScreen(touchViewAttributes));
        screens.add(new LanguageScreen(touchViewAttributes));
        screens.add(new LoginScreen(touchViewAttributes));
        screens.add(new AlarmScreen(touchViewAttributes));
        screens.add(new BrowserScreen(touchViewAttributes));
        screens.add(new IPScreen(touchViewAttributes));
        screens.add(new RouterScreen(touchViewAttributes));
        screens.add(new CommunicationScreen(touchViewAttributes));
        screens.add(new TimeMasterScreen(touchViewAttributes));
        screens.add(new ModuleScreen(touchViewAttributes));
        screens.add(new TouchscreenSetupScreen(touchViewAttributes));
        screens.add(new TrendsScreen(touchViewAttributes));
        touchView.setSystemScreens(screens);
    }
}

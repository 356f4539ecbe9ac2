/*
 * Builds the screens of a custom equipment touch view as a lazily created Spring bean that
 * receives its control factory through constructor injection. Each user, home or standby screen is
 * made in the same three steps. First the screen's name is added as a new value to every language
 * of the view. Then a CustomEquipmentTouchHeader is built with the returned key and the injected
 * control factory. Finally the screen is constructed with the view, that header and the same key.
 * The system screens are built separately in one fixed list, all sharing a single attributes
 * object, and the list is handed to the view.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.CustomEquipmentTouchHeader;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.ConnectionScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LoginScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch.CustomDefaultScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch.LocalAccessScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch.PasswordScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.customequipmenttouch.SensorSetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.AlarmScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.BrowserScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.CommunicationScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.IPScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.LanguageScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ModuleScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ModuleStatusScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.RouterScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ScheduleScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.SetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TimeMasterScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TrendsScreen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class CustomEquipmentTouchScreenFactory implements ScreenFactory {

    /**
     * Passed to every header this factory builds; it is never used directly to make screens.
     */
    private EquipmentTouchViewControlFactory touchViewControlFactory;

    @Autowired
    public CustomEquipmentTouchScreenFactory(EquipmentTouchViewControlFactory touchViewControlFactory) {this.touchViewControlFactory = touchViewControlFactory;}

    /**
     * The user-supplied name becomes the language key shared by the header and the screen, so both
     * display the same translatable title. The returned object is a PasswordLevelUserCustomScreen.
     */
    @Override
    public CustomScreen createScreen(TouchView touchView, String screenName) {
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(screenName);
        Header header = new CustomEquipmentTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new PasswordLevelUserCustomScreen(touchView, header, languageValueKey);
    }

    /**
     * Follows the same steps as createScreen, but with the fixed name "Home" as the language
     * value.
     */
    @Override
    public HomeScreen createHomeScreen(TouchView touchView) {
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Home");
        Header header = new CustomEquipmentTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new HomeScreen(touchView, header, languageValueKey);
    }

    /**
     * Follows the same steps as createScreen, but with the fixed name "Standby" as the language
     * value.
     */
    @Override
    public StandbyScreen createStandbyScreen(TouchView touchView) {
        LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages("Standby");
        Header header = new CustomEquipmentTouchHeader(touchView, touchViewControlFactory, languageValueKey);
        return new StandbyScreen(touchView, header, languageValueKey);
    }

    /**
     * Creates eighteen system screens, all built from the same attributes object. They mix screens
     * from the custom equipment touch, equipment touch and general system packages, and the list
     * keeps the order in which they are added.
     */
    @Override
    public void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes) {
        List<SystemScreen> screens = new ArrayList<>();
        // The custom default screen is added first; the equipment-touch screens that follow make
        // up most of the list.
        screens.add(new CustomDefaultScreen(touchViewAttributes));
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
        screens.add(new TrendsScreen(touchViewAttributes));
        // These two custom screens and LocalAccessScreen below come from the custom equipment
        // touch package, unlike the equipment-touch screens above them.
        screens.add(new PasswordScreen(touchViewAttributes));
        screens.add(new SensorSetupScreen(touchViewAttributes));
        screens.add(new ConnectionScreen(touchViewAttributes));
        screens.add(new LocalAccessScreen(touchViewAttributes));
        // The view receives the finished list only after every screen has been constructed.
        touchView.setSystemScreens(screens);
    }
}

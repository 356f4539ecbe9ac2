/*
 * Spring-managed factory that builds screens for the system touch variant, following the same
 * steps as the PIC6 factory but with SystemTouchHeader headers. Each create method registers the
 * screen name in every language and builds a header on that key with the injected control factory.
 * It then wraps both in the screen. initializeSystemScreens installs this variant's seven system
 * screens, each built from the attributes argument.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.SystemTouchHeader;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LoginScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.AlarmManagerScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.CommunicationsScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.LanguageScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.ScheduleGroupsScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.SystemViewScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.systemtouch.TouchscreenSetupScreen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class SystemTouchScreenFactory implements ScreenFactory {

  /**
   * Passed to every header this factory creates; chosen by the qualifier on the constructor.
   */
  private SystemTouchViewControlFactory systemTouchViewControlFactory;

  @Autowired
  public SystemTouchScreenFactory(@Qualifier("systemTouchViewControlFactory") SystemTouchViewControlFactory controlFactory) {
    systemTouchViewControlFactory = controlFactory;
  }

  @Override
  public CustomScreen createScreen(TouchView touchView, String screenName) {
    // Must run before the header is built, since the header takes the returned key.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(screenName);
    Header header = new SystemTouchHeader(touchView, systemTouchViewControlFactory, languageValueKey);
    // The touch view doubles as the screen's attributes; the screen starts at password level NONE.
    return new PasswordLevelUserCustomScreen(touchView, header, languageValueKey);
  }

  @Override
  public HomeScreen createHomeScreen(TouchView touchView) {
    // Only the language entry uses the name here; HomeScreen sets its own fixed id and index.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(HomeScreen.SCREEN_NAME);
    Header header = new SystemTouchHeader(touchView, systemTouchViewControlFactory, languageValueKey);
    return new HomeScreen(touchView, header, languageValueKey);
  }

  @Override
  public StandbyScreen createStandbyScreen(TouchView touchView) {
    // Registers Standby; StandbyScreen then pins its own id and index.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(StandbyScreen.SCREEN_NAME);
    Header header = new SystemTouchHeader(touchView, systemTouchViewControlFactory, languageValueKey);
    return new StandbyScreen(touchView, header, languageValueKey);
  }

  @Override
  public void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes) {
    // A new list on each call, filled in the order below and passed whole to setSystemScreens.
    List<SystemScreen> systemScreens = new ArrayList<>();
    systemScreens.add(new AlarmManagerScreen(touchViewAttributes));
    systemScreens.add(new CommunicationsScreen(touchViewAttributes));
    systemScreens.add(new ScheduleGroupsScreen(touchViewAttributes));
    systemScreens.add(new SystemViewScreen(touchViewAttributes));
    systemScreens.add(new TouchscreenSetupScreen(touchViewAttributes));
    // This LanguageScreen is the systemtouch package's class, not the one the PIC6 factory uses.
    systemScreens.add(new LanguageScreen(touchViewAttributes));
    systemScreens.add(new LoginScreen(touchViewAttributes));
    touchView.setSystemScreens(systemScreens);
  }

}

/*
 * Spring-managed factory that builds screens for the PIC6 touch variant. Each create method first
 * registers the screen's name as a new value in every language. It then builds a PIC6TouchHeader
 * on that same key with the injected control factory, and finally wraps both in the screen, so
 * screen and header share one language key. initializeSystemScreens installs nine system screens:
 * seven built from the attributes argument and two from the touch view.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.PIC6TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.PIC6TouchHeader;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LoginScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.TabularViewScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.XYPlotScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.AlarmScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.CommunicationScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.LanguageScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.ScheduleScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.SetupScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TrendsScreen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Lazy, so Spring creates this bean and its control factory only on first request.
 */
@Component
@Lazy
public class PIC6TouchScreenFactory implements ScreenFactory {

  /**
   * Declared as the general control factory type but filled with the PIC6 implementation, which is
   * passed to every header built here.
   */
  private SystemTouchViewControlFactory touchViewControlFactory;

  @Autowired
  public PIC6TouchScreenFactory(@Qualifier("pic6TouchViewControlFactory") PIC6TouchViewControlFactory touchViewControlFactory) {
    this.touchViewControlFactory = touchViewControlFactory;
  }

  @Override
  public CustomScreen createScreen(TouchView touchView, String screenName) {
    // Must run before the header is built, because the header is constructed around the returned
    // key.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(screenName);
    Header header = new PIC6TouchHeader(touchView, touchViewControlFactory, languageValueKey);
    // The touch view itself serves as the screen's attributes; ordinary screens get the
    // password-level subtype, starting at level NONE.
    return new PasswordLevelUserCustomScreen(touchView, header, languageValueKey);
  }

  @Override
  public HomeScreen createHomeScreen(TouchView touchView) {
    // Only the language entry takes the name from here; HomeScreen fixes its own id and index in
    // its constructor.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(HomeScreen.SCREEN_NAME);
    Header header = new PIC6TouchHeader(touchView, touchViewControlFactory, languageValueKey);
    return new HomeScreen(touchView, header, languageValueKey);
  }

  @Override
  public StandbyScreen createStandbyScreen(TouchView touchView) {
    // Same steps with the name Standby; the resulting screen reports that it cannot be deleted,
    // copied or linked to.
    LanguageValueKey languageValueKey = touchView.addNewValueToAllLanguages(StandbyScreen.SCREEN_NAME);
    Header header = new PIC6TouchHeader(touchView, touchViewControlFactory, languageValueKey);
    return new StandbyScreen(touchView, header, languageValueKey);
  }

  @Override
  public void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes) {
    // A new list on each call; the order of the adds is the order handed to setSystemScreens.
    List<SystemScreen> systemScreens = new ArrayList<>();
    systemScreens.add(new SetupScreen(touchViewAttributes));
    systemScreens.add(new CommunicationScreen(touchViewAttributes));
    systemScreens.add(new ScheduleScreen(touchViewAttributes));
    systemScreens.add(new LanguageScreen(touchViewAttributes));
    systemScreens.add(new LoginScreen(touchViewAttributes));
    systemScreens.add(new AlarmScreen(touchViewAttributes));
    systemScreens.add(new TrendsScreen(touchViewAttributes));
    // These last two take the touch view rather than the attributes argument.
    systemScreens.add(new TabularViewScreen(touchView));
    systemScreens.add(new XYPlotScreen(touchView));
    touchView.setSystemScreens(systemScreens);
  }
}

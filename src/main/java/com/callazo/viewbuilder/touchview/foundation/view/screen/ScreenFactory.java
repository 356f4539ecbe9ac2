/*
 * Creation contract for one touch variant: regular, home and standby screens for a touch view,
 * plus installing that variant's system screens on it.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;

public interface ScreenFactory {

  CustomScreen createScreen(TouchView touchView, String screenName);

  HomeScreen createHomeScreen(TouchView touchView);

  StandbyScreen createStandbyScreen(TouchView touchView);

  void initializeSystemScreens(TouchView touchView, TouchViewAttributes touchViewAttributes);

}

/*
 * Fixed home screen at control index 0 whose id is pinned to "Home". Both constructors write the
 * id and index directly. The public setters for both are overridden to do nothing, so later calls
 * cannot change them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;

public class HomeScreen extends PasswordLevelUserCustomScreen {

  public static final String SCREEN_NAME = "Home";
  private static final Integer SCREEN_INDEX = 0;

  @SuppressWarnings("unused")
  public HomeScreen() {
    // Assigned straight to the field because this class's setControlIndex is a no-op.
    controlIndex = SCREEN_INDEX;
    // Calls the parent's setId, since this class's own override discards the value.
    super.setId(SCREEN_NAME);
  }

  @SuppressWarnings("unused")
  public HomeScreen(TouchViewAttributes attributes, Header header, LanguageValueKey languageValueKey) {
    super(attributes, header, languageValueKey);
    super.setId(SCREEN_NAME);
    controlIndex = SCREEN_INDEX;
  }

  @Override
  public void setControlIndex(Integer screenIndex) {
    // The controlIndex should never be settable after initialization
  }

  @Override
  public void setId(String id) {
    // The id should never be settable, the screen name is always Home
  }

  @Override
  public boolean canBeDeleted() {
    return false;
  }

  @Override
  public boolean canBeCopied() {
    return false;
  }

  @Override
  public boolean canBeRenamed() {
    return true;
  }

}

/*
 * Fixed standby screen whose id and name are both "Standby" and whose control index is pinned at
 * 65525. Constructors set both directly, and the public setters are overridden to ignore calls. It
 * can be renamed but not deleted, copied or linked to.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;

public class StandbyScreen extends CustomScreen {

  public static final String SCREEN_NAME = "Standby";
  public static final String SCREEN_ID = "Standby";
  /**
   * Held as Integer to match the Integer used by getControlIndex.
   */
  private static final Integer SCREEN_INDEX = 65525;

  @SuppressWarnings("unused")
  public StandbyScreen() {
    controlIndex = SCREEN_INDEX;
    // Calls the parent's setId directly because this class's override discards any id.
    super.setId(SCREEN_ID);
  }

  @SuppressWarnings("unused")
  public StandbyScreen(TouchViewAttributes attributes, Header header, LanguageValueKey languageValueKey) {
    super(attributes, header, languageValueKey);
    super.setId(SCREEN_ID);
    controlIndex = SCREEN_INDEX;
  }

  @Override
  public void setControlIndex(Integer screenIndex) {
    // The controlIndex should never be settable after initialization
  }

  @Override
  public void setId(String id) {
    // The id should never be settable, the screen id is always Standby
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

  @Override
  public boolean canBeLinkedTo() {
    return false;
  }

}

/*
 * Custom screen that also keeps a password level, held in one field and exposed through the
 * PasswordLevelUser getter and setter.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;

public class PasswordLevelUserCustomScreen extends CustomScreen implements PasswordLevelUser {

  /**
   * Defaults to NONE, so a newly built screen reports NONE until setPasswordLevel is called.
   */
  private PasswordLevel passwordLevel = PasswordLevel.NONE;

  @SuppressWarnings("unused")
  @Deprecated
  public PasswordLevelUserCustomScreen() {
  }

  /**
   * Passes everything to CustomScreen; the password level is not a constructor argument.
   */
  public PasswordLevelUserCustomScreen(TouchViewAttributes touchViewAttributes, Header header, LanguageValueKey languageValueKey) {
    super(touchViewAttributes, header, languageValueKey);
  }

  @Override
  public void setPasswordLevel(PasswordLevel passwordLevel) {
    this.passwordLevel = passwordLevel;
  }

  @Override
  public PasswordLevel getPasswordLevel() {
    return passwordLevel;
  }
}

/*
 * Contract for objects that store and report a PasswordLevel.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

public interface PasswordLevelUser {

  void setPasswordLevel(PasswordLevel passwordLevel);

  PasswordLevel getPasswordLevel();

}

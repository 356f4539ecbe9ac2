/*
 * Four password levels a screen can carry, starting at NONE.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

public enum PasswordLevel {
  NONE, USER, ADMIN, FACTORY
}

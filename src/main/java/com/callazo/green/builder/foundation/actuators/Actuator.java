/*
 * Contract for a user action that exposes tooltip key, title key and icon.
 */
package com.callazo.green.builder.foundation.actuators;

import javax.swing.ImageIcon;

public
interface Actuator {

  public String getToolTipResourceKey();

  public String getTitleResourceKey();

  public ImageIcon getIcon();
}

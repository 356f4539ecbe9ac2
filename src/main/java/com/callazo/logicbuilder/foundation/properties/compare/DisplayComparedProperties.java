/*
 * Defines the display point comparison category with four properties, two taken from well-known
 * constants and two given as literal names, reported under the view key "Display Points".
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

public class DisplayComparedProperties extends AbstractComparedProperties {

  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public DisplayComparedProperties() {
    super();
  }

  protected void buildCommonPropertiesList()
  {
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.OBJECT_ID.getName(),false));
    // This is the only entry flagged required in this category.
    comparedProperties.add( new ComparedProperty("device-alias",true));
    comparedProperties.add( new ComparedProperty("Device_Instance",false));
  }

  public String getViewNameKey() {
    return "Display Points";
  }
}

/*
 * Defines the BACnet point comparison category with three properties: display name, object ID and
 * network visibility. Only the object ID is flagged required.
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

public class BACnetPointsComparedProperties extends AbstractComparedProperties {


  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public BACnetPointsComparedProperties() {
    super();
  }

  /**
   * Called during base construction, so the list is complete before the subclass constructor body
   * runs.
   */
  protected void buildCommonPropertiesList()
  {
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(), false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.OBJECT_ID.getName()  , true));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.NETWORK_VISIBLE.getName()  , false));
  }

  public String getViewNameKey() {
    return "BACnet Points";
  }
}

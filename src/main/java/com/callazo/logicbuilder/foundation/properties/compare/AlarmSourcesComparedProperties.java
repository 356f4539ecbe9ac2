/*
 * Defines the alarm-source comparison category. When the inherited constructor runs, it fills the
 * shared comparedProperties list with eight property names, and only the potential-alarm-source
 * entry is flagged required. It reports its view key as "Alarm Sources".
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

public class AlarmSourcesComparedProperties extends AbstractComparedProperties {

  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public AlarmSourcesComparedProperties() {
    // The super call is what fills the list, because the base constructor invokes
    // buildCommonPropertiesList, so nothing more is needed here.
    super();
  }

  /**
   * Runs once per instance from the base constructor, appending entries in the order shown, which
   * is the order getComparedProperties returns.
   */
  protected void buildCommonPropertiesList()
  {
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.NETWORK_VISIBLE.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.POTENTIAL_ALARM_SOURCE.getName(),true));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.ALARM_ENABLED.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.RETURN_TO_NORMAL.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.FAULT_ENABLE.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.ALARM_LOW_LIMIT_ENABLED.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.ALARM_HIGH_LIMIT_ENABLED.getName(),false));
  }

  public String getViewNameKey() {
    return "Alarm Sources";
  }
}

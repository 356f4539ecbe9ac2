package com.callazo.green.builder.foundation.entities.controls.graphic.express;

import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;

/**
 * <p> Used only by {@link ExpressAreaControlFactory}.</p>
 */
public class InteractiveThermostatCarrierControl extends InteractiveThermostatControl
{
  /**
   * <p>Inherited no-arg constructor with no additional initialization code.</p>
   */
  public InteractiveThermostatCarrierControl()
  {
    // Exists as a separate class so the express factory can list it apart from
    // InteractiveThermostatControl.
    super();
  }
}

package com.callazo.green.addonsupport.view.control.properties;

/**
 * A factory designed to be used with the inversion of control pattern and dependency injection frameworks. It
 * is responsible for creating {@link ControlProperties} instances.
 */
public class ControlPropertiesFactory
{
  /**
   * Creates an empty {@link ControlProperties} instance for Control specific data storage.
   */
  public ControlProperties create()
  {
    // Every call returns a new, independent empty instance.
    return new ControlProperties();
  }
}

package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.units.UnitConversion;

/** A named value that overrides a setting. */
public interface Overridable
{
  /**
   * Fetches the name of this item
   *
   * @return the name item
   */
  public String getName();

  /**
   * Fetches the value of this item
   *
   * @return the value of this item
   */
  public String getValue();

  /**
   * Sets the value of this item
   *
   * @param value the new value
   */
  public void setValue(String value);

  /**
   * Sets the method used for unit conversion.
   * The method may be null if override is text type.
   *
   * @param uc method used for unit conversion
   */
  public void setConversionMethod(UnitConversion uc);

  /**
   * Returns the method used for unit conversion.
   * The method may be null if override is text type.
   *
   * @return the method used for unit conversion
   */
  public UnitConversion getConversionMethod();

  /**
   * Returns a boolean indicating whether the units mode is metric.
   */
  public boolean isMetric();

  /**
   * Sets the units mode.
   */
  public void setMetric(boolean state);

  /**
   * Returns a copy of this override
   *
   * @return a copy of this override
   */
  public Overridable copy();

  /**
   * Returns the type of this object.
   *
   * @return the type of this object
   */
  public String getType(); // one of Override.TYPE_XXX constants
}

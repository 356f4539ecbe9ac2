/*
 * Holds one named override value of a given type (sequence, configuration text or parse file),
 * with a units mode and an optional unit conversion method. One constructor sets the units mode
 * and leaves the conversion null. The other sets the conversion and leaves the mode Imperial.
 * Equality compares everything except the value.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.units.UnitConversion;

public class Override extends Instance implements Overridable
{
  private String name;
  private String value;
  private UnitConversion conversionMethod;
  private String type;
  private boolean isMetric = false;

  public final static String TYPE_SEQUENCE = "sequence";
  public final static String TYPE_CONFIGURATION_TEXT = "configuration_text";
  public final static String TYPE_PARSE_FILE = "parse_file";

  /**
   * Leaves the conversion method null, which the Overridable contract allows for text-type
   * overrides.
   */
  public Override(String type, String name, String value, boolean isMetric)
  {
    setType(type);
    this.name = name;
    this.value = value;
    this.isMetric = isMetric;
  }

  /**
   * Leaves the units mode at its default of Imperial (false).
   */
  public Override(String type, String name, String value,
                  UnitConversion inConversionMethod)
  {
    setType(type);
    this.name = name;
    this.value = value;
    conversionMethod = inConversionMethod;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String inType)
  {
    type = inType;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String inValue)
  {
    value = inValue;
  }

  public void setConversionMethod(UnitConversion uc)
  {
   this.conversionMethod = uc;
  }

  public UnitConversion getConversionMethod()
  {
    return conversionMethod;
  }

  public boolean isMetric()
  {
    return isMetric;
  }

  public void setMetric(boolean mode)
  {
    this.isMetric = mode;
  }

  public Overridable copy()
  {
    // The copy shares the original's conversion method.
    Override result = new Override(getType(), name, value, isMetric);
    result.setConversionMethod(conversionMethod);

    return result;
  }


  /**
   * The value is not compared, so two overrides with the same name, type, units mode and
   * conversion method are equal even if their values are 5 and 7. The conversion method is
   * compared by reference, not by equals.
   */
  public boolean equals(Object object)
  {
    if (object instanceof Override)
    {
      Override compareOverride = (Override) object;

      // Rejects the pair when exactly one side has no conversion method; when both are null, the
      // checks below decide.
      if ((this.conversionMethod == null || compareOverride.conversionMethod == null) && this.conversionMethod != compareOverride.conversionMethod)
        return false;

      return this.name.equals(compareOverride.getName()) &&
              this.type.equals(compareOverride.getType()) &&
              this.conversionMethod == compareOverride.conversionMethod &&
              this.isMetric == compareOverride.isMetric();
    }
    else
    {
      return false;
    }
  }

  public String toString()
  {
    // For example, this gives "Speed = 50 Metric Type: sequence Conversion Method: null" for a
    // metric sequence override with no conversion method.
    return name + " = " + value + " " + (isMetric ? "Metric" : "Imperial") + " Type: " + type + " Conversion Method: " + conversionMethod;
  }

}

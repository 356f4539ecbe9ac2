/*
 * Defines the I/O point comparison category. It compares eight properties covering naming, I/O and
 * expander numbers, object ID, polarity, and I/O, sensor and actuator types. Only the I/O number
 * is flagged required.
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

public class IOComparedProperties extends AbstractComparedProperties {

  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public IOComparedProperties() {
    super();
  }

  /**
   * Invoked from the base constructor, where the inherited list already exists because base field
   * initializers run before the base constructor body. A field declared in this subclass with an
   * initializer would not yet hold its value here.
   */
  protected void buildCommonPropertiesList()
  {
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(),false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.IONumber.getName()  ,true));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.EXPANDER_NUMBER.getName()  ,false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.OBJECT_ID.getName()  ,false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.POLARITY.getName()  , false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.IO_TYPE.getName()  , false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.SENSOR_TYPE.getName()  , false));
    comparedProperties.add( new ComparedProperty(WellKnownPropertyConstants.ACTUATOR_TYPE.getName()  , false));
  }


  public String getViewNameKey() {
    return "I/O Points";
  }
}

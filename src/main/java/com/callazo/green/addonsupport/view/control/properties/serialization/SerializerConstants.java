/*
 * Holds the element, attribute and type names shared by the control storage XML readers. A
 * property element's type attribute is compared against the three type values to decide which
 * reader picks it up.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization;

import org.jdom.Namespace;

/**
 * Constants for the ControlStorage XML serialization/deserialization code.
 */
public class SerializerConstants
{
  /**
   * Property elements are looked up only as children in this namespace, so a same-named element in
   * any other namespace is ignored.
   */
  public static Namespace CJV_NAMESPACE = Namespace.getNamespace("http://www.callazo.com/cjv2.0");

  public static final String PROPERTY_LIST_ROOT_ELEMENT_NAME = "properties";

  public static final String PROPERTY_ELEMENT_NAME = "property";

  public static final String PROPERTY_VALUE_ATTRIBUTE = "value";

  public static final String PROPERTY_NAME_ATTRIBUTE = "name";

  public static final String PROPERTY_TYPE_ATTRIBUTE = "type";

  public static final String RESOURCE_TYPE = "resource";

  public static final String TABLE_TYPE = "table";

  public static final String REGULAR_TYPE = "regular";
  
}

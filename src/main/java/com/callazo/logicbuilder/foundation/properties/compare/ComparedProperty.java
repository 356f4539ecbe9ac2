/*
 * Pairs a property name with a required flag, and resolves that name to the list of paths a
 * microblock's definition registers for it.
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;

import java.util.List;

public class ComparedProperty {

  private String comparableProperty;
  private boolean required;

  public ComparedProperty(String comparableProperty, boolean required ) {
    this.comparableProperty = comparableProperty;
    this.required = required;
  }

  /**
   * Yields null when the name is null, when the definition has no comparable properties, or when
   * they report no values. Otherwise it returns whatever the definition's lookup gives for the
   * name. The definition must be a MicroblockDefinition, or the cast throws.
   */
  public List<PathWithDisplayName> getPathList(Microblock microblock)
  {
    List<PathWithDisplayName> pathList = null;
    if (comparableProperty != null) {
      ComparableProperties comparableProperties = ((MicroblockDefinition)microblock.getDefinition()).getComparableProperties();
      if( (comparableProperties != null) && (comparableProperties.hasValues()))
      {
        pathList = comparableProperties.get(comparableProperty);
      }
    }
    return pathList;
  }

  public boolean isRequired()
  {
    return required;
  }

  /**
   * Currently the key is just the displayed name.
   */
  public String getDisplayNameKey() {
    return comparableProperty;
  }
}

package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Manages a set of sets of key paths for a given
 * microblock definition for the purpose of detecting differences
 * for related microblocks of the same type.
 * <p/>
 */
public interface ComparedProperties {
  /**
   * Get the key view name.
   *
   * @return key
   */
  public String getViewNameKey();

  /**
   * Get the list of comparable properties for the microblock definition.
   *
   */
  public List<ComparedProperty> getComparedProperties();

  /**
   * Tells whether a microblock definition name belongs to this category. The base class answers
   * true for every name.
   */
  public boolean isInCategory(String definitionName);

  /**
   * Tells whether one microblock in the category is left out of the detailed comparison for the
   * given construction.
   */
  public boolean ignoreThisMicroblock(Microblock microblock, ValueSetIdentifier constructionID);

}

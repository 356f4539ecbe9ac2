package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for one comparison category. Each subclass fills comparedProperties once, from this
 * constructor, and the list order is the order the properties are listed in.
 */
public abstract class AbstractComparedProperties implements ComparedProperties {

  protected List<ComparedProperty> comparedProperties = new ArrayList<ComparedProperty>();

  /**
   * buildCommonPropertiesList runs before subclass field initializers, so a subclass must create
   * any fields it needs inside that method, not in a declaration.
   */
  protected AbstractComparedProperties()
  {
    buildCommonPropertiesList();
  }

  /**
   * Returns the live list, not a copy, so callers can change it.
   */
  public List<ComparedProperty> getComparedProperties()
  {
    return comparedProperties;
  }

  protected abstract void buildCommonPropertiesList();

  public boolean isInCategory(String definitionName) {
    // For most just include all microblocks in category.
    return true;
  }

  /**
   * In some cases, we don't want a particular microblock within a category to be used for the detailed comparison.
   */
  public boolean ignoreThisMicroblock(Microblock microblock, ValueSetIdentifier constructionID) {
    return false;
  }

}

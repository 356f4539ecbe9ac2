/*
 * Holds, for one tag, the attribute value pairs that a comparison may treat as equal.
 * isIgnoredDifference first requires the tag to match. It then looks for a registered pair on the
 * same attribute whose two values match the given ones in either order.
 */
package com.callazo.logicbuilder.foundation.test.definitioncomparison;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IgnoredElementDifferences
{
  private List<EquivalentAttributeValues> equivalentAttributes;
  private String tag;

  public IgnoredElementDifferences(String tag)
  {
    this.equivalentAttributes = new ArrayList<EquivalentAttributeValues>();
    this.tag = tag;
  }
  
  public boolean isIgnoredDifference(String tag, String attribute, String val1, String val2)
  {
    // The tag argument must not be null, since equals is called on it.
    if (tag.equals(this.tag) == false)
    {
      return false;
    }

    Iterator<EquivalentAttributeValues> iterator = equivalentAttributes.iterator();
    while (iterator.hasNext())
    {
      EquivalentAttributeValues optionalAttribute = iterator.next();
      // Several pairs may share one attribute; any one matching is enough.
      if (optionalAttribute.attribute.equals(attribute))
      {
        if (optionalAttribute.areEqual(val1, val2))
        {
          return true;
        }
      }
    }

    return false;
  }

  private class EquivalentAttributeValues
  {
    private String attribute;
    private String val1;
    private String val2;

    public EquivalentAttributeValues(String attribute, String val1, String val2)
    {
      this.attribute = attribute;
      this.val1 = val1;
      this.val2 = val2;
    }

    /**
     * Order does not matter: a pair registered as ("on","1") matches both ("on","1") and
     * ("1","on").
     */
    public boolean areEqual(String matchingVal1, String matchingVal2)
    {
      boolean directEquals = areEqualOrBothNull(matchingVal1, val1) && areEqualOrBothNull(matchingVal2, val2);
      boolean reverseEquals = areEqualOrBothNull(matchingVal1, val2) && areEqualOrBothNull(matchingVal2, val1);
      boolean isIgnoredDifference = directEquals || reverseEquals;
      return isIgnoredDifference;
    }
  }

  /**
   * Null counts as equal only to null; otherwise String.equals decides.
   */
  public static boolean areEqualOrBothNull(String string1, String string2)
  {
    if (string1 == null || string2 == null)
    {
      return string2 == string1;
    }
    else
    {
      return string1.equals(string2);
    }
  }

  public String getTag()
  {
    return tag;
  }

  public void addEquivalentAttributeValues(String attribute, String val1, String val2)
  {
    EquivalentAttributeValues equivalentAttribute = new EquivalentAttributeValues(attribute, val1, val2);
    this.equivalentAttributes.add(equivalentAttribute);
  }

}

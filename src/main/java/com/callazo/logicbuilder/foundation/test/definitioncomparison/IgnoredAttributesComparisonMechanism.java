/*
 * Treats two attribute values as equal only when some registered IgnoredElementDifferences entry
 * declares that exact pair ignorable for the tag and attribute. Entries are added one at a time or
 * supplied as a whole list. areEqual scans them in insertion order and stops at the first match.
 */
package com.callazo.logicbuilder.foundation.test.definitioncomparison;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IgnoredAttributesComparisonMechanism implements ComparisonMechanism
{
  private List<IgnoredElementDifferences> ignoredElementDifferences;

  public IgnoredAttributesComparisonMechanism()
  {
    ignoredElementDifferences = new ArrayList<IgnoredElementDifferences>();
  }

  /**
   * Keeps the given list itself, so later additions land in it and it must be mutable.
   */
  public IgnoredAttributesComparisonMechanism(List<IgnoredElementDifferences> optionalAttributesList)
  {
    this.ignoredElementDifferences = optionalAttributesList;
  }

  public void addIngoredElementDifferences(IgnoredElementDifferences optionalAttributes)
  {
    ignoredElementDifferences.add(optionalAttributes);
  }

  /**
   * Each call adds a new entry, even for a tag already registered.
   */
  public void addIngoredElementDifferences(String tag, String attribute, String val1, String val2)
  {
    IgnoredElementDifferences optionalAttributes = new IgnoredElementDifferences(tag);
    optionalAttributes.addEquivalentAttributeValues(attribute, val1, val2);
    ignoredElementDifferences.add(optionalAttributes);
  }
  

  /**
   * Identical values are not equal here unless registered: with no entries,
   * areEqual("a","b","x","x") returns false.
   */
  public boolean areEqual(String tag, String attribute, String val1, String val2)
  {
    Iterator<IgnoredElementDifferences> iterator = ignoredElementDifferences.iterator();
    while (iterator.hasNext())
    {
      IgnoredElementDifferences optionalAttributes = iterator.next();
      if (optionalAttributes.isIgnoredDifference(tag, attribute, val1, val2))
      {
        return true;
      }
    }
    return false;
  }
}

/*
 * Judges whether two values of one tag attribute count equal.
 */
package com.callazo.logicbuilder.foundation.test.definitioncomparison;

public interface ComparisonMechanism
{
  boolean areEqual(String tag, String attribute, String val1, String val2);
}

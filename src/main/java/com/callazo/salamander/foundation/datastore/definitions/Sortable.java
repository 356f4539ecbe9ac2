/*
 * Lets definitions be ordered by a numeric sort key.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface Sortable
{
  public long getSortOrder();
}

package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

/**
 * Counts how often one external name is used for a property across the definitions.
 */
public class ExternalNameUsageCounter {
  private final String name;
  private int usageCount = 0;

  public ExternalNameUsageCounter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isForName(String name) {
    // A counter made with a null name matches only a null name.
    return this.name == null ? name == null : this.name.equals(name);
  }

  public void incrementUsage() {
    usageCount++;
  }

  public int getUsageCount() {
    return usageCount;
  }
}

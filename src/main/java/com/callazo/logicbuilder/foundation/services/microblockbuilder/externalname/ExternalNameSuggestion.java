/*
 * Suggests an external name for a property: the name used most often for it across all
 * microblocks. The first lookup fills the cache from ExternalNameUsageBuilder, and later lookups
 * only read it. Both classes build keys the same way.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.logicbuilder.foundation.interfaces.Path;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExternalNameSuggestion {
  private HashMap<String, String> propertyToCommonExternalNameMapCache;
  private ExternalNameUsageBuilder externalNameUsageBuilder;

  public ExternalNameSuggestion(ExternalNameUsageBuilder externalNameUsageBuilder, HashMap<String, String> propertyToCommonExternalNameMapCache) {
    this.propertyToCommonExternalNameMapCache = propertyToCommonExternalNameMapCache;
    this.externalNameUsageBuilder = externalNameUsageBuilder;
  }

  public String getSuggestedExternalName(Path propertyPath) {
    ensureUsageMapIsBuilt();
    String keyForProperty = ExternalNameUsageBuilder.getKeyForProperty(propertyPath);
    // Returns null when no microblock uses this property.
    return propertyToCommonExternalNameMapCache.get(keyForProperty);
  }

  private void ensureUsageMapIsBuilt() {
    // An empty cache is taken to mean "not built", so if no usages exist a build is attempted on
    // every call.
    if(!propertyToCommonExternalNameMapCache.isEmpty())
      return;

    buildUsageMap();
  }

  private void buildUsageMap() {
    HashMap<String, List<ExternalNameUsageCounter>> usages = externalNameUsageBuilder.buildMapOfAllUsages();

    for (String propertyKey : usages.keySet()) {
      List<ExternalNameUsageCounter> externalNameUsageCounters = usages.get(propertyKey);
      String mostUsedName = findMostUsedName(externalNameUsageCounters);

      propertyToCommonExternalNameMapCache.put(propertyKey, mostUsedName);
    }
  }

  private String findMostUsedName(List<ExternalNameUsageCounter> usages) {
    // Sorts by descending count, reordering the builder's own list. Example: "id" used 2 times and
    // "key" used 5 times gives "key". The sort is stable, so ties keep first-seen order. The list
    // is never empty, because the builder adds a counter whenever it creates one.
    Collections.sort(usages, (o1, o2) -> Integer.compare(o2.getUsageCount(), o1.getUsageCount()));
    return usages.get(0).getName();
  }
}

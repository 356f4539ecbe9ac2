package com.callazo.green.builder.foundation.view;

import com.callazo.green.common.foundation.languages.ResourceKey;

import java.util.HashMap;

/**
 * A file which stores other files inside of itself to solve "where should I put the image" issue
 */
public interface EquipmentBuilderResourceContainer {
  // Add resources in the provided map to the resources for this container
  public void addResources(HashMap<ResourceKey, byte[]> resources);

  /**
   * Resources are keyed by ResourceKey and held as raw bytes.
   */
  public void addResource(ResourceKey resourceKey, byte[] resource);

  public void removeResource(ResourceKey resourceKey);

  /**
   * The shown code does not say what comes back for an unknown key.
   */
  public byte[] findResource(ResourceKey resourceKey);

  public ResourceKey[] getResourceKeys();
}

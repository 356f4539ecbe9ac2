/*
 * Declares a store of resources. Resources can be added from a byte buffer, an image or a file,
 * each returning a String. They can be removed by object or by key, and found by key, by type, or
 * as a list that may include hidden ones. A count is also available, and the interface extends
 * Debuggable.
 */
package com.callazo.logicbuilder.foundation.resources;

import com.callazo.logicbuilder.foundation.interfaces.Debuggable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

public interface ResourceDirector extends Debuggable
{
  String addResource(String key, byte[] imageBuffer, String originalFileName, boolean hidden, ResourceType resourceType);
  String addResource(String key, BufferedImage image, String originalFileName, boolean hidden, ResourceType resourceType);
  String addResource(File originalFile, boolean hidden, ResourceType resourceType);
  String addResource(String key, File originalFile, boolean hidden, ResourceType resourceType);
  List<Resource> getResources(boolean includeHidden);
  void removeResource(Resource resource);
  void removeResource(String resourceKey);
  int getSize();
  Resource getResource(String key);
  List<Resource> getResourcesWithResourceType(ResourceType resourceType);
}

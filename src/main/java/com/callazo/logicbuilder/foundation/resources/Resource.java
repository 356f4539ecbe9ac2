/*
 * Describes one stored resource: its key, hidden flag, original file name, raw bytes, cached image
 * and type.
 */
package com.callazo.logicbuilder.foundation.resources;

import java.awt.image.BufferedImage;

public interface Resource
{
  String getKey();
  boolean isHidden();
  void setHidden(boolean hidden);
  
  String getOriginalFileName();
  byte[] getBuffer();
  BufferedImage getCachedImage();
  ResourceType getResourceType();
}

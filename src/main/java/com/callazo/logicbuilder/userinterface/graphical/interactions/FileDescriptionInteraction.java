/*
 * Callback contract giving a file's description and whether it is editable.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import java.io.File;

public interface FileDescriptionInteraction
{
   public String getDescription(File file);
   public boolean isEditable();
}

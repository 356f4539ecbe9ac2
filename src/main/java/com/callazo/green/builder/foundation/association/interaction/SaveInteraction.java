/*
 * Asks for a save destination, starting from a suggested file.
 */
package com.callazo.green.builder.foundation.association.interaction;

import java.io.File;

public interface SaveInteraction
{
	public File getSaveFile(File suggestedSaveFile);
}

/*
 * Gets the database file from the user.
 */
package com.callazo.green.builder.foundation.association.interaction;

import java.io.File;

public interface SelectDatabaseInteraction
{
	public File getFile();
}

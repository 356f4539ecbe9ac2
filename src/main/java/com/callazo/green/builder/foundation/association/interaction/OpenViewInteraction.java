/*
 * Asks the user for a file to open as a view, and defines the CANCEL, MERGE and DO_NOT_MERGE
 * choice codes.
 */
package com.callazo.green.builder.foundation.association.interaction;

import java.io.File;

public interface OpenViewInteraction
{
	public static final int CANCEL = 0;
	public static final int MERGE = 1;
	public static final int DO_NOT_MERGE = 2;

	public File promptForFile();
}

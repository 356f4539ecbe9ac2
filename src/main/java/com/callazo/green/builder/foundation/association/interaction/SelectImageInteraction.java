/*
 * Gets an image file, asks whether to merge it using the CANCEL, MERGE and DO_NOT_MERGE codes, and
 * supplies the MergeInteraction to use for the merge.
 */
package com.callazo.green.builder.foundation.association.interaction;

import java.io.File;

public interface SelectImageInteraction
{
	public static final int CANCEL = 0;
	public static final int MERGE = 1;
	public static final int DO_NOT_MERGE = 2;

	public File getImageFile();

	public int promptToMerge();

	public MergeInteraction getMergeInteraction();
}

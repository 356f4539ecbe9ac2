/*
 * Callbacks used while merging associations. They settle conflicts at a region, report
 * associations that were skipped, and signal when the merge has finished.
 */
package com.callazo.green.builder.foundation.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociation;

import java.util.Locale;

public interface MergeInteraction
{
	/**
	 * Choices for resolving a conflict at a region. These values reuse 0 to 2, as do the reason
	 * codes below, so a value means something only next to the call it came from.
	 */
	public static final int KEEP_PREVIOUS = 0;
	public static final int KEEP_NEW = 1;
	public static final int CANCEL = 2;

	/**
	 * Reason codes that go with associationNotMade, whose info argument carries details for each
	 * reason.
	 */
	public static final int IGNORED_COLOR = 0;
	public static final int KEPT_PREVIOUS = 1;
	public static final int KEPT_NEW = 2;

	public int associationAlreadyMadeAtRegion(ImageAssociation previousAssociation, ImageAssociation newAssociation);

	public void associationNotMade(ImageAssociation imageAssociation, int reason, Object info);

	public void mergeComplete();

	/**
	 * The string is a path, and the boolean returned is the user's answer to the notice.
	 */
	public boolean informDitheredMergeDoesntWork(String path);

	public Locale getLocale();
}

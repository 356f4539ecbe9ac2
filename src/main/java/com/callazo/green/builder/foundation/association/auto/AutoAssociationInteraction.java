/*
 * Callbacks for the automatic scan: keepRegion answers CANCEL, DONT_KEEP or KEEP, and getKey and
 * getAssociations supply values for each kept region.
 */
package com.callazo.green.builder.foundation.association.auto;

import com.callazo.green.builder.foundation.association.AssociationImage;

public interface AutoAssociationInteraction {
	public static final int CANCEL = -1;
	public static final int DONT_KEEP = 0;
	public static final int KEEP = 1;

	public int getAssociations();

	public void lookingAt(int x, int y);

	public int keepRegion(AssociationImage currentRegion);

	public String getKey();
}

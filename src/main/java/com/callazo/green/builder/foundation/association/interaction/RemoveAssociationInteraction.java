/*
 * Asks whether to remove one association or all related ones, with CANCEL, SINGLE and ALL as the
 * possible answers.
 */
package com.callazo.green.builder.foundation.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociation;

public interface RemoveAssociationInteraction
{
	public static final int CANCEL = 0;
	public static final int SINGLE = 1;
	public static final int ALL = 2;

	public int removeAllOrSingle(ImageAssociation imageAssociation);
}

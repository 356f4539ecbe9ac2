/*
 * Combines the file prompt from OpenViewInteraction with the serialization read-in callbacks, and
 * adds the dialogs that a scaled merge needs. These cover an opened file with no associations,
 * choosing one image map out of several, choosing association types, and setting up the
 * ScaledMergeOverlord. One notice reports an association that was not made automatically and so
 * cannot be scaled automatically.
 */
package com.callazo.green.builder.foundation.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.ScaledMergeOverlord;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.io.File;
import java.util.List;
import java.util.Locale;

public interface ScaleMergeInteraction extends OpenViewInteraction, SerializationDirector.SerializeInInteraction
{
	/**
	 * Redeclares the inherited prompt so the method is listed with the rest of the scaled merge
	 * calls.
	 */
	@Override
	public File promptForFile();

	public void informUserFileHasNoAssociations(File file);

	public int getAssociationTypes(ImageAssociation imageAssociation);

	public void setupMerge(ScaledMergeOverlord scaledMergeOverlord);

	public Locale getLocale();

	public void informUserAssociationWasNotAutomaticAndCannotBeScaledAutomatically(ImageAssociation imageAssociation);

	/**
	 * The list is left raw, so implementations must cast each entry to ImageMap.
	 */
	public ImageMap selectImageMap(File file, List imageMaps);
}

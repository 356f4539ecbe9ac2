/*
 * Callbacks the association logic uses to ask the user to resolve conflicts, to report colors it
 * skipped or treated as borders, and to read settings such as locale and schematic mode.
 */
package com.callazo.green.builder.foundation.association.interaction;

import java.awt.Color;
import java.awt.Point;
import java.util.Locale;

public interface AssociationInteraction
{
	/**
	 * Choice codes for the user's answer; callers compare int results against them.
	 */
	public static final int CANCEL = 0;
	public static final int APPEND = 1;
	public static final int REPLACE = 2;

	public int associationAlreadyExistsReplaceOrAppend(String existingAssociation, String newAssociation);

	public int regionAlreadyAssociatedReplaceOrCancel(String existingAssociation, String newAssociation);

	/**
	 * Reports a color that was ignored, along with the image, region and point where it was found.
	 */
	public void ignoredColor(String imageName, String regionName, Color color, Point point);

	public void borderColor(String imageName, String regionName, Color color, Point point);

	/**
	 * The flag says whether the association types should be worked out automatically.
	 */
	public int getAssociationTypes(boolean automaticallyFigure);

	public Locale getLocale();

	public boolean selectAfterCreation();

	public boolean isSchematicMode();

	public void setSchematicMode(boolean mode);
}

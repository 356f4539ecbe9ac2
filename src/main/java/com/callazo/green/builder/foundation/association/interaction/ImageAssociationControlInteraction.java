/*
 * Document-level operations for the image association screen: closing, saving, checking for
 * changes, loading a new image file, registering view observers and reaching the progress display.
 */
package com.callazo.green.builder.foundation.association.interaction;

import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.userinterface.graphical.ProgressOverlord;

import java.awt.Component;
import java.io.File;

public interface ImageAssociationControlInteraction
{
	public void close();

	/**
	 * The component is passed through for the save to use.
	 */
	public void save(Component component);

	public boolean isDocumentModified();

	public void newImage(File file);

	public void addViewObserver(ViewObserver viewObserver);

	public ProgressOverlord getProgressOverlord();
}

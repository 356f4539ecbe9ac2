/*
 * Asks the user for a file and ignores it unless ImageIO can decode it. An accepted file is
 * embedded into the active view's resources and set as the overlay image of the overlord's image
 * map, keyed by the embed key, and then the preview is refreshed.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.interaction.SelectImageInteraction;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AddOverLayImageAction extends AbstractBuilderAction
{
	private NodeImageAssociationUI ui;
	private SelectImageInteraction interaction;

	public AddOverLayImageAction(NodeImageAssociationUI ui, SelectImageInteraction interaction)
	{
		super("image-association-file.add-overlay", ui.getTextLookup());

		this.ui = ui;
		this.interaction = interaction;
	}

	public void actionPerformed(ActionEvent e)
	{
        File file = interaction.getImageFile();
		// A null file from the interaction ends the action with nothing changed.
		if (file == null ) return;
		
		if (! fileIsImage(file)) return;
		
		ImageMap map = ui.getOverlord().getImageMap();
		// The active view is cast to GraphicView because the resource director used below is
		// reached through it.
		GraphicView view = (GraphicView)ui.getViewDirector().getActiveView();

        String extractionKey = view.getResourceDirector().embedResource(file.getPath(), file.getName(), false);
        // The image is read back through the embed key, so the map receives both the image and the
        // key that locates it in the view's resources.
        BufferedImage image = view.getResourceDirector().getImageResource(extractionKey);
		
		map.setOverlayImage(image, extractionKey);
		
        // update the preview panel
        ui.updatePreviewImage();

		
	}
	
	/**
	 * Decodes the whole file to test it; false when reading throws IOException or when
	 * ImageIO.read returns null because no reader accepts the format.
	 */
	private boolean fileIsImage(File file)
	{
		BufferedImage image;
		try
		{
			image = ImageIO.read(file);
		} catch (IOException e)
		{
			image = null;
		}
		return image != null;
	}
}

package com.callazo.logicbuilder.foundation.serialize;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Reads the images a legacy-format file refers to from the directory next to it: the image key
 * is the image's file name in that directory. A missing or unreadable image gives null.
 */
public class FileResourceInputter implements ResourceInputter
{
	private File directory;

	public FileResourceInputter(File directory)
	{
		this.directory = directory;
	}

	@Override
	public BufferedImage getImage(String imageKey)
	{
		if (imageKey == null || directory == null)
			return null;
		File imageFile = new File(directory, imageKey);
		// This also rejects directories. ImageIO.read itself gives null when no reader knows the
		// format.
		if (!imageFile.isFile())
			return null;
		try
		{
			return ImageIO.read(imageFile);
		}
		catch (IOException e)
		{
			// Read errors are printed, not thrown, so one bad image only leaves that image empty.
			e.printStackTrace();
			return null;
		}
	}
}

/*
 * Supplies images to a reader by looking up a key in a resource director and returning that
 * resource's cached image.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;

import java.awt.image.BufferedImage;

public class ImageResourceInputter implements ResourceInputter
{
	private ResourceDirector resourceDirector;

	public ImageResourceInputter(ResourceDirector resourceDirector)
	{
		this.resourceDirector = resourceDirector;
	}

	@Override
	public BufferedImage getImage(String imageKey)
	{
		Resource res = resourceDirector.getResource(imageKey);

		// An unknown key gives null instead of an exception.
		return (res != null)? res.getCachedImage() : null;
	}
}

/*
 * Lets a reader fetch an image by its key.
 */
package com.callazo.logicbuilder.foundation.serialize;

import java.awt.image.BufferedImage;

public interface ResourceInputter
{
	BufferedImage getImage(String imageKey);
}

/*
 * Base for region detectors, with helpers over an AssociationImage in which 1 marks region pixels:
 * they paint those pixels into a BufferedImage with a given color or the value 3, and cleanup
 * resets pixels holding 2 to 0.
 */
package com.callazo.green.builder.foundation.association.detection;

import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;

import java.awt.image.BufferedImage;

abstract public class RegionDetector  {

	abstract public void findRegion(ImageAssociationOverlord overlord,
			ImageAssociation association);

	/**
	 * destinationBuffer must be at least as large as sourceImage, or setRGB may throw an
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addColorRegionToImage(AssociationImage sourceImage,
			BufferedImage destinationBuffer, int color) {
		for (int widthIndex = 0; widthIndex < sourceImage.getWidth();
				widthIndex++) {
			for (int heightIndex = 0; heightIndex < sourceImage.getHeight();
					heightIndex++) {
				if (sourceImage.getColor(widthIndex, heightIndex) == 1) {
					destinationBuffer.setRGB(widthIndex, heightIndex, color);
				}
			}
		}
	}

	public void removeColorRegionFromImage(AssociationImage sourceImage,
			BufferedImage destinationBuffer) {
		for (int widthIndex = 0; widthIndex < sourceImage.getWidth();
				widthIndex++) {
			for (int heightIndex = 0; heightIndex < sourceImage.getHeight();
					heightIndex++) {
				if (sourceImage.getColor(widthIndex, heightIndex) == 1) {
					// Every region pixel gets the same value 3, whatever it held before.
					destinationBuffer.setRGB(widthIndex, heightIndex, 3);
				}
			}
		}
	}

	public void cleanup(AssociationImage image) {
		for (int widthIndex = 0; widthIndex < image.getWidth();
				widthIndex++) {
			for (int heightIndex = 0; heightIndex < image.getHeight();
					heightIndex++) {
				int color = image.getColor(widthIndex, heightIndex);
				if (color == 2) {
					image.setColor(widthIndex, heightIndex, 0);
				}
			}
		}
	} 
}

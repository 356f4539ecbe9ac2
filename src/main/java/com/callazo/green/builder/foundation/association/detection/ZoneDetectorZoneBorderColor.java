/*
 * Flood-fills outward from a seed point until it meets pixels whose color is in the border color
 * list. It uses the same destination marks and queue loop as the alternating-color detector: 0
 * means unvisited, 1 means inside the region, and 2 means a border pixel that was reached. Any
 * non-border color joins the region, so the fill stops only at listed colors or at the image
 * edges. The inherited cleanup runs after the queue drains.
 */
package com.callazo.green.builder.foundation.association.detection;

import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.common.foundation.color.ColorList;

import java.awt.Color;
import java.awt.Point;
import java.util.List;
import java.util.Vector;

public class ZoneDetectorZoneBorderColor extends RegionDetector
{
	@Override
	public void findRegion(ImageAssociationOverlord imageOverlordAssociation, ImageAssociation imageAssociation)
	{
		List toDoPoints = new Vector();
		toDoPoints.add(imageAssociation.getOriginalPoint());

		while(!toDoPoints.isEmpty())
		{
			Point point = (Point)toDoPoints.remove(0);
			checkPointsSurroundPoint(imageOverlordAssociation.getOriginalImage(), point, imageOverlordAssociation.getBorderColors(), toDoPoints, imageOverlordAssociation.getWorkingImage());
		}

		cleanup(imageOverlordAssociation.getWorkingImage());
	}

	/**
	 * Tests the four direct neighbors and the center, so the fill does not cross diagonal gaps.
	 * The center is tested twice, and the second test returns at once because the first has
	 * already marked it.
	 */
	private void checkPointsSurroundPoint(AssociationImage sourceImage, Point point, ColorList borderColors, List toDoPoints, AssociationImage destinationRegion)
	{
		testPoint(sourceImage, point.x - 1, point.y, borderColors, toDoPoints, destinationRegion);
		testPoint(sourceImage, point.x, point.y, borderColors, toDoPoints, destinationRegion);
		testPoint(sourceImage, point.x + 1, point.y, borderColors, toDoPoints, destinationRegion);
		testPoint(sourceImage, point.x, point.y - 1, borderColors, toDoPoints, destinationRegion);
		testPoint(sourceImage, point.x, point.y, borderColors, toDoPoints, destinationRegion);
		testPoint(sourceImage, point.x, point.y + 1, borderColors, toDoPoints, destinationRegion);
	}

	/**
	 * The bounds and already-marked checks come first, so each pixel is marked once and queued at
	 * most once.
	 */
	private void testPoint(AssociationImage sourceImage, int currentX, int currentY, ColorList borderColors, List toDoPoints, AssociationImage destinationRegion)
	{
		if(currentX < 0 || currentY < 0)
		{
			return;
		}
		else if(currentX >= destinationRegion.getWidth() || currentY >= destinationRegion.getHeight())
		{
			return;
		}
		else if(!destinationRegion.isInBounds(currentX, currentY))
		{
			return;
		}
		else if(destinationRegion.getColor(currentX, currentY) != 0)
		{
			return;
		}

		int foundColor;

		if(!sourceImage.isInBounds(currentX, currentY))
		{
			foundColor = -1;
		}
		else
		{
			foundColor = sourceImage.getColor(currentX, currentY);
		}

		// The raw int is wrapped in a java.awt.Color, which is opaque, so any alpha bits in the
		// source value play no part in the lookup. A pixel not found in the list joins the region
		// and is queued, while a listed color is marked 2 and spreads no further.
		if(borderColors.indexOf(new Color(foundColor)) == -1)
		{
			Point currentPoint = new Point(currentX, currentY);
			toDoPoints.add(currentPoint);
			destinationRegion.setColor(currentPoint.x, currentPoint.y, 1);
		}
		else
		{
			destinationRegion.setColor(currentX, currentY, 2);
		}
	}
}

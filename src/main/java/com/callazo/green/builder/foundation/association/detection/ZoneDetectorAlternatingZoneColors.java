/*
 * Flood-fills the pixels that exactly match a seed color into a destination image. In the
 * destination, 0 means not yet visited, 1 means the pixel matched and joined the region, and 2
 * means it was visited but did not match. Pending points are held in a first-in-first-out list.
 * Each point taken from the list has its whole square neighborhood tested, and every new match is
 * queued to spread further. Both public entry points run the same loop and then call the inherited
 * cleanup on the destination.
 */
package com.callazo.green.builder.foundation.association.detection;

import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;

import java.awt.Point;
import java.util.List;
import java.util.Vector;

public class ZoneDetectorAlternatingZoneColors extends RegionDetector
{
	@Override
	public void findRegion(ImageAssociationOverlord imageOverlordAssociation, ImageAssociation imageAssociation)
	{
		// The seed is queued without being marked, so it is tested and marked when its own (0,0)
		// offset is visited.
		List toDoPoints = new Vector();
		toDoPoints.add(imageAssociation.getOriginalPoint());

		while(!toDoPoints.isEmpty())
		{
			Point point = (Point)toDoPoints.remove(0);
			checkPointsSurroundPoint(imageOverlordAssociation.getOriginalImage(), point, imageAssociation.getOriginalColor(), toDoPoints, imageOverlordAssociation.getTolerance(), imageOverlordAssociation.getWorkingImage());
		}

		cleanup(imageOverlordAssociation.getWorkingImage());
	}

	/**
	 * Runs the same fill as the association-based entry point, but takes the images, seed, color
	 * and radius directly.
	 */
	public void findRegion(AssociationImage sourceImage, Point startingPoint, int sourceColor, int tolerance, AssociationImage destinationRegion)
	{
		List toDoPoints = new Vector();
		toDoPoints.add(startingPoint);

		while(!toDoPoints.isEmpty())
		{
			Point point = (Point)toDoPoints.remove(0);
			checkPointsSurroundPoint(sourceImage, point, sourceColor, toDoPoints, tolerance, destinationRegion);
		}

		cleanup(destinationRegion);
	}

	/**
	 * Here the tolerance is a neighborhood radius in pixels, not a color difference. A tolerance
	 * of 1 tests a 3x3 block of 9 points, and 2 tests 5x5. A tolerance of 0 tests only the point
	 * itself, and a negative tolerance tests nothing, so the fill cannot spread.
	 */
	private void checkPointsSurroundPoint(AssociationImage sourceImage, Point point, int sourceColor, List toDoPoints, int tolerance, AssociationImage destinationRegion)
	{
		int currentX = 0;
		int currentY = 0;

		for(int xAdditive = 0 - tolerance; xAdditive <= tolerance; xAdditive++)
		{
			currentX = point.x + xAdditive;

			for(int yAdditive = 0 - tolerance; yAdditive <= tolerance; yAdditive++)
			{
				currentY = point.y + yAdditive;

				testPoint(sourceImage, currentX, currentY, sourceColor, toDoPoints, destinationRegion);
			}
		}
	}

	/**
	 * A point is skipped if it is negative, past the destination's width or height, out of the
	 * destination's bounds, or already marked. Because of the already-marked check, each pixel is
	 * queued at most once and the loop ends.
	 */
	private void testPoint(AssociationImage sourceImage, int currentX, int currentY, int sourceColor, List toDoPoints, AssociationImage destinationRegion)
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

		// A point outside the source becomes color -1, so it joins the region only when the seed
		// color is also -1.
		if(!sourceImage.isInBounds(currentX, currentY))
		{
			foundColor = -1;
		}
		else
		{
			foundColor = sourceImage.getColor(currentX, currentY);
		}

		if(foundColor == sourceColor)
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

/*
 * Scans an image row by row for pixels not yet covered by a region or association, grows a region
 * from each with the zone detector, and asks an AutoAssociationInteraction whether to keep it,
 * skip it or cancel. start must run first, since it sets every collaborator and builds the working
 * images the scan shares. cumulativeImage gathers each region found so that rescans skip covered
 * pixels, and lastX and lastY carry the seed of the last region between calls.
 */
package com.callazo.green.builder.foundation.association.auto;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.detection.ZoneDetectorAlternatingZoneColors;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.association.parts.navigation.CenterPointFinder;
import com.callazo.green.builder.foundation.association.parts.navigation.PointToShapeConverter;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.util.List;
import java.util.Locale;

public class AutoAssociation {
	private ImageAssociationOverlord overlord = null;
	private ImageAssociationSelectionOverlord selectionOverlord = null;
	private Style defaultStyle;
	private int[] ignoredColors = null;

	/**
	 * sourceImage copies the overlord's original; cumulativeImage marks with 1 the pixels of
	 * regions found so far; currentRegion is one reused buffer.
	 */
	private AssociationImage sourceImage = null;
	private AssociationImage cumulativeImage = null;
	private AssociationImage currentRegion = null;

	private ZoneDetectorAlternatingZoneColors zoneDetective = new ZoneDetectorAlternatingZoneColors();
	private int lastX = 0;
	private int lastY = 0;
	private AutoAssociationInteraction interaction = null;
	private InternalAssociationInteraction internalInteraction = new InternalAssociationInteraction();

	public void start(ImageAssociationOverlord overlord,
			ImageAssociationSelectionOverlord selectionOverlord,
			int[] ignoredColors,
			AutoAssociationInteraction interaction,
			LengthyOperationProgressUpdate progress,
			Style style) {
		this.overlord = overlord;
		this.selectionOverlord = selectionOverlord;
		this.ignoredColors = ignoredColors;
		this.interaction = interaction;
		this.defaultStyle = style;

		sourceImage = overlord.getCopyOfOriginalImage();
		cumulativeImage = new AssociationImage(sourceImage.getWidth(), sourceImage.getHeight());
		currentRegion = new AssociationImage(sourceImage.getWidth(), sourceImage.getHeight());

		// One step per pixel plus an extra row and column; e.g. a 10x4 image adds 11 * 5 = 55
		// steps.
		final int totalSteps = (sourceImage.getWidth() + 1) * (sourceImage.getHeight() + 1);
		progress.addToTotalNumberOfSteps(totalSteps);

		doIt(progress);
		progress.operationComplete();
	}

	private void doIt(LengthyOperationProgressUpdate progress) {
		AssociationImage temp = findNextRegion(0, 0, progress);
		while (temp != null) {
			// Any other answer, such as DONT_KEEP, creates nothing, but the region was already
			// copied into cumulativeImage.
			int answer = interaction.keepRegion(temp);
			if (answer == AutoAssociationInteraction.CANCEL)
				return;
			if (answer == AutoAssociationInteraction.KEEP)
				createAssociation(lastX, lastY);
			// The rescan restarts at row lastY from column 0; pixels already covered fail
			// testPoint's cumulativeImage check.
			temp = findNextRegion(lastX, lastY, progress);
		}
	}

	private AssociationImage findNextRegion(int xStart, int yStart, LengthyOperationProgressUpdate progress) {
		Point point = new Point();

		int xIndex = xStart;
		int yIndex = yStart;
		// find first empty point
		AssociationImage tempImage = null;
		// Both loop conditions test tempImage, so a hit at (3,2) stops the inner loop after lastX
		// is set to 3 and the outer one after lastY is set to 2. With no hit they end at the last
		// column and row, and null is returned.
		for (; yIndex < sourceImage.getHeight() && tempImage == null; yIndex++) {
			for (xIndex = 0; xIndex < sourceImage.getWidth() && tempImage == null; xIndex++) {
				point.x = xIndex;
				point.y = yIndex;

				interaction.lookingAt(xIndex, yIndex);

				tempImage = testPoint(point);

				lastX = xIndex;
			}
			lastY = yIndex;
		}
		return tempImage;
	}

	private AssociationImage testPoint(Point point) {
		final int color = sourceImage.getColor(point.x, point.y);
		if (isIgnoredColor(color))
			return null;

		if (cumulativeImage.getColor(point.x, point.y) == 1)
			return null;

		ImageAssociation tempAssociation = overlord.getAssociationAtLocationForColor(point, color);
		if (tempAssociation != null)
			return null;

		// currentRegion is the same object on every call, so a region returned earlier is wiped
		// here.
		currentRegion.clear(0);
		zoneDetective.findRegion(sourceImage, point, color, overlord.getUserRasterTolerance(), currentRegion);

		currentRegion.copyImageTo(cumulativeImage);
		return currentRegion;
	}

	/**
	 * ignoredColors must be non-null; an empty array ignores nothing.
	 */
	private boolean isIgnoredColor(int color) {
		boolean foundIt = false;
		for (int colorIndex = 0; colorIndex < ignoredColors.length && !foundIt; colorIndex++) {
			if (ignoredColors[colorIndex] == color)
				foundIt = true;
		}
		return foundIt;
	}

	/**
	 * Fixed answers for the overlord during automatic creation: 0 to both replace questions, no
	 * action on ignored or border colors, English locale, no selection after creation and
	 * schematic mode off.
	 */
	private class InternalAssociationInteraction implements AssociationInteraction {

		public int getAssociationTypes(boolean canHaveColor) {
			if (canHaveColor)
				return 7;
            return 6;
        }

		public int associationAlreadyExistsReplaceOrAppend(String labelText, String key) {
			return 0;
		}

		public int regionAlreadyAssociatedReplaceOrCancel(String previousKey, String currentKey) {
			return 0;
		}

		public void ignoredColor(String labelText, String key, Color color, Point point) {
		}

		public void borderColor(String labelText, String key, Color color, Point point) {
		}

		public Locale getLocale() {
			return Locale.ENGLISH;
		}

		public boolean selectAfterCreation() {
			return false;
		}

		public boolean isSchematicMode() {
			return false;
		}

		public void setSchematicMode(boolean schematicMode) {
		}
	}

	public int getCurrentX() {
		return lastX;
	}

	public int getCurrentY() {
		return lastY;
	}

	public AssociationImage getCumulativeImage() {
		return cumulativeImage;
	}

	private void createAssociation(int lastX, int lastY) {
		// The key is passed twice, and the point is the pixel that seeded the region.
		final String key = interaction.getKey();
		final ImageAssociation newAssociation = overlord.makeAssociations(key, key,
				new Point(lastX, lastY),
				interaction.getAssociations(),
				internalInteraction, defaultStyle);

		if (newAssociation == null)
			return;

		selectionOverlord.clear(this);

		// A failure here is printed and does not stop the scan.
		try {
			setMoreIdealOriginalPoint(newAssociation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * CenterPointFinder derives the new point from the polygon of the navigation joints, the mask
	 * and the current original point.
	 */
	private void setMoreIdealOriginalPoint(ImageAssociation association) {
		List<Point> joints = association.getNavigationRegionJoints();
		final Shape shape = new PointToShapeConverter().getShape(joints);
		final Point newOriginalPoint = new CenterPointFinder(shape,
				association.getMask(),
				association.getOriginalPoint()).findCenter();
		association.setOriginalPoint(newOriginalPoint);
	}
}

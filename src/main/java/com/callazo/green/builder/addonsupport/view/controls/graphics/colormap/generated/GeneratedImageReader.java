/*
 * Reads each map-image child of a control element into a GeneratedImageBuilder obtained from the
 * ColorMapControlInfoBuilder. For each image it loads the embedded image resource and its
 * position, then the z-position. It then reads every navigation region with its outline points,
 * then every color region by link group. Region data goes into RegionBuilders shared by link ID,
 * so a link group named under several images or roles ends up as one region. This reader never
 * calls build() on the image builders it fills.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated;

import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.ColorMapControlInfoBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class GeneratedImageReader {
	private Element rootControlElement;
	private DataInputter viewFileDataInputter;
	private ColorMapControlInfoBuilder controlInfoBuilder;
	private ReaderHelper readerHelper;

	public GeneratedImageReader(Element rootControlElement,
	                            DataInputter viewFileDataInputter,
	                            ColorMapControlInfoBuilder controlInfoBuilder,
	                            ReaderHelper readerHelper) {
		this.rootControlElement = rootControlElement;
		this.viewFileDataInputter = viewFileDataInputter;
		this.controlInfoBuilder = controlInfoBuilder;
		this.readerHelper = readerHelper;
	}

	public void readGeneratedImages() {
		// Only children with this name in the CJVSerializer namespace are read; other children are
		// ignored.
		List<Element> imageElements = rootControlElement.getChildren("map-image", CJVSerializer.XMLNS);
		for (Element imageElement : imageElements) {
			readSingleGeneratedImage(imageElement);
		}
	}

	private void readSingleGeneratedImage(@NotNull Element imageElement) {
		GeneratedImageBuilder generatedImageBuilder = controlInfoBuilder.createGeneratedImageBuilder();
		extractGeneratedImage(imageElement, generatedImageBuilder);
		// -1 is passed as the fallback value for the z-position.
		int zOrder = JDomUtility.getAttributeAsInt(imageElement, "z-position", -1);
		generatedImageBuilder.setZOrder(zOrder);
		// Navigation regions are read before color regions. Both look up builders by link group,
		// so a group listed in both gets one builder that carries the navigation outline.
		readAllNavigationRegions(imageElement, generatedImageBuilder);
		readAllVariableColorRegions(imageElement, generatedImageBuilder);
	}

	private void readAllNavigationRegions(@NotNull Element imageElement,
	                                      @NotNull GeneratedImageBuilder generatedImageBuilder) {
		List<Element> navigationRegions = imageElement.getChildren("map-navigation-region", CJVSerializer.XMLNS);
		for (Element navigationRegion : navigationRegions) {
			readSingleNavigationRegion(navigationRegion, generatedImageBuilder);
		}
	}

	private void readSingleNavigationRegion(@NotNull Element navigationRegion,
	                                        @NotNull GeneratedImageBuilder generatedImageBuilder) {
		String linkID = navigationRegion.getAttributeValue("link-group");
		// If two navigation regions share a link group, both add the same builder and the later
		// outline replaces the earlier one. If that builder was already built, the setter throws a
		// RuntimeException.
		RegionBuilder regionBuilder = generatedImageBuilder.createNavigationRegionBuilder(linkID);
		List<Point> outlinePoints = readNavigationOutlinePoints(navigationRegion);
		// The points are handed over in document order, with no copy.
		regionBuilder.setNavigationRegionOutline(outlinePoints);
	}

	private void extractGeneratedImage(@NotNull Element imageElement,
	                                   @NotNull GeneratedImageBuilder generatedImageBuilder) {
		String imagePath = imageElement.getAttributeValue("embedded-path");
		Image image = readerHelper.readImageResource(imagePath, viewFileDataInputter);
		Rectangle bounds = readerHelper.readRectangle(imageElement);
		// Only the rectangle's top-left corner is kept; its width and height are not used.
		generatedImageBuilder.setImage(image, bounds.getLocation());
	}

	private List<Point> readNavigationOutlinePoints(@NotNull Element navigationRegion) {
		List<Point> points = new ArrayList<>();
		List<Element> pointElements = navigationRegion.getChildren("map-navigation-point", CJVSerializer.XMLNS);
		for (Element pointElement : pointElements) {
			// -1 is passed as the fallback value for each coordinate.
			int x = JDomUtility.getAttributeAsInt(pointElement, "x-position", -1);
			int y = JDomUtility.getAttributeAsInt(pointElement, "y-position", -1);
			points.add(new Point(x, y));
		}
		return points;
	}

	private void readAllVariableColorRegions(@NotNull Element imageElement,
	                                         @NotNull GeneratedImageBuilder generatedImageBuilder) {

		List<Element> variableColorRegions = imageElement.getChildren("map-color-region", CJVSerializer.XMLNS);
		for (Element variableColorRegion : variableColorRegions) {
			readSingleVariableColorRegion(variableColorRegion, generatedImageBuilder);
		}
	}

	private void readSingleVariableColorRegion(@NotNull Element variableColorRegion,
	                                           @NotNull GeneratedImageBuilder generatedImageBuilder) {
		String linkID = variableColorRegion.getAttributeValue("link-group");
		// Color regions only register their link group here. This reader sets no color, outline or
		// node path on them.
		generatedImageBuilder.associateVariableColorRegion(linkID);
	}
}

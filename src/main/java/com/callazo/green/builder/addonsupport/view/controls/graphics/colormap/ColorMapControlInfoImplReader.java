/*
 * Reads one color-map control element from a view file into a ColorMapControlInfoBuilder and
 * returns the built result. parseControl takes the map-source-image child and stores, in order,
 * the original image with its offset, the image position and size, and one region per
 * map-association child. It then lets GeneratedImageReader, which holds the same builder, add
 * generated images before build() runs. The order matters: the original image must be stored
 * before any association or generated image is read, because both need its offset.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor.VariableColorReader;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.jdom.Element;

public class ColorMapControlInfoImplReader extends AbstractControlInfoReader<ColorMapControlInfoBuilder>
{
    private GeneratedImageReader generatedImageReader;
    private VariableColorReader variableColorReader;

    public ColorMapControlInfoImplReader(Element rootControlElement,
                                         DataInputter viewFileDataInputter,
                                         ColorMapControlInfoBuilder controlInfoBuilder,
                                         GeneratedImageReader generatedImageReader,
                                         VariableColorReader variableColorReader,
                                         ReaderHelper readerHelper)
    {
        super(rootControlElement, viewFileDataInputter, controlInfoBuilder, readerHelper);
        this.generatedImageReader = generatedImageReader;
        this.variableColorReader = variableColorReader;
    }

    @Override
    public ControlInfo parseControl()
    {
        // If the element has no map-source-image child, this is null and the next call throws
        // NullPointerException.
        Element mapSourceImageElement = rootControlElement.getChild("map-source-image", CJVSerializer.XMLNS);
        readBackgroundImage(mapSourceImageElement);
        readImageLocationAndSize(mapSourceImageElement, controlInfoBuilder);
        readAssociations(mapSourceImageElement, controlInfoBuilder);
        // Must stay after readBackgroundImage, since the shared builder's offsets depend on the
        // original image.
        generatedImageReader.readGeneratedImages();
        return controlInfoBuilder.build();
    }

    private void readBackgroundImage(Element mapSourceImageElement)
    {
        String pathToImage = mapSourceImageElement.getAttributeValue("embedded-path");
        // Only the rectangle's location is kept, as the offset from the original image to the
        // control; its size is not used here.
        Rectangle imageBounds = readRectangle(mapSourceImageElement);
        Image image = readImageResource(pathToImage);
        Point offset = imageBounds.getLocation();
        controlInfoBuilder.setOriginalImage(image, offset);
    }

    private void readImageLocationAndSize(Element mapSourceImageElement, ColorMapControlInfoBuilder controlInfoBuilder)
    {
        // Each attribute is read with -1 passed as the fallback value.
        int x = JDomUtility.getAttributeAsInt(mapSourceImageElement, "x-position", -1);
        int y = JDomUtility.getAttributeAsInt(mapSourceImageElement, "y-position", -1);
        controlInfoBuilder.setImageLocation(x, y);

        int width = JDomUtility.getAttributeAsInt(mapSourceImageElement, "width", -1);
        int height = JDomUtility.getAttributeAsInt(mapSourceImageElement, "height", -1);
        controlInfoBuilder.setImageSize(width, height);
    }

    private void readAssociations(Element mapSourceImageElement, ColorMapControlInfoBuilder controlInfoBuilder)
    {
        List<Element> associations = mapSourceImageElement.getChildren("map-association", CJVSerializer.XMLNS);
        // Associations are read in document order; if there are none, no region builder is
        // requested.
        for (Element association : associations)
        {
            readSingleAssociation(association, controlInfoBuilder);
        }
    }

    private void readSingleAssociation(Element association, ColorMapControlInfoBuilder controlInfoBuilder)
    {
        String linkID = association.getAttributeValue("link-group");
        // The link-group value selects the region builder in the RegionManager that this
        // association fills.
        RegionBuilder regionBuilder = controlInfoBuilder.getRegionBuilder(linkID);

        String expression = association.getAttributeValue("expression");
        regionBuilder.setPathToNode(expression);

        String userDefinedExpression = association.getAttributeValue("user-defined-expression");
        regionBuilder.setCustomVariableColorExpression(userDefinedExpression);

        // Needs the original image to be stored already, or getOriginalImageOffset throws
        // NullPointerException.
        variableColorReader.readVariableColorInformation(association, regionBuilder, controlInfoBuilder.getOriginalImageOffset());
    }
}

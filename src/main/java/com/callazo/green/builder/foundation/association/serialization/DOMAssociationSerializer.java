/*
 * Converts an image map to and from a JDOM "color-map" element. serializeOut writes the map's
 * table attributes and the source image with its primary associations. Unless the save is for a
 * snapshot, it then writes tags for the background, the variable-color portions, the overlay and
 * the foreground, and puts navigation parts under the topmost of those, followed by label links.
 * serializeIn runs the reverse path: it creates the associations first, then attaches navigation
 * regions, palette entries and links to them by their link-group reference name. Both entry points
 * overwrite the locale and view fields, and the private helpers read those fields, so helpers only
 * make sense inside one of those two calls.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.common.DOMElementUtility;
import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.IdCounter;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.StatusColor;
import com.callazo.green.builder.foundation.association.detection.OutlineDetector;
import com.callazo.green.builder.foundation.association.node.ImageAssociationFactory;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.navigation.CenterPointFinder;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.association.parts.navigation.PointToShapeConverter;
import com.callazo.green.builder.foundation.association.parts.navigation.SingleNavigationRegionSerializer;
import com.callazo.green.builder.foundation.association.parts.oval.OvalMaskFactory;
import com.callazo.green.builder.foundation.association.parts.oval.OvalNavigationRegionGenerator;
import com.callazo.green.builder.foundation.association.parts.serializer.PartSerializerMap;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StylesDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * Each call to serializeOut or serializeIn overwrites the locale, view and counter fields, so an
 * instance carries the state of its most recent call.
 */
public class DOMAssociationSerializer {
    /**
     * Set by both entry points; in this class it is only read when association parts are rebuilt
     * from XML in readInSinglePrimaryAssociation.
     */
    private Locale currentLocale;
    /**
     * Recreated at the start of every serializeOut and passed to each label written in
     * writeOutSingleLink, so inline text ids are numbered per saved map; serializeIn does not
     * touch it.
     */
    private IdCounter inlineTextIDCounter;

    /**
     * Supplies the resource director for image lookups and the style trait director for label
     * styles, on both the write and the read paths.
     */
    private GraphicView currentView;
    /**
     * Built once per serializer and shared by every association; it writes each AssociationPart
     * under a primary association or an image element, and it rebuilds part lists when reading.
     */
    private PartSerializerMap partSerializerMap = new PartSerializerMap(new AssociationPartFactory(),
                                                       new SingleNavigationRegionSerializer(),
                                                       new OvalNavigationRegionGenerator(new OvalMaskFactory()));

    public DOMAssociationSerializer() {
    }

    /**
     * Mutates regionElement: it removes any earlier map with the same name and shifts its x/y
     * attributes. It returns a new color-map element without adding it to regionElement, so the
     * caller must attach it.
     */
    public Element serializeOut(Element regionElement, ImageMap map, GeneratedInfo generatedInfo, GraphicView view, Locale currentLocale, boolean isForSnapshot) {
        this.currentLocale = currentLocale;
        this.currentView = view;
        // A fresh counter per save starts inline text ids from the beginning for this map.
        inlineTextIDCounter = new IdCounter();
        // Removes a "color-map" child of regionElement whose "id", or else "name", attribute equals the map name,
        // so repeated saves do not pile up stale maps.
        deleteOldInformation(regionElement, map.getMapName());
        // The name is written as "id"; on reading, serializeIn first takes "name" and
        // readInMapInfo later replaces it with "id".
        Element imageMapElement = new Element("color-map", CJVSerializer.XMLNS);
        imageMapElement.setAttribute("id", map.getMapName());
        // The optional table attributes are written only when they are non-blank, and serializeIn
        // reads any missing one back as an empty string.
        String tableReferenceName = map.getTableReferenceName();
        if (tableReferenceName != null && !tableReferenceName.trim().isEmpty())
            imageMapElement.setAttribute("table-reference-name", tableReferenceName);

        String defaultColumn = map.getDefaultColumn();
        if (defaultColumn != null && !defaultColumn.trim().isEmpty())
            imageMapElement.setAttribute("table-default-column", defaultColumn);

        String columnLocalVariable = map.getColumnLocalVariable();
        if (columnLocalVariable != null && !columnLocalVariable.trim().isEmpty())
            imageMapElement.setAttribute("table-column-local-variable", columnLocalVariable);

        String variables = map.getVariables();
        if (variables != null && !variables.trim().isEmpty())
            imageMapElement.setAttribute("table-variables", variables);


        // write the overlay image info here, if it exists
        writeOutOverlayImageInfo(map, imageMapElement);

        // Carries the map name and the snapshot flag to every part serializer call made during
        // this save.
        SerializationInfo serializationInfo = new SerializationInfo(map.getMapName(), isForSnapshot);
        // The source image tag is always written and holds every map-association child, so it is
        // needed for reading back in either mode.
        Element sourceImageElement = writeOutSourceImageInformation(imageMapElement, map, generatedInfo, view, serializationInfo);
        Element navigationParent;
        // In snapshot mode no generated image tags are written, and navigation parts are placed
        // under the source image instead.
        if (isForSnapshot)
            navigationParent = sourceImageElement;
        else {
            // The background sits at z-position 0 and becomes the navigation parent only when
            // nothing else was written above it.
            Element backgroundImageElement = writeOutBackgroundImageInformation(imageMapElement, generatedInfo, view);
            // Returns the last variable-color portion (z 1..n), or null when there are no
            // portions.
            navigationParent = writeOutVariableColorImageInformation(imageMapElement, map, generatedInfo);


            // Each later image that is written becomes the new parent, so navigation goes under
            // the topmost image. For example, with 3 portions plus an overlay and a foreground,
            // the z order is background 0, portions 1-3, overlay 4, foreground 5, and regions go
            // under the foreground.
            if (map.isUsingOverlay())
                navigationParent = writeOutOverlayImage(imageMapElement, map, generatedInfo, view);

            if (view.getResourceDirector().getImageResource(generatedInfo.getForegroundImageName()) != null) {
                navigationParent = writeOutForegroundImage(imageMapElement, map, generatedInfo, view);
            }

            // Only reached when there are no portions, no overlay and no foreground resource.
            if (navigationParent == null)
                navigationParent = backgroundImageElement;
        }

        // Navigation regions can end up under the source image or under any map-image; the reader
        // scans both places, so either placement reads back.
        writePartsForImageElement(navigationParent, serializationInfo, map);
        writeOutAllLinkInformation(imageMapElement, map);


        // Must run after the source image tag exists, because it replaces the 0,0 position written
        // there with the source image offset.
        hackRealRegionPositionOut(regionElement, sourceImageElement, map);

        return imageMapElement;
    }

    /**
     * Visits associations in the map's iteration order and passes every part to partSerializerMap,
     * which decides whether each part produces output under this image element.
     */
    private void writePartsForImageElement(Element parentElement, SerializationInfo info, ImageMap map) {
        Iterator iterator = map.iterator();
        while(iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            for (AssociationPart part : association.getParts())
                partSerializerMap.serializeOutToImageElement(parentElement, info, part, association);
        }
    }

    /**
     * Records only the embedded path. The overlay's image tag, with its size and z-position, is
     * written separately by writeOutOverlayImage.
     */
    private void writeOutOverlayImageInfo(ImageMap map, Element imageMapElement) {
        String overLayName = map.getOverLayName();
        if (overLayName != null) {
            Element overlayElement = new Element("overlay-image", CJVSerializer.XMLNS);
            overlayElement.setAttribute("embedded-path", overLayName);
            imageMapElement.addContent(overlayElement);
        }
    }

    /**
     * Adds the source image offset to the region's stored position and records the offset itself
     * on the source image tag. For example, a region at (100,50) with offset (10,20) becomes
     * (110,70), and map-source-image gets (10,20), which readInMapInfo later reads back as the
     * offset.
     */
    private void hackRealRegionPositionOut(Element regionElement, Element sourceImageElement, ImageMap map) {
        int regionXOffset = DOMElementUtility.getAttributeAsInteger(regionElement, "x-position");
        int regionYOffset = DOMElementUtility.getAttributeAsInteger(regionElement, "y-position");
        int realXPosition = regionXOffset + map.getSourceImageOffset().width;
        int realYPosition = regionYOffset + map.getSourceImageOffset().height;
        DOMElementUtility.setAttributeToInteger(regionElement, "x-position", realXPosition);
        DOMElementUtility.setAttributeToInteger(regionElement, "y-position", realYPosition);

        DOMElementUtility.setAttributeToInteger(sourceImageElement, "x-position", map.getSourceImageOffset().width);
        DOMElementUtility.setAttributeToInteger(sourceImageElement, "y-position", map.getSourceImageOffset().height);
    }

    /**
     * The order matters: associations must be created and given reference names before navigation
     * regions and links look them up by link-group. Elements whose group is not found are logged
     * and skipped.
     */
    public void serializeIn(Element imageMapElement, GraphicView view, ImageMap map, Locale currentLocale, ImageAssociationFactory factory) {
        this.currentLocale = currentLocale;
        currentView = view;
        // This value is overwritten by the "id" attribute in readInMapInfo at the end of this
        // method, which runs whenever map-source-image is present.
        map.setMapName(imageMapElement.getAttributeValue("name"));
        map.setTableReferenceName(imageMapElement.getAttributeValue("table-reference-name", ""));
        map.setDefaultColumn(imageMapElement.getAttributeValue("table-default-column", ""));
        map.setColumnLocalVariable(imageMapElement.getAttributeValue("table-column-local-variable", ""));
        map.setVariables(imageMapElement.getAttributeValue("table-variables", ""));

        // The old overlay is removed first, so a reused map keeps none unless this element names a
        // path that the resource director resolves to an image.
        readInAndSetOverlayImage(imageMapElement, map);

        Element sourceImageElement = readInSourceImageInformation(imageMapElement, map);
        readInAllPrimaryAssociationInformation(sourceImageElement, map, factory);
        readInNavigationRegionInformation(sourceImageElement, map);
        readInGeneratedImageInformation(imageMapElement, map);
        readInAllLinkInformation(imageMapElement, map);
        readInMapInfo(imageMapElement, map);
    }

    private void readInAndSetOverlayImage(Element imageMapElement, ImageMap map) {
        ResourceDirector resourceDirector = currentView.getResourceDirector();
        Element overlayElement = imageMapElement.getChild("overlay-image", CJVSerializer.XMLNS);
        // Clearing happens before the null checks, so a missing overlay-image element leaves the
        // map with no overlay.
        map.removeOverlayImage();
        if (overlayElement != null) {
            String overlayPath = overlayElement.getAttributeValue("embedded-path");
            if (overlayPath != null) {
                BufferedImage overLayImage = resourceDirector.getImageResource(overlayPath);
                if (overLayImage != null)
                    map.setOverlayImage(overLayImage, overlayPath);
            }
        }
    }

    /**
     * Lets a caller get the source image path without building an ImageMap, using the same path
     * format that writeOutImageTag writes through CJVSerializer.
     */
    public static String getSourceImageName(Element imageMapElement) {
        Element sourceImageElement = imageMapElement.getChild("map-source-image", CJVSerializer.XMLNS);
        CJVSerializer.InImagePathInteraction inImagePathInteraction = CJVSerializer.serializeInImagePath(sourceImageElement);
        return inImagePathInteraction.getPath();
    }

    /**
     * The returned element is the parent of the map-association children and of any navigation
     * regions saved in snapshot mode, so serializeIn passes it on to both readers.
     */
    private Element readInSourceImageInformation(Element imageMapElement, ImageMap map) {
        Element sourceImageElement = imageMapElement.getChild("map-source-image", CJVSerializer.XMLNS);
        String originalName = sourceImageElement.getAttributeValue("original-image-name");
        boolean isDithered = SerializationUtility.getAttributeAsBoolean(sourceImageElement, "dithered");
        map.setOriginalSourceImageName(originalName);
        map.setSourceImageDithered(isDithered);

        return sourceImageElement;
    }

    /**
     * Each map-image may carry navigation regions and a palette, matching how serializeOut places
     * them on the topmost image and on the last portion.
     */
    private void readInGeneratedImageInformation(Element mapElement, ImageMap map) {
        Iterator iterator = mapElement.getChildren("map-image", CJVSerializer.XMLNS).iterator();
        while(iterator.hasNext()) {
            Element imageElement = (Element) iterator.next();
            readInSingleImageInformation(imageElement, map);
        }
    }

    /**
     * Only direct children named map-navigation-region in the CJV namespace are read; each one is
     * matched to an association by its link-group.
     */
    private void readInNavigationRegionInformation(Element parentElement, ImageMap map) {
        Iterator iterator = parentElement.getChildren("map-navigation-region", CJVSerializer.XMLNS).iterator();
        while(iterator.hasNext()) {
            Element navigationElement = (Element) iterator.next();
            readInNavigationElement(navigationElement, map);
        }
    }

    private void readInSingleImageInformation(Element imageElement, ImageMap map) {
        readInNavigationRegionInformation(imageElement, map);

        readInPaletteInformation(imageElement, map);
    }

    /**
     * The link-group value must equal a reference name set in readInSinglePrimaryAssociation;
     * associations dropped there for having no enabled parts are never found here.
     */
    private void readInNavigationElement(Element navigationElement, ImageMap map) {
        String referenceName = navigationElement.getAttributeValue("link-group");
        ImageAssociationWithNode association = (ImageAssociationWithNode)map.getAssociationByReferenceName(referenceName);
        if (association == null) {
            System.out.println("Couldn't find association '" + referenceName + "' to match navigation region!");
            return;
        }

        readInNavigationRegion(association, navigationElement);
    }
    /**
     * The palette is optional and is written on at most one image element, so most map-image
     * elements return here.
     */
    private void readInPaletteInformation(Element imageElement, ImageMap map) {
        Element mapPaletteElement = imageElement.getChild("map-palette", CJVSerializer.XMLNS);
        if (mapPaletteElement == null)
            return;

        Iterator iterator = mapPaletteElement.getChildren("map-color", CJVSerializer.XMLNS).iterator();
        while (iterator.hasNext()) {
            Element colorElement = (Element) iterator.next();
            readInPaletteColorElement(colorElement, map);
        }
    }

    /**
     * The status value is the key and the mapped value is what it maps to, which is the reverse of
     * the argument order in writeOutPaletteColorElement.
     */
    private void readInPaletteColorElement(Element colorElement, ImageMap map) {
        int mappedValue = SerializationUtility.getAttributeAsInteger(colorElement, "mapped-value");
        int statusValue = SerializationUtility.getAttributeAsInteger(colorElement, "status-value");
        map.getStatusColorPaletteMap().setMappedValue(statusValue, mappedValue);
    }

    /**
     * Scans all children without a namespace filter and compares local names only, so both link
     * tag forms go through the same reader.
     */
    private void readInAllLinkInformation(Element imageMapElement, ImageMap map) {
        Iterator iterator = imageMapElement.getChildren().iterator();
        while (iterator.hasNext()) {
            Element linkElement = (Element) iterator.next();
            if (linkElement.getName().equals("map-link") || linkElement.getName().equals("map-link-only"))
                readInSingleLink(linkElement, map);
        }
    }

    /**
     * Fills the association's existing label text from the element's lines, applies the referenced
     * style, and then reads link information from the link element.
     */
    private void readInSingleLink(Element linkElement, ImageMap map) {
        String referenceName = linkElement.getAttributeValue("link-group");
        ImageAssociationWithNode association = (ImageAssociationWithNode)map.getAssociationByReferenceName(referenceName);
        if (association == null) {
            System.out.println("Couldn't find association '" + referenceName + "' to match link!");
            return;
        }

        Element inlineTextElement = SerializationUtility.readInMultipleLines(linkElement, association.getLabelText());
        // No style-idref leaves the association's style and underline flag untouched; underline is
        // set only when text-decoration is exactly "underline".
        Style style = getLabelStyle(inlineTextElement);
        if (style != null) {
            String underlined = style.getPropertyValue("text-decoration");
            if (underlined != null && underlined.equals("underline"))
                association.hasUnderline(true);
            association.setStyle(style);
        }

        SerializationUtility.readInLinkInformation(linkElement, association);
    }


    /**
     * Called with the map-source-image element, because that is where
     * writeOutSourceImageInformation puts the associations.
     */
    private void readInAllPrimaryAssociationInformation(Element imageMapElement, ImageMap map, ImageAssociationFactory factory) {
        Iterator iterator = imageMapElement.getChildren("map-association", CJVSerializer.XMLNS).iterator();
        while (iterator.hasNext()) {
            Element associationElement = (Element) iterator.next();
            readInSinglePrimaryAssociation(associationElement, factory, map);
        }
    }

    /**
     * The factory builds the association from its expression, original point, original RGB and
     * deserialized parts. If no part is enabled, the association is dropped before it is named, so
     * its navigation and link elements later log "Couldn't find".
     */
    private void readInSinglePrimaryAssociation(Element associationElement, ImageAssociationFactory factory, ImageMap map) {
        Element originalPointElement = associationElement.getChild("original-point", CJVSerializer.XMLNS);
        Point originalPoint = SerializationUtility.readPoint(originalPointElement);
        Color originalColor = SerializationUtility.readColorAttribute(associationElement, "original-color");
        String expression = associationElement.getAttributeValue("expression");
        String property = associationElement.getAttributeValue("property");

        List<AssociationPart> parts = partSerializerMap.serializeInFromAssociationElement(associationElement, currentView, currentLocale);
        // A missing original-color attribute becomes RGB 0.
        int originalColorRGB = originalColor == null ? 0 : originalColor.getRGB();

        ImageAssociationWithNode association = (ImageAssociationWithNode)factory.create(expression, originalPoint, originalColorRGB, parts);
        if (!hasAnyEnabledParts(association))
            return;

        map.add(association);
        association.setReferenceName(associationElement.getAttributeValue("link-group"));

        // reading in user defined expression
        String userDefinedExpression = associationElement.getAttributeValue("user-defined-expression");
        if (userDefinedExpression != null)
            association.setVariableColorExpression(userDefinedExpression);

        association.setProperty(property);
        association.workIndependently(SerializationUtility.getAttributeAsBoolean(associationElement, "work-independently"));

        // Runs last, so the parts and navigation region read above are available to the center
        // search.
        defineMissingNavigationRegionBasedOnMask(association);
    }

    /**
     * Acts only when the saved association has no original point but has a mask. It takes an
     * outline, converts it to a shape and places the original point at the center that
     * CenterPointFinder finds inside the shape and mask.
     */
    private void defineMissingNavigationRegionBasedOnMask(ImageAssociationWithNode association) {
        if (association.getOriginalPoint() == null && association.getMask() != null) {

            List<Point> joints = getNavigationRegionOrMaskOutline(association);
            Shape shape = new PointToShapeConverter().getShape(joints);
            Point newOriginalPoint = new CenterPointFinder(shape, association.getMask(), association.getOriginalPoint()).findCenter();
            association.setOriginalPoint(newOriginalPoint);
        }
    }

    /**
     * Assumes every association has a NavigationRegion part; an enabled region with at least one
     * joint wins, and otherwise the outline is traced from the mask.
     */
    private List<Point> getNavigationRegionOrMaskOutline(ImageAssociationWithNode association) {
        NavigationRegionAssociationPart part = (NavigationRegionAssociationPart)association.getPart(PartType.NavigationRegion);

        // if there is no navigation region, then we use the mask
        if (part.isEnabled() && !part.getNavigationRegionJoints().isEmpty())
            return part.getNavigationRegionJoints();
        else
            // create the navigation region from the mask
            return getMaskOutput(association);
    }

    /**
     * Traces the edge of an image made from the mask, using the navigation part's vector tolerance
     * to simplify the traced outline.
     */
    private List<Point> getMaskOutput(ImageAssociationWithNode association) {
        AssociationImage workingImage = association.getMask().createImage();
        OutlineDetector outlineDetective = new OutlineDetector();
        NavigationRegionAssociationPart part = (NavigationRegionAssociationPart)association.getPart(PartType.NavigationRegion);
        return outlineDetective.followEdge(workingImage, part.getVectorTolerance());
    }

    /**
     * An empty part list counts as having no enabled parts.
     */
    private boolean hasAnyEnabledParts(ImageAssociationWithNode association) {
        for(AssociationPart part : association.getParts())
            if (part.isEnabled())
                return true;
        return false;
    }

    /**
     * Replaces the navigation region's points with the saved ones, fills the existing hover text
     * only when a hover-text child exists, and reads link information from the region element.
     */
    private void readInNavigationRegion(ImageAssociationWithNode association, Element navigationElement) {
        List<Point> navigationPoints = SerializationUtility.readInPointList(navigationElement, "map-navigation-point");
        ((NavigationRegionAssociationPart)association.getPart(PartType.NavigationRegion)).setNavigationRegion(navigationPoints);

        Element hoverTextElement = navigationElement.getChild("hover-text", CJVSerializer.XMLNS);
        if (hoverTextElement != null)
            SerializationUtility.readInMultipleLines(hoverTextElement, association.getHoverText());

        SerializationUtility.readInLinkInformation(navigationElement, association);
    }

    /**
     * Returns the first CJV-namespace child with this tag whose attribute equals the value, or
     * null. A child without the attribute counts as a non-match, and the loop stops at the first
     * hit.
     */
    private Element getChild(Element parent, String tagName, String attribute, String attributeValue) {
        Element foundNode = null;
        Iterator iterator = parent.getChildren(tagName, CJVSerializer.XMLNS).iterator();
        while (iterator.hasNext() && foundNode == null) {
            foundNode = (Element)iterator.next();
            String value = foundNode.getAttributeValue(attribute);
            if (value == null || !value.equals(attributeValue))
                foundNode = null;
        }
        return foundNode;
    }

    /**
     * Both "id" and the older-style "name" key are tried, but only the first match is removed, so
     * one stale map goes per save.
     */
    private void deleteOldInformation(Element imageMapParent, String image) {
        Element oldElement = getChild(imageMapParent, "color-map", "id", image);
        if (oldElement == null)
            oldElement = getChild(imageMapParent, "color-map", "name", image);
        if (oldElement == null)
            return;
        imageMapParent.removeContent(oldElement);
    }

    /**
     * The 0,0 position written here is replaced by hackRealRegionPositionOut at the end of
     * serializeOut, and the width and height come from the in-memory source image.
     */
    private Element writeOutSourceImageInformation(Element imageMapElement, ImageMap map, GeneratedInfo generatedInfo, View view, SerializationInfo serializationInfo) {
        Element sourceImageElement = writeOutImageTag(imageMapElement, "map-source-image", map.getStoredSourceImageName(), 0, 0,
                                       map.getSourceImage().getWidth(),
                                       map.getSourceImage().getHeight());
        sourceImageElement.setAttribute("original-image-name", map.getOriginalSourceImageName());
        SerializationUtility.setAttributeToBoolean(sourceImageElement, "dithered", map.isSourceImageDithered());
        writeOutAllPrimaryAssociationInformation(sourceImageElement, map, serializationInfo, generatedInfo);

        return sourceImageElement;
    }

    /**
     * The background image must resolve in the resource director, because its width and height are
     * taken from the loaded image.
     */
    private Element writeOutBackgroundImageInformation(Element imageMapElement, GeneratedInfo generatedInfo, GraphicView view) {
        BufferedImage image = view.getResourceDirector().getImageResource(generatedInfo.getBackgroundImageName());
        Element backgroundImageElement = writeOutImageTag(imageMapElement, "map-image", generatedInfo.getBackgroundImageName(), 0, 0, image.getWidth(), image.getHeight());
        backgroundImageElement.setAttribute("z-position", "0");
        return backgroundImageElement;
    }

    /**
     * Portion i gets z-position i+1, so z 0 stays free for the background. The palette goes on the
     * last portion only, and with zero portions it is skipped because the element is null.
     */
    private Element writeOutVariableColorImageInformation(Element mapElement, ImageMap map, GeneratedInfo generatedInfo) {
        Element lastGeneratedImageElement = null;
        for (int index = 0; index < generatedInfo.getPortionCount(); index++) {
            SingleVariableColorImageData portion = generatedInfo.getPortion(index);
            lastGeneratedImageElement = writeOutImageTag(mapElement, "map-image", portion.getImageName(), portion.getxOffset(), portion.getyOffset(), portion.getWidth(), portion.getHeight());
            writeOutAllVariableColors(lastGeneratedImageElement, portion, generatedInfo);
            lastGeneratedImageElement.setAttribute("z-position", Integer.toString(index + 1));
        }

        writeOutPaletteInformation(lastGeneratedImageElement, map);

        return lastGeneratedImageElement;
    }

    private void writeOutPaletteInformation(Element imageElement, ImageMap map) {
        // we only need to write out the palette information with one element...and it must be on one
        // if at least one color is not at its default color
        if (imageElement == null || map.getStatusColorPaletteMap().areAllAtDefault())
            return;

        Element mapPaletteElement = new Element("map-palette", CJVSerializer.XMLNS);
        imageElement.addContent(mapPaletteElement);

        // Each color is written with its default value as status-value and its current mapping,
        // which is the pair that readInPaletteColorElement stores back.
        Iterator iterator = map.getStatusColorPaletteMap().getColors().iterator();
        while (iterator.hasNext()) {
            StatusColor statusColor = (StatusColor)iterator.next();
            writeOutPaletteColorElement(mapPaletteElement, statusColor.getColor(), statusColor.getDefaultValue(), map.getStatusColorPaletteMap().getMappedValue(statusColor));
        }
    }

    /**
     * The color hex is written for reference only; reading keys entries by status-value and
     * ignores the color attribute.
     */
    private void writeOutPaletteColorElement(Element mapPaletteElement, Color color, int statusValue, int mappedValue) {
        Element mapColorElement = new Element("map-color", CJVSerializer.XMLNS);
        mapPaletteElement.addContent(mapColorElement);
        mapColorElement.setAttribute("color", SerializationUtility.convertColorToHex(color));
        SerializationUtility.setAttributeToInteger(mapColorElement, "mapped-value", mappedValue);
        SerializationUtility.setAttributeToInteger(mapColorElement, "status-value", statusValue);
    }

    /**
     * Writes one map-color-region per association in the portion's z order, so later entries are
     * the ones drawn above earlier ones.
     */
    private void writeOutAllVariableColors(Element imageElement, SingleVariableColorImageData portion, GeneratedInfo generatedInfo) {
        Iterator<ImageAssociation> iterator = portion.getAssociationsInZOrder().iterator();
        while(iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode)iterator.next();
            writeOutSingleVariableColor(imageElement, association, generatedInfo);
        }
    }

    /**
     * Records the color generated for this association, together with its key and property, under
     * the portion's image tag; a user expression is stored trimmed.
     */
    private void writeOutSingleVariableColor(Element imageElement, ImageAssociationWithNode association, GeneratedInfo generatedInfo) {
        Element variableColorElement = new Element("map-color-region", CJVSerializer.XMLNS);
        imageElement.getChildren().add(variableColorElement);
        Color c = generatedInfo.getVariableColor(association);
        variableColorElement.setAttribute("link-group", association.getReferenceName());
        variableColorElement.setAttribute("color", SerializationUtility.convertColorToHex(c));
        variableColorElement.setAttribute("expression", association.getKey());
        variableColorElement.setAttribute("property", association.getProperty());

        String variableColorExpression = association.getVariableColorExpression();
        if (variableColorExpression != null) {
            variableColorExpression = variableColorExpression.trim();
            if (!association.getVariableColorExpression().equals(""))
                variableColorElement.setAttribute("user-defined-expression", variableColorExpression);
        }
    }

    /**
     * Appends the new tag to the parent before filling it, writes the position and size as
     * integers, and lets CJVSerializer encode the image path.
     */
    private Element writeOutImageTag(Element parentElement, String tagName, String imageName, int xOffset, int yOffset, int width, int height) {
        Element imageElement = new Element(tagName, CJVSerializer.XMLNS);
        parentElement.getChildren().add(imageElement);

        SerializationUtility.setAttributeToInteger(imageElement, "x-position", xOffset);
        SerializationUtility.setAttributeToInteger(imageElement, "y-position", yOffset);
        SerializationUtility.setAttributeToInteger(imageElement, "width", width);
        SerializationUtility.setAttributeToInteger(imageElement, "height", height);

        CJVSerializer.serializeOutImagePath(imageElement, imageName);

        return imageElement;
    }

    /**
     * Receives the map-source-image element as its parent; one map-association is written per
     * association in map order.
     */
    private void writeOutAllPrimaryAssociationInformation(Element imageMapElement, ImageMap map, SerializationInfo serializationInfo,
                                                          GeneratedInfo generatedInfo) {
        Iterator iterator = map.iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            writeOutSinglePrimaryAssociation(imageMapElement, association, serializationInfo, generatedInfo);
        }
    }

    /**
     * Writes the attributes that readInSinglePrimaryAssociation reads back, then lets
     * partSerializerMap add each part's data inside the element.
     */
    private void writeOutSinglePrimaryAssociation(Element associationParentElement, ImageAssociationWithNode association ,
                                                  SerializationInfo serializationInfo, GeneratedInfo generatedInfo) {
        Element associationElement = new Element("map-association", CJVSerializer.XMLNS);
        associationParentElement.getChildren().add(associationElement);
        associationElement.setAttribute("link-group", association.getReferenceName());
        associationElement.setAttribute("expression", association.getKey());
        associationElement.setAttribute("property", association.getProperty());

        String variableColorExpression = association.getVariableColorExpression();
        if (variableColorExpression != null) {
            variableColorExpression = variableColorExpression.trim();
            if (!association.getVariableColorExpression().equals(""))
                associationElement.setAttribute("user-defined-expression", variableColorExpression);
        }

        SerializationUtility.writeColorAttribute(associationElement, "variable-color", generatedInfo.getVariableColor(association));
        // The stored int is wrapped in a Color for writing; on reading, getRGB turns it back into
        // an int for the factory.
        SerializationUtility.writeColorAttribute(associationElement, "original-color", new Color(association.getOriginalColor()));
        SerializationUtility.writeOutPointChild(associationElement, "original-point", association.getOriginalPoint());

        SerializationUtility.setAttributeToBoolean(associationElement, "work-independently", association.worksIndependently());

        writePartsForPrimaryAssociation(associationElement, serializationInfo, association);
    }

    /**
     * The overlay sits directly above the last portion, at z = portion count + 1; for example,
     * with 3 portions it gets 4.
     */
    private Element writeOutOverlayImage(Element imageMapElement, ImageMap map, GeneratedInfo generatedInfo, GraphicView view) {
        BufferedImage image = view.getResourceDirector().getImageResource(map.getOverLayName());
        Element overlayImageElement = writeOutImageTag(imageMapElement, "map-image", map.getOverLayName(), 0, 0, image.getWidth(), image.getHeight());
        int zOrder = generatedInfo.getPortionCount() + 1;
        overlayImageElement.setAttribute("z-position", Integer.toString(zOrder));

        return overlayImageElement;
    }

    /**
     * The foreground's z leaves one slot for the overlay even when there is none. With 3 portions
     * it is 5, or 6 when an overlay is used.
     */
    private Element writeOutForegroundImage(Element imageMapElement, ImageMap map, GeneratedInfo generatedInfo, GraphicView view) {
        BufferedImage foregroundImage = view.getResourceDirector().getImageResource(generatedInfo.getForegroundImageName());
        Element imageElement = writeOutImageTag(imageMapElement, "map-image", generatedInfo.getForegroundImageName(),
                                   generatedInfo.getForegroundXOffset(),
                                   generatedInfo.getForegroundYOffset(),
                                   foregroundImage.getWidth(),
                                   foregroundImage.getHeight());
        int zOrder = generatedInfo.getPortionCount() + 2 + (map.isUsingOverlay() ? 1 : 0);
        imageElement.setAttribute("z-position", Integer.toString(zOrder));

        return imageElement;
    }


    /**
     * Links are written in the map's z order, directly under the color-map element, and are
     * skipped for associations without a label.
     */
    private void writeOutAllLinkInformation(Element parent, ImageMap map) {
        Iterator iterator = map.getAssociationsInZOrder().iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            writeOutSingleLink(association, parent, map.getMapName());
        }
    }

    /**
     * Associations with a navigation region store their link data on that region, so they get
     * "map-link". Those without one get "map-link-only", which also carries the expression and the
     * link information itself.
     */
    private void writeOutSingleLink(ImageAssociationWithNode association, Element parent, String mapName) {
        if (!association.hasLabel())
            return;

        String tagName = "map-link";
        if (!association.hasNavigationRegion())
            tagName = "map-link-only";

        Element link = new Element(tagName, CJVSerializer.XMLNS);
        parent.getChildren().add(link);
        Element linkElement = SerializationUtility.writeOutMultipleLines(link, mapName, association.getLabelText(), inlineTextIDCounter);
        // The label style is registered with the view's style director, and its id is stored on
        // the inline text element that the reader later inspects.
        setLabelStyleRef(linkElement, association.getStyle());

        link.setAttribute("link-group", association.getReferenceName());

        // The label rectangle is stored as explicit x, y, width and height attributes on the link
        // element.
        Rectangle labelRectangle = association.getLabelRectangle();
        SerializationUtility.setAttributeToInteger(link, "height", labelRectangle.height);
        SerializationUtility.setAttributeToInteger(link, "width", labelRectangle.width);
        SerializationUtility.setAttributeToInteger(link, "x-position", labelRectangle.x);
        SerializationUtility.setAttributeToInteger(link, "y-position", labelRectangle.y);

        writeOutTextAlignment(link, association.getLabelAlignment());

        if (!association.hasNavigationRegion()) {
            link.setAttribute("expression", association.getKey());
            SerializationUtility.writeOutLinkInformation(link, association);
        }

        // A common link id of -1 means none, and the attribute is then left out.
        if (association.getCommonLinkID() != -1)
            SerializationUtility.setAttributeToInteger(link, "common-link-identifier", association.getCommonLinkID());
    }

    /**
     * Alignment code 1 maps to center and 2 maps to right; every other value, including 0, is
     * written as left.
     */
    private void writeOutTextAlignment(Element element, int alignment) {
        String alignmentText;
        switch (alignment) {
            case 1 :
                alignmentText = "center";
                break;
            case 2 :
                alignmentText = "right";
                break;
            default :
                alignmentText = "left";
                break;
        }

        element.setAttribute("text-align", alignmentText);
    }

    /**
     * The id is taken from the Style that addTrait returns, not necessarily from the passed
     * instance.
     */
    private void setLabelStyleRef(Element element, Style style) {
        StylesDirector styleDirector = (StylesDirector)currentView.getTraitDirector(Style.class);
        style = (Style)styleDirector.addTrait(style);
        element.setAttribute("style-idref", style.getId());
    }

    /**
     * Returns a copy of the registered style, so later edits to the association do not change the
     * shared trait. It returns null when the element has no style-idref.
     */
    private Style getLabelStyle(Element element) {
        String styleID = element.getAttributeValue("style-idref");
        if (styleID == null)
            return null;

        StylesDirector styleDirector = (StylesDirector)currentView.getTraitDirector(Style.class);
        return (Style)styleDirector.getTrait(styleID).copy();
    }

    /**
     * Every part is offered to partSerializerMap, which writes whatever each part type stores
     * under a map-association.
     */
    private void writePartsForPrimaryAssociation(Element associationElement, SerializationInfo serializationInfo, ImageAssociationWithNode association) {
        for (AssociationPart part : association.getParts())
            partSerializerMap.serializeOutToPrimaryAssociation(associationElement, serializationInfo, part, association);
    }

    /**
     * Replaces every occurrence by searching again from the start after each replacement. For
     * example, "a-b-c" with "-" and "/" becomes "a/b/c".
     */
    private void replace(StringBuffer buffer, String replaceWhat, String replaceWith) {
        int index = buffer.indexOf(replaceWhat);
        while(index != -1) {
            buffer.delete(index, index + replaceWhat.length());
            buffer.insert(index, replaceWith);
            index = buffer.indexOf(replaceWhat);
        }
    }

    /**
     * Reads back the map id, the source image name, the dither flag and the offset that
     * hackRealRegionPositionOut stored as the source image position; it does nothing when
     * map-source-image is absent.
     */
    private void readInMapInfo(Element imageMapElement, ImageMap map) {
        Element originalImageElement = imageMapElement.getChild("map-source-image", CJVSerializer.XMLNS);
        if (originalImageElement == null) return;

        String mapName = imageMapElement.getAttributeValue("id");
        String originalImageName = originalImageElement.getAttributeValue("original-image-name");
        boolean dithered = SerializationUtility.getAttributeAsBoolean(originalImageElement, "dithered");
        int x = SerializationUtility.getAttributeAsInteger(originalImageElement, "x-position");
        int y = SerializationUtility.getAttributeAsInteger(originalImageElement, "y-position");
        Dimension offset = new Dimension(x, y);

        map.setMapName(mapName);
        map.setOriginalSourceImageName(originalImageName);
        map.setSourceImageDithered(dithered);
        map.setSourceImageOffset(offset);
    }
}

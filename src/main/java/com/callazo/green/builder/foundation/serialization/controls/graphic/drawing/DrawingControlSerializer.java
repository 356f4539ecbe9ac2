package com.callazo.green.builder.foundation.serialization.controls.graphic.drawing;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Writes a drawing control as an "image" element whose rendered preview is its picture, with the
 * shape data nested in a child element named after the control; reads that nested shape element
 * back in.
 */
public class DrawingControlSerializer implements ControlSerializer
{
    /**
     * Serialize the control from the CJV to memory
     *
     * @param drawingElement        The JDOM element where the object is found
     * @param incomingView        The view that is required for serialization
     * @param serializer          The serializer for this view
     * @param control             The control to be read in
     * @param parentRegion        The region that the parent view requires this view to be within (may
     *                            be ignored by views that are "free" floating like Control lists
     * @param lookup              An object that will display properly localized names for TraitDefinitions
     * @return the final control that should be added to the tree or view
     */
    @Override
    public Control serializeIn(Element drawingElement, View incomingView, 
        InSerializer serializer, Control control,
        Rectangle parentRegion, LanguageInfo lookup)
    {
        GraphicView view = (GraphicView)incomingView;
        DrawingControl drawingControl = (DrawingControl) control;

        // set the id
        String id = CJVSerializer.getAttributeValue(drawingElement, "id");
        drawingControl.setId(id);

        drawingControl.setLocked(CJVSerializer.getAttributeValue(drawingElement, "is-locked", false));


        DrawingAttributes drawingAttributes = new DrawingAttributes();
        // Each attribute falls back to the value a fresh DrawingAttributes already holds, so an
        // absent attribute keeps the default.
        drawingAttributes.setLineThickness(CJVSerializer.getAttributeValue(drawingElement, "line-thickness", drawingAttributes.getLineThickness()));
        drawingAttributes.setLineColorAlpha(CJVSerializer.getAttributeValue(drawingElement, "line-color-alpha", drawingAttributes.getLineColorAlpha()));
        drawingAttributes.setLineColor(CJVSerializer.getAttributeColor(drawingElement, "line-color", drawingAttributes.getLineColor()));
        drawingAttributes.setFillPatternAlpha(CJVSerializer.getAttributeValue(drawingElement, "fill-pattern-alpha", drawingAttributes.getFillPatternAlpha()));
        drawingAttributes.setFillPatternColor(CJVSerializer.getAttributeColor(drawingElement, "foreground-fill-color", drawingAttributes.getFillPatternColor()));
        // No default is passed for the background color, unlike the other colors, which matches
        // serializeOut writing background color and alpha only when a background color exists.
        Color backgroundColor = CJVSerializer.getAttributeColor(drawingElement, "background-fill-color");
        int backgroundAlpha = CJVSerializer.getAttributeValue(drawingElement, "background-fill-alpha", drawingAttributes.getBackgroundAlpha());
        drawingAttributes.setBackgroundAlpha(backgroundAlpha);
        drawingAttributes.setBackgroundColor(backgroundColor);

        // load the background fill pattern
        String patternKey = CJVSerializer.getAttributeValue(drawingElement, "pattern");
        // Without a "pattern" attribute the fill pattern stays as the new DrawingAttributes left
        // it.
        if (patternKey != null)
        {
            drawingAttributes.setFillPattern(PatternLord.getInstance().getFillPattern(patternKey));
        }

        drawingControl.setDrawingAttributes(drawingAttributes);

        // load the points
        Element drawingPointsElement = drawingElement.getChild("points", CJVSerializer.XMLNS);
        // The "points" child is required here; getChild returns null when it is absent, and the
        // next call would then fail.
        List drawingPointElements = drawingPointsElement.getChildren("point", CJVSerializer.XMLNS);

        ArrayList<Point> points = new ArrayList<Point>();
        int pointIndex = 0;
        Element drawingPointElement;
        Point point;
        while (pointIndex < drawingPointElements.size())
        {
            drawingPointElement = (Element) drawingPointElements.get(pointIndex);
            point = new Point();

            // A point missing x or y gets 0 for that coordinate; points keep their document order.
            point.x = CJVSerializer.getAttributeValue(drawingPointElement, "x", 0);
            point.y = CJVSerializer.getAttributeValue(drawingPointElement, "y", 0);

            points.add(point);

            pointIndex++;
        }

        drawingControl.setPoints(points);

        // render the preview for this drawing
        drawingControl.renderPreview(view);
        return drawingControl;
    }


    /**
     * Serialize out this control
     *
     * @param parent        the parent JDOM element for which to add the serialized out CJV element
     * @param control       the control to serialize out
     * @param serializer    the serializer for serialization out
     * @return a JDOM Element a thats been serialized out to CJV
     */
    @Override
    public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
        // Even though the control type is "drawing" the CJV type will remain as image.
        Element imageElement;
        // The outer element is "image" so the drawing is stored with its preview bitmap as its
        // image; getDrawingControlElement finds the nested shape element inside it.
        imageElement = new Element("image", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(imageElement, "width", control.getBounds().width);
        CJVSerializer.setAttributeValue(imageElement, "height", control.getBounds().height);
        CJVSerializer.setAttributeValue(imageElement, "is-locked", control.isLocked());
        CJVSerializer.setAttributeValue(imageElement, "id", control.getId());

        // The view must be a ResourceDependentView, because the preview is stored as a resource
        // through its ResourceDirector.
        ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();


        // take the preview of this drawing as the representative image for this image control
        String resourceKey = resourceDirector.addTempResource(control.getId() + ".png", 
            (BufferedImage)control.getPreview());

        CJVSerializer.serializeOutImagePath(imageElement, resourceKey);

        // write an empty original image name
        CJVSerializer.setAttributeValue(imageElement, "original-image-name", "");


        TraitDirectorsDirector.serializeOutTraits(imageElement, control.getAssignedTraits());

        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        //serialize out all the information we need to serialize the drawing element
        Element drawingControlElement;
        DrawingControl drawingControl = (DrawingControl) control;
        // The nested element's name is the control's own name; getDrawingControlElement expects
        // one of line-drawing, polygon-drawing, rectangle-drawing or ellipse-drawing.
        drawingControlElement = new Element(drawingControl.getName(), CJVSerializer.XMLNS);
        imageElement.addContent(drawingControlElement);

        CJVSerializer.setAttributeValue(drawingControlElement, "line-thickness",
            drawingControl.getDrawingAttributes().getLineThickness());
        CJVSerializer.setAttributeColor(drawingControlElement, "line-color", 
            drawingControl.getDrawingAttributes().getLineColor());
        CJVSerializer.setAttributeValue(drawingControlElement, "line-color-alpha",
            drawingControl.getDrawingAttributes().getLineColorAlpha());
        CJVSerializer.setAttributeColor(drawingControlElement, "foreground-fill-color", 
            drawingControl.getDrawingAttributes().getFillPatternColor());
        CJVSerializer.setAttributeValue(drawingControlElement, "fill-pattern-alpha", 
            drawingControl.getDrawingAttributes().getFillPatternAlpha());
        // The background color and its alpha are written only when a background color is set;
        // serializeIn then restores a null color.
        if (drawingControl.getDrawingAttributes().getBackgroundColor() != null)
        {
            CJVSerializer.setAttributeColor(drawingControlElement, "background-fill-color",
                drawingControl.getDrawingAttributes().getBackgroundColor());
            CJVSerializer.setAttributeValue(drawingControlElement, "background-fill-alpha", 
                drawingControl.getDrawingAttributes().getBackgroundAlpha());
        }
        // The fill pattern is written by its key, which serializeIn resolves again through
        // PatternLord.
        if (drawingControl.getDrawingAttributes().getFillPattern() != null)
            CJVSerializer.setAttributeValue(drawingControlElement, "pattern", 
                drawingControl.getDrawingAttributes().getFillPattern().getKey());


        // The points element is always written, even with no points, because serializeIn requires
        // it to be present.
        Element pointsElement = new Element("points", CJVSerializer.XMLNS);
        drawingControlElement.addContent(pointsElement);
        
        List<Point> points = drawingControl.getPoints();
        for (Point point : points)
        {
            Element pointElement = new Element("point", CJVSerializer.XMLNS);
            CJVSerializer.setAttributeValue(pointElement, "x", point.x);
            CJVSerializer.setAttributeValue(pointElement, "y", point.y);

            pointsElement.addContent(pointElement);
        }

        return imageElement;
    }

   /**
     * Static utility method for extracting the drawing element from an image element.
     * @param controlElement the image CJV element
     * @return the relevant drawing element node contained under the given image element
     * null will be returned if no drawing element is found
     */
    public static final Element getDrawingControlElement(Element controlElement)
    {
        String cjvName = controlElement.getName();
        Element returnElement = null;

        // drawing controls are parsed as an image element
        if (cjvName.equals("image"))
        {
            if ((returnElement = controlElement.getChild("line-drawing", CJVSerializer.XMLNS)) == null)
            {
                if ((returnElement = controlElement.getChild("polygon-drawing", CJVSerializer.XMLNS)) == null)
                {
                    if ((returnElement = controlElement.getChild("rectangle-drawing", CJVSerializer.XMLNS)) == null)
                        returnElement = controlElement.getChild("ellipse-drawing", CJVSerializer.XMLNS);
                }
            }
        }
        
        return returnElement;
    }


}

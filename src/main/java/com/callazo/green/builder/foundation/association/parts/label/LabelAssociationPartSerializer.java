/*
 * Writes a label part's settings as attributes and child elements of an association's XML element,
 * and builds a new part back from such an element. Writing stores the label center point, enabled
 * flag, auto-line flag, alignment, color, font size and the list of line joints. Reading builds
 * the part through AssociationPartFactory, giving it the view's default style and a fixed starting
 * text, and then moves its default rectangle so that it is centered on the stored point.
 */
package com.callazo.green.builder.foundation.association.parts.label;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.serializer.AssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.association.serialization.SerializationUtility;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.awt.Point;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabelAssociationPartSerializer implements AssociationPartSerializer<LabelAssociationPart> {

    private AssociationPartFactory associationPartFactory;


    public LabelAssociationPartSerializer(AssociationPartFactory associationPartFactory) {
        this.associationPartFactory = associationPartFactory;
    }


    public void serializeOutToPrimaryAssociation(@NotNull Element parentElement, @NotNull SerializationInfo serializationInfo, @NotNull LabelAssociationPart associationPart, @NotNull ImageAssociationWithNode association) {

        // Only the center is stored, not the rectangle; the size is measured again from the text
        // by updateLabelRectangleSize.
        SerializationUtility.writeOutPointChild( parentElement, "label-center-point", associationPart.getLabelCenterPoint());

        SerializationUtility.setAttributeToBoolean( parentElement, "has-label", associationPart.isEnabled());
        SerializationUtility.setAttributeToBoolean( parentElement, "auto-label-line", associationPart.hasAutoLabelLine());
        SerializationUtility.setAttributeToInteger( parentElement, "text-alignment", associationPart.getLabelAlignment() );
        SerializationUtility.writeColorAttribute( parentElement, "label-color", associationPart.getLabelColor() );
        SerializationUtility.setAttributeToInteger(parentElement, "label-font-size", associationPart.getLabelFontSize() );

        writeOutLabelLineJoints( parentElement, associationPart );
    }

    /**
     * Nothing for the label is written to the image element; all of its data goes to the primary
     * association element.
     */
    public void serializeOutToImageElement(@NotNull Element parentElement, @NotNull SerializationInfo serializationInfo, @NotNull LabelAssociationPart associationPart, @NotNull ImageAssociationWithNode association) {
        //        we do nothing
    }


    private void writeOutLabelLineJoints( Element parent, LabelAssociationPart associationPart ){

        // Each joint is written as a map-point child under label-line-joints, the same names
        // readInLabelLineJoints looks up.
        SerializationUtility.writeOutPointList( parent, "label-line-joints", associationPart.getLabelLineJoints(), "map-point" );

    }


    @Nullable
    public LabelAssociationPart serializeInFromAssociationElement(@NotNull Element associationElement, @NotNull GraphicView currentView, Locale currentLocale) {

        // The center-point child may be missing, so the point read here is checked for null before
        // use.
        Element labelCenterElement = associationElement.getChild( "label-center-point", CJVSerializer.XMLNS );
        Point labelCenter = SerializationUtility.readPoint(labelCenterElement);

        SerializationUtility.readColorAttribute( associationElement, "label-color" );
        boolean isEnabled = SerializationUtility.getAttributeAsBoolean( associationElement, "has-label" );

        // The text starts as a fixed string in the current locale only; no text is read from the
        // element.
        MultilingualString labelText = new MultilingualString( "Not Set Yet", currentLocale);
        // Color and font size for the new part come from the view's default style.
        Style style = currentView.getViewsDefaultStyle();
        int labelAlignment = SerializationUtility.getAttributeAsInteger( associationElement, "text-alignment" );

        boolean autoLabelLine = SerializationUtility.getAttributeAsBoolean( associationElement, "auto-label-line" );
        List<Point> labelLineJoint = readInLabelLineJoints( associationElement );

        // The new part's rectangle is still the default one at the origin, which is why it is
        // moved afterwards.
        LabelAssociationPart labelAssociationPart = associationPartFactory.createLabelPart( labelText, isEnabled, style, labelAlignment, autoLabelLine, labelLineJoint );

        if(labelCenter!=null){
           // This translates the default 50x50 rectangle so that its center lands on the stored
           // point, e.g. (25,25) to (200,80) moves it by (175,55).
           labelAssociationPart.setLabelPositionUsingCenterPoint(labelCenter);
        }

        return labelAssociationPart;
    }


  private List<Point> readInLabelLineJoints( Element associationElement ){

       // The child is looked up in the serializer's XML namespace, matching the names used by
       // writeOutLabelLineJoints.
       Element labelLineJointsElement = associationElement.getChild( "label-line-joints", CJVSerializer.XMLNS );
       return SerializationUtility.readInPointList( labelLineJointsElement,"map-point" );
  }

}

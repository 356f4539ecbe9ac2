/*
 * Saves an oval part to XML and reads it back, and writes its navigation region when navigation is
 * on. Saving fills an "oval" child element with the top-left coordinates and three boolean flags.
 * Reading looks for that child and rebuilds the part through the AssociationPartFactory.
 * Navigation output takes the outline points from OvalNavigationRegionGenerator and passes them to
 * SingleNavigationRegionSerializer.
 */
package com.callazo.green.builder.foundation.association.parts.oval;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.navigation.SingleNavigationRegionSerializer;
import com.callazo.green.builder.foundation.association.parts.serializer.AssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.awt.Point;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OvalAssociationPartSerializer implements AssociationPartSerializer<OvalAssociationPart> {
    private static final String OVAL_ELEMENT_NAME = "oval";
    private static final String IS_LARGE = "is-large";
    private static final String SHOW_PRIME = "show-prime";
    private static final String HAS_NAVIGATION = "has-navigation";
    private static final String X_POSITION = "x-position";
    private static final String Y_POSITION = "y-position";

    private AssociationPartFactory associationPartFactory;
    private SingleNavigationRegionSerializer singleNavigationRegionSerializer;
    private OvalNavigationRegionGenerator ovalNavigationRegionGenerator;

    public OvalAssociationPartSerializer(AssociationPartFactory associationPartFactory,
                                         SingleNavigationRegionSerializer singleNavigationRegionSerializer,
                                         OvalNavigationRegionGenerator ovalNavigationRegionGenerator) {
        this.associationPartFactory = associationPartFactory;
        this.singleNavigationRegionSerializer = singleNavigationRegionSerializer;
        this.ovalNavigationRegionGenerator = ovalNavigationRegionGenerator;
    }


    /**
     * Adds the oval element to the parent first and then fills in its attributes. For example, a
     * large oval at (3,7) is saved as x-position "3", y-position "7", is-large "true".
     */
    @Override
    public void serializeOutToPrimaryAssociation(@NotNull Element parentElement,
                                                 @NotNull SerializationInfo serializationInfo,
                                                 @NotNull OvalAssociationPart part,
                                                 @NotNull ImageAssociationWithNode association) {
        Element element = new Element(OVAL_ELEMENT_NAME, CJVSerializer.XMLNS);
        parentElement.addContent(element);

        Point ovalTopLeft = part.getOvalTopLeft();
        setAttributeToInteger(element, X_POSITION, ovalTopLeft.x);
        setAttributeToInteger(element, Y_POSITION, ovalTopLeft.y);

        // Saves show-prime as false for a small oval even when its flag is set, so a small oval
        // read back always has showPrime false.
        boolean showPrime = part.isPrimeVariableEnabled() && part.getShowPrime();
        element.setAttribute(IS_LARGE, Boolean.toString(part.isLarge()));
        element.setAttribute(SHOW_PRIME, Boolean.toString(showPrime));
        element.setAttribute(HAS_NAVIGATION, Boolean.toString(part.hasNavigation()));
    }

    @Override
    public void serializeOutToImageElement(@NotNull Element parentElement,
                                           @NotNull SerializationInfo serializationInfo,
                                           @NotNull OvalAssociationPart part,
                                           @NotNull ImageAssociationWithNode association) {
        // Snapshot output never includes a navigation region.
        if (serializationInfo.isForSnapshot()) {
            return;
        }

        // The region is the outline traced around the oval's mask. It is written only when
        // navigation is on, so with navigation off no region element is added to the image
        // element.
        if (part.hasNavigation()) {
            List<Point> joints = this.ovalNavigationRegionGenerator.generate(part);
            this.singleNavigationRegionSerializer.writeNavigationRegion(parentElement, serializationInfo, association, joints);
        }
    }

    private void setAttributeToInteger(Element element, String attribute, int value) {
        element.setAttribute(attribute, Integer.toString(value));
    }

    @Override
    @Nullable
    public OvalAssociationPart serializeInFromAssociationElement(@NotNull Element associationElement,
                                                                 @NotNull GraphicView currentView,
                                                                 Locale currentLocale) {
        // Returns null when the association has no oval child in the serializer namespace, and
        // callers must handle that absence.
        Element element = associationElement.getChild(OVAL_ELEMENT_NAME, CJVSerializer.XMLNS);
        if (element == null) {
            return null;
        }

        // A missing or non-numeric coordinate makes Integer.parseInt throw NumberFormatException.
        // No default position is used.
        int x = getAttributeAsInteger(element, X_POSITION);
        int y = getAttributeAsInteger(element, Y_POSITION);

        // Boolean.parseBoolean gives false for a missing attribute and for any text other than
        // "true" in any letter case, so absent flags read as off.
        boolean isLarge = Boolean.parseBoolean(element.getAttributeValue(IS_LARGE));
        boolean showPrime = Boolean.parseBoolean(element.getAttributeValue(SHOW_PRIME));
        boolean hasNavigation = Boolean.parseBoolean(element.getAttributeValue(HAS_NAVIGATION));
        return this.associationPartFactory.createOvalPart(new Point(x, y),
                isLarge, showPrime, hasNavigation);
    }

    private int getAttributeAsInteger(Element element, String attribute) {
        String stringValue = element.getAttributeValue(attribute);
        return Integer.parseInt(stringValue);
    }
}

/*
 * Writes a navigation region part out as XML and reads it back. The two write methods split the
 * work by the enabled flag: for a given flag, only one of them passes the points to the shared
 * single-region writer. The tolerance and the enabled flag always go on the primary association
 * element, and they are all that read-in uses.
 */
package com.callazo.green.builder.foundation.association.parts.navigation;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.serializer.AssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.association.serialization.SerializationUtility;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.util.ArrayList;
import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigationRegionAssociationPartSerializer implements AssociationPartSerializer<NavigationRegionAssociationPart> {

    private AssociationPartFactory associationPartFactory;
    private SingleNavigationRegionSerializer singleNavigationRegionSerializer;

    public NavigationRegionAssociationPartSerializer(AssociationPartFactory associationPartFactory, SingleNavigationRegionSerializer singleNavigationRegionSerializer) {
        this.associationPartFactory = associationPartFactory;
        this.singleNavigationRegionSerializer = singleNavigationRegionSerializer;
    }

    @Override
    public void serializeOutToPrimaryAssociation(@NotNull Element parentElement,
                                                 @NotNull SerializationInfo serializationInfo,
                                                 @NotNull NavigationRegionAssociationPart navigationRegionAssociationPart,
                                                 @NotNull ImageAssociationWithNode association) {

        // A disabled region keeps its points with the primary association element, while an
        // enabled one has them written under the image element by serializeOutToImageElement.
        if (!navigationRegionAssociationPart.isEnabled()) {
            this.singleNavigationRegionSerializer.writeNavigationRegion(parentElement, serializationInfo, association, navigationRegionAssociationPart.getNavigationRegionJoints());
        }

        // These two attributes are written whatever the enabled flag is, and
        // serializeInFromAssociationElement reads them back by the same names.
        SerializationUtility.setAttributeToInteger(parentElement, "vector-tolerance", navigationRegionAssociationPart.getVectorTolerance());
        SerializationUtility.setAttributeToBoolean(parentElement, "has-navigation-region", navigationRegionAssociationPart.isEnabled());
    }

    @Override
    public void serializeOutToImageElement(@NotNull Element parentElement,
                                           @NotNull SerializationInfo serializationInfo,
                                           @NotNull NavigationRegionAssociationPart navigationRegionAssociationPart,
                                           @NotNull ImageAssociationWithNode association) {

        // This is the mirror of the check in serializeOutToPrimaryAssociation, so the points do
        // not land under both elements.
        if (navigationRegionAssociationPart.isEnabled()) {
            singleNavigationRegionSerializer.writeNavigationRegion(parentElement, serializationInfo, association, navigationRegionAssociationPart.getNavigationRegionJoints());
        }

    }

    @Nullable
    @Override
    public NavigationRegionAssociationPart serializeInFromAssociationElement(@NotNull Element associationElement, @NotNull GraphicView currentView, Locale currentLocale) {

        // How a missing attribute turns into a value is left to SerializationUtility.
        int vectorTolerance = SerializationUtility.getAttributeAsInteger(associationElement, "vector-tolerance");
        boolean isEnabled = SerializationUtility.getAttributeAsBoolean(associationElement, "has-navigation-region");

        // The part starts with a new, empty, mutable point list, so only the tolerance and enabled
        // state come from this element.
        return associationPartFactory.createNavigationRegionPart(new ArrayList<>(), vectorTolerance, isEnabled);
    }

}

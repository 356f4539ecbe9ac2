/*
 * Writes one map-navigation-region element for a point list under the given parent element. It
 * tags the element with the association's link group, expression, hover text and link information,
 * and with the common link identifier when one is set. The caller chooses the parent element.
 */
package com.callazo.green.builder.foundation.association.parts.navigation;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.association.serialization.SerializationUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes out a single navigation region element for an association's point list.
 */
public class SingleNavigationRegionSerializer {

    public void writeNavigationRegion(@NotNull Element parentElement,
                                      @NotNull SerializationInfo serializationInfo,
                                      @NotNull ImageAssociationWithNode association,
                                      @Nullable List<Point> navigationRegionJoints) {
        // With no points, no element is added at all, so none of the link or hover data below is
        // written either.
        if (navigationRegionJoints == null || navigationRegionJoints.isEmpty()) {
            return;
        }

        // writeOutPointList returns the new region element, and the attributes and children that
        // follow go onto it.
        Element navigationElement = SerializationUtility.writeOutPointList(parentElement,
                                                                           "map-navigation-region",
                                                                           navigationRegionJoints,
                                                                           "map-navigation-point");
        navigationElement.setAttribute("link-group", association.getReferenceName());
        navigationElement.setAttribute("expression", association.getKey());

        // A hover-text child is added only for non-empty text, and its lines are written using the
        // map name and the inline text ID counter that serializationInfo shares.
        if (association.getHoverText() != null && !association.getHoverText().isEmpty()) {
            Element hoverTextElement = new Element("hover-text",
                                                   CJVSerializer.XMLNS);
            navigationElement.addContent(hoverTextElement);
            String mapName = serializationInfo.getMapName();
            SerializationUtility.writeOutMultipleLines(hoverTextElement,
                                                       mapName,
                                                       association.getHoverText(),
                                                       serializationInfo.getInlineTextIDCounter());
        }
        SerializationUtility.writeOutLinkInformation(navigationElement, association);

        // The value -1 means there is no common link, and in that case the attribute is left out.
        if (association.getCommonLinkID() != -1) {
            SerializationUtility.setAttributeToInteger(navigationElement, "common-link-identifier", association.getCommonLinkID());
        }
    }
}

/*
 * Contract for building image associations. createDefault assembles the standard parts from a
 * clicked location and settings, create wraps a given list of parts, and correctAssociations
 * adjusts the bit flags that choose which associations are shown.
 */
package com.callazo.green.builder.foundation.association.node;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Point;
import java.util.List;
import java.util.Locale;

public interface ImageAssociationFactory
{
    ImageAssociation createDefault(String reference, String key, Point location, int color, int rasterTolerance, int vectorTolerance, int displayAssociations, Locale defaultLocale, Style style);

    int correctAssociations(int displayAssociations);

    ImageAssociation create(String name, Point location, int color, List<AssociationPart> parts);
}

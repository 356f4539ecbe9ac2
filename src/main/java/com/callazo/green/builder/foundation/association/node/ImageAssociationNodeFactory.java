/*
 * Builds image associations for a view whose color map capabilities come from ColorMapFeatures.
 * createDefault first clears the association flags the color map cannot support, then asks
 * AssociationPartFactory for the default parts, and finally hands them to create. create sorts the
 * parts into z-order in place, takes the next counter value for a reference name, and wraps
 * everything in an ImageAssociationWithNode. The counter is the only state that changes between
 * calls.
 */
package com.callazo.green.builder.foundation.association.node;

import com.callazo.green.builder.foundation.association.IdCounter;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.AssociationPartZOrderingSorter;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ImageAssociationNodeFactory implements ImageAssociationFactory
{
    private AssociationPartFactory associationPartFactory;
    private AssociationPartZOrderingSorter associationPartZOrderingSorter;
    private ColorMapFeatures colorMapFeatures;

    /**
     * Advanced once per create call, giving each association from this factory its own
     * reference-name suffix.
     */
    private IdCounter referenceNameCounter;

    public ImageAssociationNodeFactory(IdCounter idCounter, AssociationPartFactory associationPartFactory, AssociationPartZOrderingSorter associationPartZOrderingSorter, ColorMapFeatures colorMapFeatures)
    {
        referenceNameCounter = idCounter;

        this.associationPartFactory = associationPartFactory;
        this.associationPartZOrderingSorter = associationPartZOrderingSorter;
        this.colorMapFeatures = colorMapFeatures;
    }

    @Override
    public ImageAssociation createDefault(String labelText, String key, Point originalPoint, int originalColor, int rasterTolerance, int vectorTolerance, int associations, Locale locale, Style style)
    {
        // Flags are corrected before the parts are built because each default part reads its
        // enabled state from these bits; with no feature support, 7 becomes 0 and the label,
        // navigation and variable color parts all start disabled.
        associations = correctAssociations(associations);
        List<AssociationPart> parts = createDefaultParts(labelText, locale, originalPoint, rasterTolerance, vectorTolerance, associations, style);

        // The key, not the label text, identifies the association; the label text only reaches the
        // label part.
        return create(key, originalPoint, originalColor, parts);
    }

    // Clears the label (4), navigation (2) and variable color (1) bits the color map does not support
    @Override
    public int correctAssociations(int associations)
    {
        if (!colorMapFeatures.supports(ColorMapFeatures.Feature.Labels))
            associations &= ~4;
        if (!colorMapFeatures.supports(ColorMapFeatures.Feature.NavigationRegions))
            associations &= ~2;
        if (!colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions))
            associations &= ~1;
        return associations;
    }

    /**
     * Adds parts in oval, label, navigation, variable color order; the oval is left out when the
     * color map lacks oval support, while the other three are always added and only their enabled
     * flags vary.
     */
    @NotNull
    private List<AssociationPart> createDefaultParts(String labelText, Locale locale, Point originalPoint, int rasterTolerance, int vectorTolerance, int associations, Style style)
    {
        List<AssociationPart> parts = new ArrayList<>();
        if (colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals))
            parts.add(associationPartFactory.createDefaultOvalPart(originalPoint));
        parts.add(associationPartFactory.createDefaultLabelPart(labelText, locale, style, associations));
        parts.add(associationPartFactory.createDefaultNavigationRegionPart(vectorTolerance, associations));
        parts.add(associationPartFactory.createDefaultVariableColorPart(rasterTolerance, associations));

        return parts;
    }

    @Override
    public ImageAssociation create(String key, Point originalPoint, int originalColor, List<AssociationPart> parts)
    {
        // Sorting changes the caller's list in place, so the list passed in must be modifiable.
        associationPartZOrderingSorter.sort(parts);

        // With a counter value of 7 this yields map-region-7.
        String referenceName = "map-" + "region" + "-" + referenceNameCounter.getAndIncrement();

        @NotNull ImageAssociationWithNode association = new ImageAssociationWithNode(referenceName, key, originalPoint, originalColor, parts);
        return association;
    }

    private LabelAssociationPart getLabelPart(List<AssociationPart> parts)
    {
        return (LabelAssociationPart)parts.stream()
                .filter(x -> x.getType() == PartType.Label)
                .findFirst()
                .orElse(null);
    }
}

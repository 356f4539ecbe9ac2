/*
 * Wires up an ImageAssociationNodeFactory for one view, with color map features derived from that
 * view. Each createFactory call builds a new IdCounter, part factory and sorter, so reference-name
 * numbering belongs to each returned factory and is not shared between them.
 */
package com.callazo.green.builder.foundation.association.node;

import com.callazo.green.builder.foundation.association.IdCounter;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactory;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.AssociationPartZOrderingSorter;
import com.callazo.green.builder.foundation.view.View;

public class ImageAssociationNodeFactoryFactory
{
    private ColorMapFeaturesFactory colorMapFeaturesFactory = new ColorMapFeaturesFactory();

    public ImageAssociationNodeFactory createFactory(View view)
    {
        colorMapFeaturesFactory = new ColorMapFeaturesFactory();
        return new ImageAssociationNodeFactory(new IdCounter(), new AssociationPartFactory(), new AssociationPartZOrderingSorter(), colorMapFeaturesFactory.create(view));
    }
}

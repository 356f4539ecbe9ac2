/*
 * States the contract for entities that carry traits keyed by trait class. A trait can be set with
 * or without rendering the preview, read and removed by class, and the whole set can be reached as
 * an array of assigned traits or through the Traits holder.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.view.View;

/**
 * Formalize the contract that Trait-able entities 
 * are supposed to fulfill.
 *
 */
public interface Traitable
{
    public Trait setTrait(Class traitClass, Trait trait, View view);
    public Trait setTraitWithoutRenderingPreview(Class traitClass, Trait trait, View view);
    public Trait getTrait(Class traitType);
    public Trait removeTrait(Class traitType);
    public com.callazo.green.builder.foundation.entities.traits.Trait[] getAssignedTraits();
        public void setAssignedTraits(com.callazo.green.builder.foundation.entities.traits.Trait[] traits);
    public Traits getTraits();
}

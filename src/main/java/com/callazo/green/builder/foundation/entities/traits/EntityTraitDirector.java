/*
 * Holds the traits attached to one entity, at most one per class key, in a Hashtable. addTrait
 * passes a trait through the view's shared TraitDirector for that class, and the entity stores
 * whatever instance the director returns, which may be an equivalent trait already registered
 * there. getTrait and removeTrait then work on that class key. copy builds a separate director
 * holding a copy of each trait, keyed by the copy's runtime class. Equality, hash and string form
 * are computed by reflection over the fields, so they follow the map contents.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.Collection;
import java.util.Hashtable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class EntityTraitDirector
{
	private Hashtable<Class, Trait> traits = new Hashtable<>();

	public EntityTraitDirector()
	{
	}

	public Trait getTrait(Class type)
	{
		return traits.get(type);
	}

	public Trait[] getTraits()
	{
		// The values are copied one by one into a typed array; their order follows Hashtable
		// iteration and is not fixed.
		Trait[] allTraits = new Trait[traits.size()];
		Object[] arrayOfTraits = traits.values().toArray();
		for (int index = 0; index < allTraits.length; index++)
		{
			allTraits[index] = (Trait) arrayOfTraits[index];
		}
		return allTraits;
	}

	public void setTraits(Trait[] traits)
	{
		for (int index = 0; index < traits.length; index++)
		{
			Trait trait = traits[index];
			// Keys here are each trait's runtime class, so a later trait of the same class
			// replaces an earlier one.
			this.traits.put(trait.getClass(), trait);
		}
	}

	public Trait addTrait(Class traitClass, Trait trait, View view)
	{
		Trait newTrait = trait;
		// With a null view nothing is stored or removed, and the given trait is returned
		// unchanged.
		if(view != null)
		{
			if (view instanceof TraitableView) //if not a traitable view then do nothing.
			{
				TraitableView traitableView = (TraitableView) view;
				TraitDirector traitDirector = traitableView.getTraitDirector(traitClass);
				newTrait = traitDirector.addTrait(trait);
			}
			// A null result clears any trait stored earlier under this key instead of storing
			// null, which a Hashtable would reject.
			if (newTrait != null)
			{
				traits.put(traitClass, newTrait);
			}
			else
			{
				traits.remove(traitClass);
			}
		}
		return newTrait;
	}

	public Trait removeTrait(Class traitClass)
	{
		Trait trait = traits.get(traitClass);
		traits.remove(traitClass);
		return trait;
	}

	public EntityTraitDirector copy() {
		EntityTraitDirector traitDirectorCopy = new EntityTraitDirector();
		Collection<Trait> traitCollection = traits.values();
        for (Trait trait : traitCollection) {
            Trait traitCopy = trait.copy();
            traitDirectorCopy.traits.put(traitCopy.getClass(), traitCopy);
        }
        return traitDirectorCopy;
	}

	@Override
	public boolean equals(Object that) {
		return EqualsBuilder.reflectionEquals(this, that);
    }

	@Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

	@Override
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

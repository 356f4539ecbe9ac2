package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.util.Map;

import org.jdom.Element;

/**
 * The Trait director manages the organization of traits. This includes
 * storing and retrieving traits as if they were in a central location, and
 * serializing traits in and out as necessary.
 *
 * @see TraitDirector#serializeIn
 * @see TraitDirector#serializeOut
 */
public interface TraitDirector {

	Trait getTrait(String id);

	Trait[] getTraits();

	Trait addTrait(Trait trait);

	void recoverTrait(Trait trait);

	Trait removeTrait(String id);

	void serializeIn(Element traitsElement);

	void serializeOut(Element branchRootElement, OutSerializer serializer, SerializationDirector.SerializeOutInteraction interaction);

	//returns a map of replacement traits
    Map merge(TraitDirector traitDirectorToMerge);
}

/*
 * Keeps the traits of one type in insertion order, keyed by id. addTrait removes duplicates by
 * equals and gives new traits ids made of the element name and a number. serializeIn reads trait
 * elements through TraitFactory, and serializeOut writes clones of them back, optionally dropping
 * traits that no idref attribute in the surrounding tree refers to. merge takes in the traits of
 * another director of the same class and returns a map from each incoming id to the trait that now
 * stands for it, so callers can rewrite their references.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jdom.Element;

public class TraitDirectorAbstract implements TraitDirector {

	protected String idref_attribute_name = null;
	protected String trait_element_name = null;
	protected LinkedHashMap<String, Trait> traitList = new LinkedHashMap<>();

	protected TraitDirectorAbstract(String idref_attribute_name, String trait_element_name) {
		this.idref_attribute_name = idref_attribute_name;
		this.trait_element_name = trait_element_name;
	}

	@Override
    public Trait getTrait(String id) {
		// Besides the key lookup, the stored trait's own id must equal the argument, so a trait
		// whose id changed after insertion is not found under its old key. A null id gives null.
		Trait traitFound = null;
		if (id != null) {
			for (int index = 0; index < traitList.size(); index++) {
				Trait referenceTraitCheckId = traitList.get(id);
                if (referenceTraitCheckId != null && referenceTraitCheckId.getId().equals(id)) {
                    traitFound = referenceTraitCheckId;
                }
            }
		}
		return traitFound;
	}

	@Override
    public Trait removeTrait(String id) {
		return traitList.remove(id);
	}

	@Override
    public Trait[] getTraits() {
		Collection collection = traitList.values();
		Trait[] traits = new Trait[collection.size()];
		traits = (Trait[]) collection.toArray(traits);
		// Sorted by compareTo, that is by description with null descriptions last, not by
		// insertion order.
		Arrays.sort(traits);
		return traits;
	}

	@Override
    public Trait addTrait(Trait trait) {
		Trait equivalentTrait = null;
		String traitId;

		// When an equivalent trait exists, the passed trait is left as it is, without a new id,
		// and the existing one is returned, so callers must use the return value. A null trait
		// returns null.
		if (trait != null && (equivalentTrait = doesEquivalentTraitExist(trait)) == null) {
			traitId = getUniqueId();
			trait.setId(traitId);
			traitList.put(trait.getId(), trait);
			equivalentTrait = trait;
		}

		return equivalentTrait;
	}

	@Override
    public void recoverTrait(Trait trait) {
		// Puts the trait back under its own id only when that id is set and still free; it never
		// overwrites an entry or assigns a new id.
		if (trait.getId() != null && traitList.get(trait.getId()) == null) {
            traitList.put(trait.getId(), trait);
        }
	}

	protected Trait doesEquivalentTraitExist(Trait trait) {
		Trait equivalent = null;
		Iterator traitsIterator = traitList.values().iterator();
        while (traitsIterator.hasNext() && equivalent == null) {
            Trait containedTrait = (Trait) traitsIterator.next();
            if (containedTrait.equals(trait)) {
                equivalent = containedTrait;
            }
        }
		return equivalent;
	}

	/**
	 * Returns the first free id counting up from 0: with element name "style" and style0 and
	 * style1 taken, it returns style2. The counter wraps to 0 before it reaches Integer.MAX_VALUE.
	 */
	protected String getUniqueId() {
		StringBuffer newIdBuffer = new StringBuffer();
	    int newUniqueNumericSegment = 0;

		newIdBuffer.append(trait_element_name).append(Integer.toString(newUniqueNumericSegment));
		while (traitList.containsKey(newIdBuffer.toString())) {
			newIdBuffer.delete(0, newIdBuffer.length());
			if (newUniqueNumericSegment + 1 < Integer.MAX_VALUE) newUniqueNumericSegment++; else newUniqueNumericSegment = 0;
			newIdBuffer.append(trait_element_name).append(Integer.toString(newUniqueNumericSegment));
		}

	    return newIdBuffer.toString();
	}

	/**
	 * Returns a clone holding only the traits whose ids occur as idref attributes somewhere under
	 * parent. When the list is empty, the live map itself is returned.
	 */
	protected LinkedHashMap cleanupUnusedTraits(Element parent) {
		LinkedHashMap<String, Trait> cleanedUpTraitsList;
		if (traitList.size() > 0) {
			cleanedUpTraitsList = (LinkedHashMap) traitList.clone();
			Vector usedStyleIdList = new Vector();
			getIdsUsed(usedStyleIdList, parent);
			List<Trait> traits = new ArrayList<>(cleanedUpTraitsList.values());
			for (Trait trait : traits) {
				if (!usedStyleIdList.contains(trait.getId()))
					cleanedUpTraitsList.remove(trait.getId());
			}
		} else
			cleanedUpTraitsList = traitList;
		return cleanedUpTraitsList;
	}

	/**
	 * Collects ids depth-first, children before the parent itself, and skips duplicates.
	 */
	protected List getIdsUsed(Vector usedIdList, Element parent) {

		List children = parent.getChildren();
		for (int index = 0; index < children.size(); index++) {
			Element child = (Element) children.get(index);
			getIdsUsed(usedIdList, child);
		}

		String traitId = parent.getAttributeValue(idref_attribute_name);
		if (traitId != null && !usedIdList.contains(traitId))
			usedIdList.add(traitId);

		return usedIdList;
	}

	@Override
    public void serializeIn(Element traitsElement) {
		if (traitsElement != null) {
			Trait trait;
			// Only children with the trait element name in the serializer namespace are read. A
			// null from the factory is skipped, and a repeated id replaces the earlier trait.
			List traitList = traitsElement.getChildren(trait_element_name, CJVSerializer.XMLNS);
			for (int index = 0; index < traitList.size(); index++) {
				Element styleElement = (Element) traitList.get(index);
				if ((trait = TraitFactory.produceReferenceTrait(styleElement)) != null) {
                    this.traitList.put(trait.getId(), trait);
                }
			}
		}
	}

	@Override
    public void serializeOut(Element branchRootElement, OutSerializer serializer, SerializationDirector.SerializeOutInteraction interaction) {
		Trait trait;
		Element clone;
		Iterator traits = traitList.values().iterator();
		if (interaction.shouldCleanupUnusedTraits()) {
			// Pruning scans the whole parent of the branch root, so idrefs anywhere in that tree
			// count as uses. branchRootElement must therefore have a parent element.
			Element parent = (Element) (Object) branchRootElement.getParent();
			traits = cleanupUnusedTraits(parent).values().iterator();
		}
		while (traits.hasNext()) {
			trait = (Trait) traits.next();
			// A clone is used so that the trait's own element is not moved into the output tree;
			// the namespace is applied to the clone only.
			clone = (Element) trait.getProperties().clone();
			CJVSerializer.setNamespaceRecursively(clone);
			branchRootElement.addContent(clone);
			serializer.setVersionSupportingAllFeatures(trait.getVersion().getVersion());
			serializer.setMinimumRequiredVersion(trait.getVersion().getMinimumRequiredVersion());
		}
	}

	@Override
    public Map merge(TraitDirector traitDirectorToMerge) {
		Hashtable swapMap = new Hashtable();
		Trait equivalentTrait;
		Trait mergeTrait;

        Set existingIds = traitList.keySet();
		// A director of a different class merges nothing and gets an empty map.
		if (this.getClass() == traitDirectorToMerge.getClass()) {
			Trait[] traits = traitDirectorToMerge.getTraits();
			for (int index = 0; index < traits.length; index++) {
				mergeTrait = traits[index].copy();
                // An equivalent trait maps the incoming id to the existing trait and is not added.
                // On an id clash the copy gets a new id: an incoming style0 that is already taken
                // becomes, for example, style2, and style0 maps to that copy. existingIds is the
                // live key set, so it includes traits added earlier in the same merge.
                if ((equivalentTrait = doesEquivalentTraitExist(mergeTrait)) != null) {
					swapMap.put(mergeTrait.getId(), equivalentTrait);
				} else {
					if (existingIds.contains(mergeTrait.getId())) {
						String oldId = mergeTrait.getId();
						mergeTrait.setId(getUniqueId());
						swapMap.put(oldId, mergeTrait);
					} else {
						swapMap.put(mergeTrait.getId(), mergeTrait);
					}
                    traitList.put(mergeTrait.getId(), mergeTrait);
				}
			}
		}

		return swapMap;
	}
}

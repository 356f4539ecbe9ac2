package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.Searchable;

import org.jdom.Element;

/**
 * A Trait is an additional functional ability of an entity.
 * Examples of traits would include styles, conditionals, links, etc.
 */
public interface Trait extends Comparable, Searchable
{
	/**
	 * Implementations compare property attributes rather than identity, which lets a director hand
	 * back an existing equivalent trait instead of storing a duplicate.
	 */
	@Override
	boolean equals(Object isItEqual);

	String getPropertyValue(String propertyName);

	String getId();

	void setId(String id);

	Element getProperties();

	void setPropertyValue(String propertyName, String propertyValue);

	String getDescription();

	void setDescription(String description);

	/**
	 * When linking (idref) to this trait type, use this
	 * attribute for the "extension" element.
	 *
	 * @return type Trait attribute type (ie. conditional, enable-disable, etc.)
	 */
	String getIdAttributeName();

	/**
	 * When in a serious UI as an item (ie. entities table) represent the trait with this string.
	 */
	String getResourceKey();

	/**
	 * Used by merge and entity copies; the result is stored on its own, apart from the original.
	 */
	Trait copy();

	VersionHelper getVersion();

	void searchNonEntityTrait(String findWhat, boolean caseSensitive, SearchInteraction searchInteraction, String resultPrefix);
}

/*
 * Holds one search hit on a single trait property: the controls it was found on, the trait, the
 * property key, the resource key that names the property, and the value that matched. replace
 * writes the rewritten text back onto the trait itself through SearchUtils.replace. displayValue
 * builds a localized one-line label. equals, hashCode and toString all work by reflection over
 * every field.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Trait search results store information about where a search hit occurred.
 * It contains enough information to replace the hit, if desired.
 */
public class TraitSearchResult implements SearchResult
{
	private Trait trait;
	private String propertyKey;
	private List<Control> entities;
	private String propertyNameResourceKey;
	private String value;
    private String searchResultPrefix;

	public TraitSearchResult(String searchResultPrefix, List<Control> entities, Trait trait, String propertyNameResourceKey, String property, String value)
	{
        this.searchResultPrefix = searchResultPrefix;
		this.entities = entities;
		this.propertyNameResourceKey = propertyNameResourceKey;
		this.propertyKey = property;
		this.value = value;
		this.trait = trait;
	}

	public List getControls()
	{
		return entities;
	}
	
	public String getValue()
	{
		return value;
	}

	public String getPropertyKey()
	{
		return propertyKey;
	}

	/**
	 * The text is read fresh from the trait rather than taken from the stored value field, so
	 * value keeps what was originally matched. A null or empty result leaves the property as it
	 * was and returns false.
	 */
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
    {

		String value = trait.getPropertyValue(propertyKey);

		String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);

        if (newValue != null && newValue.length() > 0)
        {
            trait.setPropertyValue(propertyKey, newValue);
            return true;
        }
        return false;
	}
	
	/**
	 * The result is the prefix, then the trait's localized name, then ": ", then the property's
	 * localized name, then " = '", the matched value and a closing quote.
	 */
	public String displayValue(LanguageInfo lookup)
	{
		return searchResultPrefix +
		lookup.getText(trait.getResourceKey()) + 
        ": " +
		lookup.getText(propertyNameResourceKey) + 
		" = '" +
		value + 
		"'";
	}

	/**
	 * Every field takes part, including the trait and the controls list, so two hits on the same
	 * property with different control lists are not equal.
	 */
	public boolean equals(Object that)
	{
		return EqualsBuilder.reflectionEquals(this, that);
	}

	public int hashCode()
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}

}

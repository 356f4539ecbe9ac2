/*
 * Stores a control's string properties and custom data through the basic storage base class, and
 * keeps the definition that describes them. The definition decides which property, if any, holds a
 * microblock path, and which non-resource properties take part in text search. A search checks
 * each searchable property value against the query and then appends the matches found by the
 * custom data. Property matches therefore always come first in the result.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage;

import com.callazo.green.addonsupport.view.control.properties.ControlProperties;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyMatch;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.SearchableCustomData;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyMatch;
import com.callazo.green.builder.foundation.search.SearchUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class SearchableControlStorage extends BasicControlStorage<SearchableCustomData> implements ControlStorageInternal<SearchableCustomData> {

    /**
     * Supplied at construction and not reassigned in this class; every microblock and search
     * method reads it.
     */
    private ControlPropertiesDefinition definition;

    public SearchableControlStorage(ControlPropertiesDefinition definition,
                                    ControlProperties properties,
                                    SearchableCustomData customData) {

        super(properties, customData);
        this.definition = definition;
    }

    @Override
    public ControlPropertiesDefinition getDefinition() {
        return definition;
    }

    public boolean supportsMicroblockPath() {
        // True only when the definition names a property to hold the path; the getter and setter
        // below make the same check.
        return definition.getMicroblockPropertyPath() != null;
    }

    public String getMicroblockPath() {
        String microblockPropertyName = definition.getMicroblockPropertyPath();
        if (microblockPropertyName == null) {
            return null;
        } else {
            // Returns the stored value of the property that the definition names, not the name
            // itself.
            return properties.getProperty(microblockPropertyName);
        }
    }

    public boolean setMicroblockPath(String microblockPath) {
        String microblockPropertyName = definition.getMicroblockPropertyPath();
        if (microblockPropertyName == null) {
            // False tells the caller that nothing was stored because this control type has no
            // property for the path.
            return false;
        } else {
            // Reports true whatever value is passed, null included, since only the presence of the
            // property name is checked.
            properties.setProperty(microblockPropertyName, microblockPath);
            return true;
        }
    }

    @NotNull
    public List<PropertyMatch> search(String forWhat, boolean caseSensitive, ResourceLookupInternal resourceLookup) {
        List<PropertyMatch> matches = new ArrayList<PropertyMatch>();

        // Only non-resource property IDs are scanned here; the factory hands the resource property
        // IDs to the custom data, which is searched below.
        for (Iterator i = definition.getNonResourcePropertyIDs().iterator(); i.hasNext();   ) {
            String propertyID = (String)i.next();

            // Properties that the definition does not mark as searchable are skipped, even when
            // their value would match.
            if (definition.isSearchable(propertyID)) {
                String propertyValue = properties.getProperty(propertyID);
                if (SearchUtils.isMatch(propertyValue, forWhat, caseSensitive)) {
                    // The match carries the description from the resource lookup instead of the
                    // raw ID, plus this storage, so a result can show a readable name and refer
                    // back to its storage.
                    String displayNameForCurrentLocale = definition.getPropertyDescription(propertyID, resourceLookup);
                    matches.add(new StandardPropertyMatch(propertyID, displayNameForCurrentLocale, this));
                }
            }
        }

        // Custom data is searched with the same query and case flag, and its matches are appended
        // after the property matches.
        List<PropertyMatch> customMatches = customData.search(forWhat, caseSensitive);
        matches.addAll(customMatches);


        // Never null; an empty list means nothing matched.
        return matches;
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
        // MULTI_LINE_STYLE puts each field, including the definition, on its own line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

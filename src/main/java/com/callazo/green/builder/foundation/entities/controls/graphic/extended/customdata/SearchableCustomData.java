/*
 * Custom data storage that can be searched. It keeps the id-to-data map inherited from
 * BasicCustomData, and on search it passes each entry's id and raw bytes to a ResourceDataSearch.
 * Every match it returns is collected into one list. Ids with no data or no bytes are skipped.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata;

import com.callazo.green.addonsupport.view.control.properties.storage.BasicCustomData;
import com.callazo.green.addonsupport.view.control.properties.storage.DataInfo;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyMatch;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ResourceDataSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SearchableCustomData extends BasicCustomData {
    /**
     * May be null; search then finds nothing.
     */
    private ResourceDataSearch resourceDataSearch;


    public SearchableCustomData(HashMap<String, DataInfo> idToDataMap, ResourceDataSearch resourceDataSearch) {
        super(idToDataMap);
        this.resourceDataSearch = resourceDataSearch;
    }


    public List<PropertyMatch> search(String forWhat, boolean caseSensitive) {
        List<PropertyMatch> matches = new ArrayList<PropertyMatch>();

        // Without a searcher no entry is visited, so the result is an empty list rather than null.
        if (resourceDataSearch != null) {
            for (String id : idToDataMap.keySet()) {
                searchSingleProperty(forWhat, caseSensitive, matches, id);
            }
        }

        return matches;
    }


    private void searchSingleProperty(String forWhat, boolean caseSensitive, List<PropertyMatch> matches, String id) {
        DataInfo data = idToDataMap.get(id);
        // An id with no DataInfo, such as those CustomDataFactory creates with null values, adds
        // no matches.
        if (data == null)
            return;

        byte[] bytes = data.getData();
        if (bytes == null)
            return;

        // A null result from the searcher is treated as no matches rather than causing an error.
        List<PropertyMatch> resourceMatches = resourceDataSearch.search(forWhat, caseSensitive, id, bytes);
        if (resourceMatches != null)
            matches.addAll(resourceMatches);
    }



    @Override
    public boolean equals(Object that) {
        // Equality, hashing and toString all work by reflection, so they take in the searcher as
        // well as the inherited stored data.
        return EqualsBuilder.reflectionEquals(this, that);
    }


    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}

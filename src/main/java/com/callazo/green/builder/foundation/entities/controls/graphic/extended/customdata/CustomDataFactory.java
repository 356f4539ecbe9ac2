/*
 * Builds a SearchableCustomData whose map holds one key per given resource id, each mapped to
 * null, so the data starts with known ids but no content.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata;

import com.callazo.green.addonsupport.view.control.properties.storage.DataInfo;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ResourceDataSearch;

import java.util.HashMap;
import java.util.Set;

public class CustomDataFactory {
    public SearchableCustomData create(Set<String> resourceIds, ResourceDataSearch resourceDataSearch) {
        HashMap<String, DataInfo> idToDataMap = new HashMap<String, DataInfo>();
        for (String resourceId : resourceIds) {
            // Null values mean searchSingleProperty skips these ids until real data is stored for
            // them.
            idToDataMap.put(resourceId, null);
        }

        return new SearchableCustomData(idToDataMap, resourceDataSearch);
    }
}

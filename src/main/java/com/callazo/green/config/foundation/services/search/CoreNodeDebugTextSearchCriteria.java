/*
 * Holds the text-search options for searching debug editors. The text, case and whole-text flags
 * go to the base criteria. A flag for starting at the current location is kept here for callers to
 * read.
 */
package com.callazo.green.config.foundation.services.search;

import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;

public class CoreNodeDebugTextSearchCriteria extends BasicTextSearchCriteria<EditorCoreNodeField>
{
    // Notice - for the debug editors, there are no specific fields types, so all fields are searched

    private boolean     searchFromCurrentLocation;


    public CoreNodeDebugTextSearchCriteria(String findWhat, boolean isCaseSensitive, boolean matchWholeText, boolean searchFromCurrentLocation)
    {
        super(findWhat, isCaseSensitive, matchWholeText);
        this.searchFromCurrentLocation = searchFromCurrentLocation;
    }

    public boolean searchFromCurrentLocation()
    {
        return searchFromCurrentLocation;
    }

    /**
     * Returns true for any field, so no field is filtered out before matching.
     */
    @Override
    public boolean shouldSearch(EditorCoreNodeField editorField)
    {
        return true;
    }
}

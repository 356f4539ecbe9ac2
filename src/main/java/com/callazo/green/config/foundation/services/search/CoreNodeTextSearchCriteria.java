/*
 * Builds the criteria for the main tree search. The text options go to the base class, and two
 * flags tell SearchEditor where to start. Eight per-type flags become a set of field types.
 * shouldSearch then passes a field only when the field reports a match against that set, so the
 * flags filter which fields are examined before any text comparison.
 */
package com.callazo.green.config.foundation.services.search;

import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

 public class CoreNodeTextSearchCriteria extends BasicTextSearchCriteria<EditorCoreNodeField>
{
    /**
     * Field types chosen by the constructor flags; never null after construction, though possibly
     * empty.
     */
    private EnumSet<CoreEditorFieldTypes>       fieldsToSearch;
    private boolean                             searchFromCurrentLocation;
    private boolean                             searchCurrentTreeOnly;


    public CoreNodeTextSearchCriteria(String findWhat, boolean isCaseSensitive, boolean matchWholeText,
                                      boolean searchFromCurrentLocation, boolean searchCurrentTreeOnly,
                                      boolean searchReferenceName, boolean searchDisplayName, boolean searchAddress,
                                      boolean searchType, boolean searchViews, boolean searchNotations, boolean searchBacnetObjectID,
                                      boolean searchOther)
    {
        super(findWhat, isCaseSensitive, matchWholeText);
        this.searchFromCurrentLocation = searchFromCurrentLocation;
        this.searchCurrentTreeOnly = searchCurrentTreeOnly;

        // Each enabled flag adds its type once; searchType maps to Definition and
        // searchBacnetObjectID maps to ObjectID. For example, if only searchDisplayName and
        // searchViews are true, the set is {DisplayName, Views}.
        List<CoreEditorFieldTypes> types = new ArrayList<CoreEditorFieldTypes>();

        if (searchReferenceName)
            types.add(CoreEditorFieldTypes.ReferenceName);

        if (searchDisplayName)
            types.add(CoreEditorFieldTypes.DisplayName);

        if (searchAddress)
            types.add(CoreEditorFieldTypes.Address);

        if (searchType)
            types.add(CoreEditorFieldTypes.Definition);

        if (searchViews)
            types.add(CoreEditorFieldTypes.Views);

        if (searchNotations)
            types.add(CoreEditorFieldTypes.Notations);

        if (searchBacnetObjectID)
            types.add(CoreEditorFieldTypes.ObjectID);

        if (searchOther)
            types.add(CoreEditorFieldTypes.Other);

        // EnumSet.copyOf rejects an empty list
        fieldsToSearch = types.isEmpty() ? EnumSet.noneOf(CoreEditorFieldTypes.class) : EnumSet.copyOf(types);
    }

    public boolean searchFromCurrentLocation()
    {
        return searchFromCurrentLocation;
    }

    public boolean searchCurrentTreeOnly()
    {
        return searchCurrentTreeOnly;
    }

    /**
     * Delegates to the field, which decides how its own type relates to the chosen set.
     */
    @Override
    public boolean shouldSearch(EditorCoreNodeField editorField)
    {
         return editorField.matchesCoreEditorFieldType(fieldsToSearch);
    }
}

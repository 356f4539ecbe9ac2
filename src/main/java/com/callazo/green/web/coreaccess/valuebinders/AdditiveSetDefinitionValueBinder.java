/*
 * Builds a set definition's map from value to display name. It starts from the base binder's
 * entries and adds one entry for each node that uses the definition.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdditiveSetDefinitionValueBinder extends SetDefValueBinder implements SetDefinitionValueBinder {

    // return all the standard entries, and append those from users that aren't already there
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        // The map keeps insertion order, so the base entries stay first and the user entries
        // follow in the order that getWhoUses iterates.
        LinkedHashMap keyValueList = super.getElements(assoc);

        //noinspection unchecked
        Map<String, CoreAssociation> users = assoc.getWhoUses();

        for (Object obj : users.keySet()) {
            CoreAssociation userAssoc = users.get(obj);
            CoreNode usingNode = userAssoc.getNode();
            String altValue = usingNode.getValueString();
            String altDisplayName = usingNode.getAttribute(CoreNode.ALT_DISPLAY_NAME, "");
            // An existing key keeps its base display name. For example, a user value "3" that is
            // already listed is skipped, and if two users share a value only the first is added; a
            // missing alt display name is stored as "".
            if (!keyValueList.containsKey(altValue)) {
                keyValueList.put(altValue, altDisplayName);
            }
        }

        return keyValueList;
    }

}

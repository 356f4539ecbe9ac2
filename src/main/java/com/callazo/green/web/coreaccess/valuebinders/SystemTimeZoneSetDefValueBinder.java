/*
 * Supplies a fixed choice list for a set-definition association: keys and labels are the same
 * strings "0" to "499", in ascending order, with no node attributes or allowed rule behind them.
 * getKeyValuePairs rebuilds the map through getElements on every call and wraps each pair, so both
 * views hold the same 500 entries.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemTimeZoneSetDefValueBinder implements NoCoreNodeSetDefinitionValueBinder, SetDefinitionValueBinder {
    @Override
    public NodeAttribute getAttributeForKey() {
        return null;
    }

    @Override
    public NodeAttribute getAttributeForDisplay() {
        return null;
    }

    @Override
    public void setAttributeForKey(NodeAttribute attrib) {
    }
    @Override
    public void setAttributeForDisplay(NodeAttribute attrib) {
    }

    @Override
    public String getAllowedRuleString() {
        return null;
    }

    @Override
    public void setAllowedRuleString(String rule) {}

    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        LinkedHashMap linkMap = new LinkedHashMap();
        // Each call builds a new map; LinkedHashMap keeps the numeric insertion order, which plain
        // string order would not give ("10" sorts before "2").
        for (int i = 0; i <500; i++) {
            linkMap.put(Integer.toString(i), Integer.toString(i));
        }
        return linkMap;
    }

    @Override
    public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
        // The association's own expression serves as the set identity.
        return assoc.getExpression();
    }

    @Override
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
        List<SetDefinitionEntry> setDefEntries = new ArrayList<SetDefinitionEntry>();
        Map<String, String> elements = getElements(setDefAssoc);
        Set<String> keySet = elements.keySet();
        for (String key : keySet) {
            setDefEntries.add(new SetDefinitionEntry(key, elements.get(key)));
        }
        return setDefEntries;
    }
}

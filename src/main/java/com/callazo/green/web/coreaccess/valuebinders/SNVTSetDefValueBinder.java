/*
 * Builds the selection of SNVT names drawn from fifteen child lists of the association node. Each
 * list's KEY attribute is a base index, and each record of node type 106 gets that base plus the
 * number in its reference name. Records whose bsnvttype is "0" are left out. The result is sorted
 * numerically with a "0" to "-" placeholder first, and getKeyValuePairs turns it into
 * SetDefinitionEntry objects in that same order.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SNVTSetDefValueBinder extends SetDefValueBinder {
    /**
     * Set at the start of each getElements call and read by processList, so it always holds the
     * node of the most recent call.
     */
    CoreNode snvtTableParent;

    /**
     * Entries follow the map's iteration order, so the "-" placeholder comes first and the rest
     * follow in ascending numeric key order.
     */
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
        List<SetDefinitionEntry> setDefEntries = new ArrayList<SetDefinitionEntry>();
        Map<String, String> elements = this.getElements(setDefAssoc);
        Set<String> keySet = elements.keySet();
        Iterator<String> iterator = keySet.iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            setDefEntries.add(new SetDefinitionEntry(key, elements.get(key)));
        }
        return setDefEntries;
    }

    //collects the SNVTs of the lists ipd_lonw_snvt0 to ipd_lonw_snvt14
    @Override
    public LinkedHashMap<String, String> getElements(SetDefinitionAssociation assoc) {
        snvtTableParent = ((CoreSetDefinitionAssociation) assoc).getNode();

        LinkedHashMap<Integer, String> defMap = new LinkedHashMap<Integer, String>();
        // Lists are processed in order 0 to 14, so a later list overwrites an earlier record that
        // computes the same index.
        for(int i=0;i<=14;i++) {
            processList(defMap, i);
        }
        return sortMap(defMap);
    }

    private void processList(LinkedHashMap<Integer, String> linkMap, int i) {
        StringBuffer buff = new StringBuffer("ipd_lonw_snvt");
        buff.append(i);

        CoreNode snvtListNode = snvtTableParent.getExpectedChild(buff.toString());
        // Each list's KEY attribute must parse as an integer; it is the offset added to each
        // record's number.
        int baseIndex = Integer.parseInt(snvtListNode.getAttribute(CoreNodeConstants.KEY));

        for (CoreNode snvt : snvtListNode.getChildrenByType((short) 106)) {
            processSnvt(snvt, baseIndex, linkMap);
        }
    }

    private void processSnvt(CoreNode snvt, int baseIndex, LinkedHashMap<Integer, String> linkMap) {
        String refName = snvt.getReferenceName();
        // The first three characters of the reference name are dropped and the rest parsed as an
        // integer, so "rec12" in a list with base 100 gets index 112.
        String numeric = refName.substring("rec".length());
        int index = baseIndex + Integer.parseInt(numeric);
        // Records whose bsnvttype value is "0" are left out; others are labelled by their
        // achnvname value.
        if (!"0".equalsIgnoreCase(snvt.getExpectedChild("bsnvttype").getValueString())) {
            linkMap.put(new Integer(index), snvt.getExpectedChild("achnvname").getValueString());
        }
    }

    private LinkedHashMap<String, String> sortMap(LinkedHashMap<Integer, String> rawMap) {
        LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
        List<Integer> orderedKeyList = new ArrayList<Integer>();

        Integer key;
        Set<Integer> keySet = rawMap.keySet();
        Iterator<Integer> keyIter = keySet.iterator();
        while(keyIter.hasNext()) {
            key = keyIter.next();
            orderedKeyList.add(key);
        }
        // Sorting the Integer keys gives numeric order, so 112 comes before 1000 even though
        // "1000" sorts first as text.
        Collections.sort(orderedKeyList);

        // The "0" placeholder goes in first; if a record also maps to index 0 it replaces the "-"
        // label but keeps the first position.
        linkMap.put("0", "-");

        Iterator valueIter = orderedKeyList.iterator();
        while(valueIter.hasNext()) {
            key = (Integer) valueIter.next();
            linkMap.put(key.toString(), rawMap.get(key));
        }
        return linkMap;
    }
}

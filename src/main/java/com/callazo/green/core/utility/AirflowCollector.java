/*
 * Groups microblock nodes into AirSource buckets keyed by the air source that feeds them. addNode
 * copies each node into this collector's session, looks up the air source for type 270 through
 * TestAndBalance, and appends the copy to the matching bucket, creating the bucket on first use.
 * One locale-aware display-path comparator orders both the buckets and the microblocks inside
 * them.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.sourcetree.TestAndBalance;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// Groups collected microblocks by the air source that feeds them.
public class AirflowCollector implements CoreNodeCollector {
    private static final CJTrace trace = new CJTrace(AirflowCollector.class);

    private CoreDataSession session;
    /**
     * Keys are the air source's dbid object; HashMap accepts a null key, which holds the single
     * bucket for microblocks whose air source was not found.
     */
    private HashMap hash = new HashMap();
    private Comparator comparator;

    public AirflowCollector(CoreDataSession session) {
        this.session = session;
        // The collator's locale comes from the operator of the session's user session.
        comparator = new DisplayPathComparator(session.getUserSession().getOperator().getUserLocale());
    }

    public void addNode(CoreNode node) throws CoreNotFoundException {
        CoreNode microblockInMySession = node.copyToOtherSession(session);
        // get the air source for the microblock
        CoreNode airSourceNode = null;
        List microblockList = null;
        if (node.getNodeType() == 270) {
            try {
                TestAndBalance tab = new TestAndBalance(node);
                // The lookup uses the incoming node, while the session copy is what gets stored. A
                // CJException leaves airSourceNode null, so the microblock still goes into the
                // null-keyed bucket; other node types skip the lookup and land there too.
                airSourceNode = tab.findAirSource();
            } catch (CJException e) {
                if (trace.detail)
                    trace.error("Air Source not found for BAF microblock at " + node.toString(), e);
            }

        }
        // Create a key, if necessary, for the air source
        Object sourceKey = null;
        if (airSourceNode != null)
            sourceKey = airSourceNode.getDbidObject();
        // find an existing AirSource object
        Object lookup = hash.get(sourceKey);
        AirSource airSource = (AirSource)lookup;
        //If not found, create and add it.
        if (airSource == null) {
            airSource = new AirSource(airSourceNode);
            hash.put(sourceKey, airSource);
        }

        // add the microblock to the air source object
        airSource.addNode(microblockInMySession);
    }

    // returns an unordered shallow-copy of the airSourceList.  If order is important (like sorted)
    // then that needs to happen by the caller or another method.
    public List getAirSourceList() {
        return new ArrayList(hash.values());
    }

    /**
     * Inner class so it can share the collector's comparator. A bucket with a source node sorts
     * ahead of one without, and two buckets with nodes are ordered by their display paths.
     */
    public class AirSource implements Comparable {
        private CoreNode sourceNode = null;
        ArrayList microblockList = null;

        public AirSource(CoreNode node) {
            this.sourceNode = node;
            microblockList = new ArrayList();
        }

        public void addNode(CoreNode node) throws CoreNotFoundException {
            microblockList.add(node);
        }

        public List getMicroblocks() {
            // Sorts the stored list in place on every call and returns that list itself, not a
            // copy.
            Collections.sort(microblockList, comparator);
            return microblockList;
        }

        public CoreNode getCoreNode() {
            return sourceNode;
        }

        public int compareTo(Object o) {
            if (((AirSource)o).getCoreNode() == null) {
                return -1;
            }
            if (getCoreNode() == null) {
                return (((AirSource)o).getCoreNode() == null ? 0 : 1);
            }
            return comparator.compare(getCoreNode(), ((AirSource)o).getCoreNode());
        }
    }


    /**
     * Compares nodes by the display path returned for Integer.MAX_VALUE; at PRIMARY strength "Ahu"
     * and "AHU" compare as equal.
     */
    private class DisplayPathComparator implements Comparator {
        private java.text.Collator collator;

        public DisplayPathComparator(Locale userLocale) {
            collator = Collator.getInstance(userLocale);
            collator.setStrength(Collator.PRIMARY);  // ignore case and accents
        }

        public int compare(Object o1, Object o2) {
            return collator.compare(((CoreNode)o1).getDisplayPath(Integer.MAX_VALUE),
                    ((CoreNode)o2).getDisplayPath(Integer.MAX_VALUE));
        }
    }

}

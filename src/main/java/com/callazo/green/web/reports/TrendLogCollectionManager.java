/*
 * Groups trend-log nodes into at most four collections, plus one overflow collection, and rejects
 * nodes it has already taken. insertNode turns a non-trend point into its trend-log child. It then
 * places the node in the first non-full collection that matches deeply, else the first that
 * matches shallowly, else a new collection, else the overflow. regroupByUnitType rebuilds the
 * grouping from the nodes already held: booleans first, then unit groups by size, then nodes
 * without units. getPaths and getMissingPaths read the result back as strings.
 */
package com.callazo.green.web.reports;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//class to arrange trendlogs in trendlog "subgraphs"/collections by utility units etc


public class TrendLogCollectionManager
{
    /**
     * Raw list of TrendLogCollection whose size is capped at four by the literal checks in
     * insertNode and regroupByUnitType.
     */
    private List collections = new ArrayList();
    /**
     * Every node insertNode accepted, overflow nodes included; regroupByUnitType clears it so that
     * reinserting the same nodes is not rejected.
     */
    private Set<CoreNode> allAdded = new HashSet<CoreNode>();
    /**
     * Overflow for nodes that fit nowhere once four collections exist; it is not in collections,
     * so getPaths leaves it out.
     */
    TrendLogCollection missing = TrendLogCollection.createAnalogCollection("any");

    /**
     * Used by regroupByUnitType as the number of nodes one unit collection is counted to hold when
     * deciding how many to create.
     */
    private static final int MAXSIZE = 4;

    /**
     * Returns true only when the node lands in one of the main collections; a failed child lookup,
     * a repeat or an overflow gives false.
     */
    public boolean insertNode(CoreNode trendLogNode)
    {
        //This is actually about some other point type, but the sub object we are interested in is a trend log.
        if (!TrendAdapter.isTrendNode(trendLogNode))
        {
            try
            {
                // The child that holds the trend log depends on the node type and, for type 211,
                // also on the parent having type 256; any other type falls back to the child named
                // trend_log.
                if (trendLogNode.getParent().getNodeType() == 256 && trendLogNode.getNodeType() == 211)
                    trendLogNode = trendLogNode.getChild("flow_input_trend");
                else if (trendLogNode.getNodeType() == 269 || trendLogNode.getNodeType() == 272)
                    trendLogNode = trendLogNode.getChild("zone_temp").getChild("trend_log");
                else if (trendLogNode.getNodeType() == 282)
                    trendLogNode = trendLogNode.getChild("loop_in_control_trendlog");
                else
                    trendLogNode = trendLogNode.getChild("trend_log");
            }
            catch (CoreNotFoundException e)
            {
                // No trend log under this point, so nothing is recorded in allAdded.
                return false;
            }
        }

        // Checked after the child lookup, so two points that resolve to the same trend log count
        // as a repeat.
        if (allAdded.contains(trendLogNode))
            return false;

        allAdded.add(trendLogNode);

        //first one
        if (collections.size() == 0)
        {
            // With nothing to match against, the first node always seeds its own collection.
            collections.add(TrendLogCollection.createCollection(trendLogNode));
            return true;
        }

        //now deep
        Iterator collectionIterator = collections.iterator();
        while (collectionIterator.hasNext())
        {
            TrendLogCollection collection = (TrendLogCollection) collectionIterator.next();
            // Full collections are skipped in both passes, so a match cannot push one past its
            // limit.
            if (!collection.isFull())
                if (collection.matchesDeep(trendLogNode))
                {
                    collection.addNode(trendLogNode);
                    return true;
                }
        }

        //now shallow
        Iterator shallowIterator = collections.iterator();
        // Reached only when no deep match succeeded, so a node that matches both ways goes to the
        // deep match.
        while (shallowIterator.hasNext())
        {
            TrendLogCollection collection = (TrendLogCollection) shallowIterator.next();
            if (!collection.isFull())
                if (collection.matches(trendLogNode))
                {
                    collection.addNode(trendLogNode);
                    return true;
                }
        }

        //still not found, so create a new one
        if (collections.size() < 4)
        {
            collections.add(TrendLogCollection.createCollection(trendLogNode));
            return true;
        }

        // Still recorded in allAdded, so a second insert of the same node returns false without
        // adding it to the overflow again.
        missing.addNode(trendLogNode);
        return false;
    }

    public void regroupByUnitType()
    {
        // Cleared first because every held node is fed through insertNode again, which would
        // otherwise reject each one as a repeat.
        allAdded.clear();
        HashMap byUnits = new HashMap(); //key=units, value=List of nodes

        List booleanTrends = new ArrayList();
        List noUnits = new ArrayList();

        populateUnitsLists(booleanTrends, byUnits, noUnits);

        // Replaced only after populateUnitsLists has read the old collections. Booleans are
        // reinserted first through normal matching, so they can take slots before any unit
        // collection exists.
        collections = new ArrayList();
        Iterator iterator = booleanTrends.iterator();
        while (iterator.hasNext())
        {
            CoreNode node = (CoreNode) iterator.next();
            insertNode(node);
        }

        // Largest unit group first, so when the four-slot cap is reached, the smaller groups are
        // the ones left without a collection of their own; ties keep HashMap iteration order.
        List values = new ArrayList(byUnits.values());
        Collections.sort(values, new Comparator()
                         {
                             public int compare(Object o1, Object o2)
                             {
                                 int size1 = ((List) o1).size();
                                 int size2 = ((List) o2).size();

                                 if (size1 < size2) return 1;
                                 if (size1 > size2) return -1;
                                 return 0;
                             }

                         });

        Iterator iterator2 = values.iterator();

        while (iterator2.hasNext())
        {
            List list = (List) iterator2.next();
            int numTrendsWithUnit = list.size();
            CoreNode node = (CoreNode) list.get(0);
            String units = TrendLogCollection.extractUnits(node);

            // One empty collection per MAXSIZE nodes while fewer than four exist. Example: 6 nodes
            // with the same units count 6, then 2, then -2, giving two collections; 4 nodes give
            // one.
            while (numTrendsWithUnit >= 1 && collections.size() < 4)
            {
                collections.add(TrendLogCollection.createAnalogCollection(units));
                numTrendsWithUnit -= MAXSIZE;
            }
        }

        // Nodes are inserted only after all empty unit collections exist, so the deep and shallow
        // matching can find them.
        Iterator iterator3 = values.iterator();
        while (iterator3.hasNext())
        {
            List list = (List) iterator3.next();
            Iterator untypedIterator = list.iterator();
            while (untypedIterator.hasNext())
            {
                CoreNode node = (CoreNode) untypedIterator.next();
                insertNode(node);
            }
        }

        Iterator unassignedIterator = noUnits.iterator();
        while (unassignedIterator.hasNext())
        {
            CoreNode node = (CoreNode) unassignedIterator.next();

            // Each node without units gets a collection to itself while slots remain; after that
            // it goes through insertNode and may match or overflow.
            if (collections.size() < 4)
            {
                TrendLogCollection nullCollection = TrendLogCollection.createAnalogCollection(null);
                nullCollection.addNode(node);
                collections.add(nullCollection);
            }

            else
                insertNode(node);
        }
    }

    /**
     * Splits every node in the current collections into booleans, per-unit lists and nodes without
     * units. The return value counts the non-boolean nodes, including those without units.
     */
    private int populateUnitsLists(List booleanTrends, HashMap byUnits, List noUnits)
    {
        int numberOfAnalog = 0;
        Iterator iterator3 = collections.iterator();
        while (iterator3.hasNext())
        {
            TrendLogCollection collection = (TrendLogCollection) iterator3.next();
            Iterator untypedIterator = collection.getIterator();
            while (untypedIterator.hasNext())
            {
                CoreNode node = (CoreNode) untypedIterator.next();

                if (TrendLogCollection.isTrendBoolean(node))
                {
                    booleanTrends.add(node);
                    continue; //boolean
                }
                String units = TrendLogCollection.extractUnits(node);

                List nodesWithUnits;
                if (units == null)
                    noUnits.add(node);

                else
                {
                    nodesWithUnits = (List) byUnits.get(units);
                    if (nodesWithUnits == null)
                    {
                        nodesWithUnits = new ArrayList();
                        byUnits.put(units, nodesWithUnits);
                    }
                    nodesWithUnits.add(node);
                }
                numberOfAnalog++;
            }
        }
        return numberOfAnalog;
    }

    public List getSubgraphs()
    {
        return collections;
    }

    //paths of all collections, separated by semicolons
    public String getPaths()
    {
        // The separator goes only between entries: collections yielding "a" and "b" give "a;b",
        // and no collections give "".
        StringBuffer buff = new StringBuffer();
        Iterator iter = collections.iterator();

        while (iter.hasNext())
        {
            if (buff.length() > 0)
                buff.append(";");

            buff.append(((TrendLogCollection) iter.next()).getPaths());
        }

        return buff.toString();
    }

    public String getMissingPaths()
    {
        // Only the overflow nodes, which getPaths leaves out.
        return missing.getPaths();
    }
}

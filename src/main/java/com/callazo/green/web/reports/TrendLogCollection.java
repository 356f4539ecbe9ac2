/*
 * Groups up to four trend-log nodes of one kind: digital nodes, or analog nodes that share a units
 * key. createCollection takes the kind and units from its first node and adds that node. Callers
 * check matches or matchesDeep and isFull before adding more nodes. getPaths joins the nodes'
 * trend paths for use as one comma-separated value.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrendLogCollection
{
    private static final CJTrace trace = new CJTrace(TrendLogCollection.class);

    /**
     * false means analog and true means digital. It is compared directly with isTrendBoolean.
     */
    private boolean type;
    private static final boolean ANALOG = false;
    private static final boolean DIGITAL = true;
    private static final int MAXSIZE = 4;
    /**
     * Null for digital collections, and for analog ones whose first node had no units and no fixed
     * range.
     */
    private String unitKey;

    private List logList = new ArrayList();

    private TrendLogCollection(boolean type, String unit)
    {
        this.type = type;
        this.unitKey = unit;
    }

    public static TrendLogCollection createAnalogCollection(String unit)
    {
        return new TrendLogCollection(ANALOG, unit);
    }

    public static TrendLogCollection createDigitalCollection()
    {
        return new TrendLogCollection(DIGITAL, null);
    }

    public static TrendLogCollection createCollection(CoreNode trendLogNode)
    {
        TrendLogCollection collection = null;

        if(isTrendBoolean(trendLogNode))
        {
            collection = TrendLogCollection.createDigitalCollection();
        }
        else
        {
            collection = TrendLogCollection.createAnalogCollection(TrendLogCollection.extractUnits(trendLogNode));
        }

        collection.addNode(trendLogNode);

        return collection;
    }

    /**
     * Uses equality, which works because addNode never adds past MAXSIZE.
     */
    public boolean isFull()
    {
        return (logList.size() == MAXSIZE);
    }

    // adds the node unless the collection is full; always returns null
    public CoreNode addNode(CoreNode trendLogNode)
    {
        CoreNode retVal = null;

        if(!isFull())
        {
            // Appends at the end, keeping the nodes in insertion order for getIterator and
            // getPaths.
            logList.add(logList.size(),trendLogNode);
        }

        return retVal;
    }

    public Iterator getIterator()
    {
        return logList.iterator();
    }

    /**
     * Compares only digital against analog. It ignores units.
     */
    public boolean matches(CoreNode trendLogNode)
    {
        return (type == isTrendBoolean(trendLogNode));
    }

    /**
     * Digital nodes match any digital collection. Analog nodes need equal units ignoring case, for
     * example "degF" matches "DEGF", or units that are null on both sides. A null on only one side
     * does not match.
     */
    public boolean matchesDeep(CoreNode trendLogNode)
    {
        if(matches(trendLogNode))
        {
            boolean retVal = false;

            boolean isBoolean = isTrendBoolean(trendLogNode);

            if(type == isBoolean)
            {
                if(isBoolean)
                {
                    retVal = true;// digital, don't have units
                } else 
                {
                    String units = extractUnits(trendLogNode);

                    if(unitKey == null)
                    {
                        retVal = (units == null);
                    } 
                    else if(units != null)
                    {
                        retVal = unitKey.equalsIgnoreCase(units);
                    }
                }
            }
            return retVal;
        } 
        return false;
    }



    /**
     * True only when the adapter reports trend type 1. An adapter error counts as false, so the
     * node is treated as analog.
     */
    public static boolean isTrendBoolean(CoreNode node)
    {
        boolean isBoolean;

        try
        {
            isBoolean = (TrendAdapter.getMyAdapter(node).getTrendType() == 1);

        } catch (CJException e)
        {
            isBoolean = false;
        }

        return isBoolean;
    }

    // units of the parent point, or else the fixed vertical range of a non-boolean trend
    public static String extractUnits(CoreNode node)
    {
        String retVal = null;

        CoreNode parent = node.getParent();

        // Only a parent in category 64 that has a units child is consulted.
        if (parent.isInCategory(64) && parent.hasChild("units"))
        {
            try
            {
                CoreNode unitsNode = parent.getChild("units");

                // An uploaded units child is refreshed before its value is read.
                if (unitsNode.getBooleanAttribute(CoreNode.IS_UPLOADED))
                {
                    unitsNode.makeFresh(1);
                }

                retVal = parent.getChild("units").getValueString();
            } catch (CJException e)
            {
                // A read failure is logged, and the code falls back to the trend's vertical range
                // below.
                trace.error(e.getMessage());
                retVal = null;
            }
        }

        // With no units, a non-boolean trend with a fixed scale uses its range as the key, joined
        // with a hyphen, for example minimum 0 and maximum 100 give "0" + "-" + "100". An
        // auto-scaled trend, or an adapter error, leaves the result null.
        if(retVal == null)
        {
            if(!isTrendBoolean(node))
            {
                try
                {
                    TrendAdapter adapter = TrendAdapter.getMyAdapter(node);

                    if(!adapter.isVerticalAutoScaled())
                    {
                        retVal = adapter.getVerticalMinimum()  + "-" + adapter.getVerticalMaximum();
                    }
                } catch (CJException e)
                {
                }
            }
        }

        return retVal;
    }

    public String getPaths()
    {
        StringBuffer buff = new StringBuffer();
        Iterator iter = this.getIterator();

        while(iter.hasNext())
        {
            if(buff.length() > 0)
            {
                buff.append(",");
            }

            // Each node gives its path plus "/~trend", for example "/a/b/~trend", and entries are
            // joined with commas and no spaces.
            buff.append(((CoreNode)iter.next()).getPath() + "/~trend");
        }

        return buff.toString();
    }

}

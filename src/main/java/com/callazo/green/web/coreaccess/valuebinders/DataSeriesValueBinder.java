package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * Binder that reports facts about the data series feeding a trend graph, selected by one of the
 * SERIES_ constants below.
 */
public class DataSeriesValueBinder extends ValueBinder
{

    public static final int SERIES_NAME = 0;
    public static final int SERIES_NAME_DEFAULT = 2;
    public static final int SERIES_HAS_STATE = 1;
    public static final int SERIES_BINARY_ACTIVE = 3;
    public static final int SERIES_BINARY_INACTIVE = 4;

    private int type = 0;

    /**
     * Creates a {@link DataSeriesValueBinder} instance from the specified arguments.
     * This binder returns information related to the data series beneath the ~Trend, depending
     * on what value you pass in the the type parameter.
     *
     * @param type Tell the type of information we need to return on the data series.
     */
    public DataSeriesValueBinder(int type)
    {
        this.type = type;
    }


    /**
     * Creates a {@link ValueBinder} instance from the specified arguments.
     * This takes the <code>args</code> parameters which tells us what kind of data series data we return.
     *
     * @param type Tell the type of information we need to return on the data series.
     */
    public DataSeriesValueBinder(String[] type)
    {
        // Only the first argument is read; it must parse as an integer, otherwise
        // NumberFormatException is thrown.
        this.type = Integer.parseInt(type[0]);
    }

// ------------------------------------------------------------------------
// Implementation
// ------------------------------------------------------------------------

    private final static CJTrace trace = new CJTrace(DataSeriesValueBinder.class);

    @Override
    public void setValue(Association assoc, String value)
    {
    }


    /**
     * Returns the display value of a trendlogs data source based on the node's name attribute.
     * @param assoc The association whose value we want
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        String value = null;
        try
        {
            CoreAssociation coreAssoc = (CoreAssociation) assoc;
            CoreNode tildaTrendNode = coreAssoc.getNode();
            // Walks up from the association's node until a node of type 35 is found; if none is
            // found before the root, the result stays null.
            do
            {
                if (tildaTrendNode.getNodeType() == 35)
                {
                    // The data source is read from the association's own node, not from the type
                    // 35 node that the walk found.
                    String pathToTrendLog = coreAssoc.getNode().getChild("data_source").getValueString();
                    if (pathToTrendLog == null || pathToTrendLog.length() < 1)
                    {
                        return null;
                    }
                    // An empty data source never reaches here because the check above returns null
                    // first, so the empty-path exception in the helper is not raised from this
                    // call.
                    CoreNode trendLogNode = getTrendLogFromDataSource(pathToTrendLog, tildaTrendNode);

                    CoreNode pointNode = null;
                    // The point is the trend log's parent when that parent is in category 64,
                    // otherwise the trend log itself if it is a trend node; otherwise it stays
                    // null.
                    if (trendLogNode.getParent().isInCategory(64))
                        pointNode = trendLogNode.getParent();
                    else if (TrendAdapter.isTrendNode(trendLogNode))
                        pointNode = trendLogNode;
                    
                    // SERIES_NAME is handled before the null-point check, so a name can still be
                    // produced when no point was resolved.
                    if (type == SERIES_NAME)
                    {
                        if (trendLogNode != null)
                        {
                            value = getSeriesName(coreAssoc.getNode(), trendLogNode);
                        }
                    }
                    else if (pointNode == null)
                    {
                        return null;
                    }
                    else if (type == SERIES_NAME_DEFAULT)
                    {
                        if (trendLogNode.getParent().isInCategory(64))
                            value = trendLogNode.getParent().getDisplayName();
                        else if (TrendAdapter.isTrendNode(trendLogNode))
                            value = trendLogNode.getDisplayName();
                    }
                    else if (type == SERIES_BINARY_ACTIVE)
                    {
                        value = getStateText(pointNode, "active");
                    }
                    else if (type == SERIES_BINARY_INACTIVE)
                    {
                        value = getStateText(pointNode, "inactive");
                    }
                    else
                    {
                        if (pointNode.hasChild("state_text"))
                        {
                            value = "true";
                        }
                        else
                        {
                            value = "false";
                        }
                    }

                    break;
                }
                else
                {
                    //keep going up the tree looking for a Trend node
                    tildaTrendNode = tildaTrendNode.getParent();
                }
            }
            while (tildaTrendNode != null);

        }
        catch (CJException ex)
        {
            // Core failures are logged and swallowed, so the caller gets whatever value was set
            // before the failure, usually null.
            trace.error("Problem getting the display value for a trends datasource", ex);
        }
        return value;
    }

    /**
     * Resolves a data source path to a trend log node. "." means the parent of locnode; any other
     * path is evaluated relative to that parent, or relative to the grandparent when the parent is
     * the reports node.
     */
    private CoreNode getTrendLogFromDataSource(String dataSource, CoreNode locnode) throws CoreExpressionException
    {
        CoreNode trendlognode;
        if (dataSource.equals(""))
        {
            throw new CoreExpressionException("The datasource path for subgraph cannot be empty.");
        }
        else if (dataSource != null && !dataSource.equals("."))
        {
            if (locnode.getParent().getReferenceName().equals(RefName.REPORTS.toString()))
                trendlognode = locnode.getParent().getParent().evalToNode(dataSource);
            else
                trendlognode = locnode.getParent().evalToNode(dataSource);
            // Nodes of type 269 or 272 are redirected to their zone_temp/trend_log child.
            if (trendlognode.getNodeType() == 269 || trendlognode.getNodeType() == 272)
            {
                trendlognode = trendlognode.evalToNode("zone_temp/trend_log");
            }
            else if (!TrendAdapter.isTrendNode(trendlognode) && trendlognode.isInCategory(64))
                trendlognode = trendlognode.evalToNode("trend_log");
        }
        else
        {
            trendlognode = locnode.getParent();
        }
        return trendlognode;
    }

    /**
     * Gets the state text values attached to point from the given node.
     * @param trendlognode Node that has a state text node as a sibling.
     * @param type Either "active" or "inactive".
     * @return String Value of state text attribute. Otherwise, null.
     */
    private String getStateText(CoreNode  trendlognode, String type)
    {
        CoreNode statenode = null;
        CoreNode tempnode = trendlognode.getParent();
        try
        {
            // A state_text node under the parent takes precedence over one under the node itself.
            if (tempnode.hasChild("state_text"))
                statenode = tempnode.getChild("state_text");
            else if (trendlognode.hasChild("state_text"))
                statenode = trendlognode.getChild("state_text");
            // A display name on the active_text or inactive_text node wins over its stored value
            // string.
            if (statenode != null && statenode.hasChild(type + "_text"))
                if (statenode.getChild(type + "_text").hasAttribute(CoreNode.DISPLAY_NAME))
                    return (statenode.getChild(type + "_text").getDisplayName());
                else
                    return (statenode.getChild(type + "_text").getValueString());
            else
                return null;
        }
        catch (Exception ex1)
        {
            trace.error("Could not get StateText values because: " + ex1.toString());
            return null;
        }
    }

    /**
     * Gets the name to be used for a series.
     * @param seriesnode Node directly under the trend.
     * @param trendlognode The trend log feeding the series OR trend itself.
     * @return String Default name to be used for series.
     */
    private String getSeriesName(CoreNode seriesnode, CoreNode trendlognode)
    {
        String seriesName = "";
        CoreNode tempnode = trendlognode.getParent();
        try
        {
            // The series node's own display name wins; the point name, or the trend name, is used
            // only when that is null or empty.
            if (seriesnode != null)
                seriesName = seriesnode.getDisplayName();
            if (seriesName == null || seriesName.equals(""))
            {
                if (tempnode.isInCategory(64))
                    seriesName = tempnode.getDisplayName();
                else if (TrendAdapter.isTrendNode(trendlognode))
                    seriesName = trendlognode.getDisplayName();
            }
        }
        catch (Exception ex1)
        {
            trace.error("Could not get Series name  because: ", ex1);
        }
        // Never returns null; a failed or missing lookup gives an empty string.
        if (seriesName == null)
            return "";
        else
            return seriesName;
    }

}

/*
 * Helpers for a copy operation driven by request parameters. They read which copy categories,
 * reports and trend graphs were selected, resolve those ids to report nodes under a source node,
 * and test whether a node or its subtree has a default trends action. Selection parameters count
 * only when their value is "true" in any case. The list-returning methods give null rather than an
 * empty list when nothing matches.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class GlobalCopy
{
    private static final String REPORTPREFIX = "reportprimitive_";
    private static final String TRENDPREFIX = "trendgraphprimitive_";

    public static boolean checkChildrenForDefaultTrends(CoreNode node)
    {
        boolean result = false;
        // Walks the children in category 16 depth first and stops at the first node, at any depth,
        // whose action set has a default "trends" action for "lvl5".
        List treeViewableChildren = node.getChildrenByCategory(16);
        for(Iterator iterator = treeViewableChildren.iterator(); !result && iterator.hasNext();)
        {
            CoreNode cNode = (CoreNode)iterator.next();
            if((new ActionSetFileManager(cNode)).getDefaultActionInfo("trends", "lvl5") != null)
                result |= true;
            else
                result |= checkChildrenForDefaultTrends(cNode);
        }

        return result;
    }

    public static boolean checkForDefaultTrends(CoreNode node, WebBrowserSession us)
    {
        boolean hasDefault = false;
        // A node in category 8192 is judged by its subtree; any other node is judged by the facets
        // that the current facet's parent action offers at its location.
        if(node.isInCategory(8192))
            hasDefault = checkChildrenForDefaultTrends(node);
        else
        {
            // The default-view flag is read through a manager for the session's current tree
            // location, not for the node being checked.
            ActionSetFileManager fm = new ActionSetFileManager(us.getCurrentTreeLocation());
            try
            {
                ActionLocation location = new ActionLocation(node);
                List siblingTrendFacets = us.getLocationObject().getCurrentFacet().getParentActionInstance().getFacets(location);
                for(Iterator iterator = siblingTrendFacets.iterator(); iterator.hasNext();)
                {
                    Facet facet = (Facet)iterator.next();
                    if("true".equalsIgnoreCase(fm.getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, facet.getActionInfo())))
                    {
                        hasDefault = true;
                        break;
                    }
                }

            }
            catch(InvalidLocationException invalidlocationexception) { }
        }

        return hasDefault;
    }

    public static List getCloneParameterSettings(HttpServletRequest req)
    {
        ArrayList list = new ArrayList();
        // Each parameter whose name parses as a CopyCategory and whose value is "true" is
        // collected. Names that do not parse throw CJDataValueException and are skipped, so
        // unrelated parameters do no harm.
        Enumeration en = req.getParameterNames();
        do
        {
            if(!en.hasMoreElements())
                break;
            String key = (String)en.nextElement();
            try
            {
                CopyCategory copyCat = CopyCategory.fromString(key);
                String value = req.getParameter(key);
                if(value != null && value.equalsIgnoreCase("true"))
                    list.add(copyCat);
            }
            catch(CJDataValueException e) { }
        } while(true);
        return list.size() <= 0 ? ((List) (null)) : list;
    }

    public static List getReportsAndGraphs(HttpServletRequest req)
    {
        ArrayList list = new ArrayList();
        // Example: with reports=true, trend_graphs absent, reportprimitive_a=TRUE and
        // trendgraphprimitive_b=true, only "reportprimitive_a" is returned, because the trend
        // switch is off.
        boolean hasTrends = areTrendGraphsCopied(req);
        boolean hasReports = areReportsCopied(req);
        Enumeration en = req.getParameterNames();
        do
        {
            if(!en.hasMoreElements())
                break;
            String key = (String)en.nextElement();
            // The two switch parameters are never collected themselves.
            if(!key.equals("trend_graphs") && !key.equals("reports"))
            {
                boolean addThisOne = false;
                if(key.indexOf("reportprimitive_") == 0 && hasReports)
                    addThisOne = true;
                else
                if(key.indexOf("trendgraphprimitive_") == 0 && hasTrends)
                    addThisOne = true;
                if(addThisOne)
                {
                    String value = req.getParameter(key);
                    if(value != null && value.equalsIgnoreCase("true"))
                        list.add(key);
                }
            }
        } while(true);
        return list.size() <= 0 ? ((List) (null)) : list;
    }

    private static List getPrefixedNodes(List primIds, CoreNode srcNode, String prefix)
    {
        // Only ids that start with the prefix are used; the rest of the id is a ref name looked up
        // under the source node's REPORTS child, so "reportprimitive_sales" looks for a child
        // named "sales". Names that are not found are skipped. The result is null when there is no
        // REPORTS child, primIds is null, or nothing resolved.
        ArrayList results = new ArrayList();
        if(srcNode.hasChild(RefName.REPORTS) && primIds != null)
        {
            Iterator iter = primIds.iterator();
            do
            {
                if(!iter.hasNext())
                    break;
                try
                {
                    String id = (String)iter.next();
                    int index = id.indexOf(prefix);
                    if(index == 0)
                    {
                        String refName = id.substring(prefix.length());
                        CoreReportNode node = (CoreReportNode)srcNode.getChild(RefName.REPORTS).getChild(refName);
                        results.add(node);
                    }
                }
                catch(CoreNotFoundException e) { }
            } while(true);
        }
        return results.size() <= 0 ? ((List) (null)) : results;
    }

    public static List getReportNodes(List primIds, CoreNode srcNode)
    {
        return getPrefixedNodes(primIds, srcNode, "reportprimitive_");
    }

    public static List getTrendGraphNodes(List primIds, CoreNode srcNode)
    {
        // Trend graph ids are resolved under the same REPORTS child as reports.
        return getPrefixedNodes(primIds, srcNode, "trendgraphprimitive_");
    }

    public static boolean areTrendGraphsCopied(HttpServletRequest req)
    {
        return areItemsCopied(req, "trend_graphs");
    }

    public static boolean areReportsCopied(HttpServletRequest req)
    {
        return areItemsCopied(req, "reports");
    }

    public static boolean areEmbeddedTrendsCopied(HttpServletRequest req)
    {
        // Unlike areAllEmbeddedTrendsCopied, this is true whenever the parameter is present,
        // whatever its value, even an empty one.
        return req.getParameter("embedded_trends") != null;
    }

    public static boolean areAllEmbeddedTrendsCopied(HttpServletRequest req)
    {
        return areItemsCopied(req, "embedded_trends");
    }

    private static boolean areItemsCopied(HttpServletRequest req, String key)
    {
        // True only for the value "true" in any case; a missing parameter or a null key gives
        // false.
        boolean retVal = false;
        if(key != null)
        {
            String val = req.getParameter(key);
            if(val != null && val.equalsIgnoreCase("true"))
                retVal = true;
        }
        return retVal;
    }
}

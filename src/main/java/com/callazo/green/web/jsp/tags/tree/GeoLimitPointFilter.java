/*
 * Hides some child nodes under specific parents, and two constructor flags can reveal part of
 * them. Objects that are not core entries pass, and so do nodes whose parent matches none of the
 * listed cases. A child whose parent is in category 8192 or has one of nine listed types passes in
 * two cases: it is of type 256 and either flag is set, or it is of one of eight other listed types
 * and the analog flag is set. Any other such child is hidden.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeGeoNodeFilter;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class GeoLimitPointFilter implements Predicate
{
    NavigationTreeGeoNodeFilter geoFilter = new NavigationTreeGeoNodeFilter();
    /**
     * Both flags start false, so the no-argument constructor hides every child of a qualifying
     * parent.
     */
    boolean showMultiWithAnalogChildren = false;
    boolean showMultiWithBinaryChildren = false;

    public GeoLimitPointFilter(){ }
    public GeoLimitPointFilter(boolean showMultiWithAnalogChildren, boolean showMultiWithBinaryChildren)
    {
        this.showMultiWithAnalogChildren = showMultiWithAnalogChildren;
        this.showMultiWithBinaryChildren = showMultiWithBinaryChildren;
    }
    public boolean evaluate(Object o)
    {
        if (o instanceof CoreDataEntry)
        {
            CoreNode node = ((CoreDataEntry) o).getCoreNode();
            // The node's parent is read without a null check, so core entries passed in must have
            // a parent.
            if (node.getParent().isInCategory(8192) || node.getParent().getNodeType() == 256 ||
                node.getParent().getNodeType() == 269 || node.getParent().getNodeType() == 272 ||
                node.getParent().getNodeType() == 273 || node.getParent().getNodeType() == 289 ||
                node.getParent().getNodeType() == 270 || node.getParent().getNodeType() == 274 ||
                node.getParent().getNodeType() == 277 || node.getParent().getNodeType() == 282)
                {
                    // For example, a type-256 child passes when either flag is true, while a
                    // type-269 child needs showMultiWithAnalogChildren.
                    if (node.getNodeType() == 256)
                        return showMultiWithAnalogChildren || showMultiWithBinaryChildren ;
                    else if (node.getNodeType() == 269 || node.getNodeType() == 272 ||
                             node.getNodeType() == 273 || node.getNodeType() == 289 ||
                             node.getNodeType() == 270 || node.getNodeType() == 274 ||
                             node.getNodeType() == 277 || node.getNodeType() == 282)
                        return showMultiWithAnalogChildren;
                    else
                        return false;
                }
            else
            {
                return true;
            }
        }
        else
            return true;
    }

}

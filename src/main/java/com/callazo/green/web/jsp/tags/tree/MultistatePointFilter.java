/*
 * Accepts objects that are not core data entries, and accepts core entries only when the node type
 * is 217, 218 or 219.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class MultistatePointFilter implements Predicate
{
    public boolean evaluate(Object o)
    {
        if (o instanceof CoreDataEntry)
        {
            CoreDataEntry de = (CoreDataEntry) o;
            int type = de.getCoreNode().getNodeType();
            return type == 217 || type == 218 || type == 219;
        }
        else return true;
    }

}

/*
 * Applies the same rule as BinaryPointFilter: objects that are not core entries pass, and core
 * entries pass only when their node type is one of the same eight codes.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class BinaryPointViewableFilter implements Predicate
{
    public boolean evaluate(Object o)
    {
        if (o instanceof CoreDataEntry)
        {
            CoreDataEntry de = (CoreDataEntry) o;
            int type = de.getCoreNode().getNodeType();
            // The code list matches BinaryPointFilter's but is a separate copy.
            return (type == 214 || type == 215 || type == 216 ||
                    type == 286 || type == 249 || type == 250 ||
                    type == 251 || type == 610);
        }
        else return true;
    }

}

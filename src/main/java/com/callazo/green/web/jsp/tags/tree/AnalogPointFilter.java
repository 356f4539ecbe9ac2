/*
 * Accepts any object that is not a core data entry, and accepts a core data entry only when its
 * node type is one of sixteen listed codes, for use wherever a commons-collections Predicate is
 * expected.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class AnalogPointFilter implements Predicate
{
    public boolean evaluate(Object o)
    {
        // Other object types return true, so this filter only narrows core entries.
        if (o instanceof CoreDataEntry)
        {
            CoreDataEntry de = (CoreDataEntry) o;
            int type = de.getCoreNode().getNodeType();
            return (type == 211 || type == 212 || type == 213 ||
                 type == 217 || type == 218 || type == 219 || type == 287 ||
                 type == 241 || type == 242 || type == 243 || type == 244 ||
                 type == 245 || type == 246 || type == 247 || type == 248 || type == 609 );
        }
        else return true;
    }

}

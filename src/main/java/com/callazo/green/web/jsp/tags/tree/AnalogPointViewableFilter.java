/*
 * Works like AnalogPointFilter but accepts twenty node type codes: the same sixteen plus four
 * more. Entries that are not core data entries always pass.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class AnalogPointViewableFilter implements Predicate
{
    public boolean evaluate(Object o)
    {
        if (o instanceof CoreDataEntry)
        {
            CoreDataEntry de = (CoreDataEntry) o;
            int type = de.getCoreNode().getNodeType();
            // This list is its own copy, separate from AnalogPointFilter's, so editing one does
            // not change the other.
            return (type == 211 || type == 212 || type == 213 ||
                    type == 217 || type == 218 || type == 219 || type == 287 ||
                    type == 241 || type == 242 || type == 243 || type == 244 ||
                    type == 245 || type == 246 || type == 247 || type == 248 || type == 609 ||
                    type == 273 || type == 289 || type == 282 || type == 274 );
        }
        else return true;
    }

    
}

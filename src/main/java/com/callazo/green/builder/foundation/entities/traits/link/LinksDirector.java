/*
 * Collects the link traits held in the inherited traitList map and returns them as de-duplicated
 * lists, one for ordinary link types and one for add-on types. Both getters walk the map values in
 * iteration order. They keep a link only when its type attribute names a type of the matching
 * enum, and drop it when a link with the same path is already kept.
 */
package com.callazo.green.builder.foundation.entities.traits.link;

import com.callazo.green.builder.foundation.entities.traits.TraitDirectorAbstract;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LinksDirector extends TraitDirectorAbstract
{

    /**
     * Passes the same id attribute name that Link.getIdAttributeName returns.
     */
    public LinksDirector()
    {
        super("link-idref", "link");
    }

    public List getUniqueLinks()
    {
        List uniqueLinks = new Vector();
        Iterator interator = traitList.values().iterator();
        Link link;
        while(interator.hasNext())
        {
            // Every value in traitList is cast to Link, so a value of any other type throws
            // ClassCastException.
            link = (Link)interator.next();
            if (Link.LinkType.isLinkType(link.getTypeValue()))
            {
                // The first link with a given path wins: with A and B both at "/home" and C at
                // "/about", visited in that order, the result is [A, C]. Links whose type is null
                // were already left out by the check above.
                if (findSimilarLink(link, uniqueLinks) == null)
                {
                    uniqueLinks.add(link);
                }//else do nothing
            }//else do nothing
        }
        return uniqueLinks;
    }

    public List getUniqueAddOnLinks()
    {
        List uniqueLinks = new Vector();
        Iterator interator = traitList.values().iterator();
        Link link;
        while(interator.hasNext())
        {
            link = (Link)interator.next();
            if (Link.AddOnLinkType.isAddOnLinkType(link.getTypeValue()))
            {
                if (findSimilarLink(link, uniqueLinks) == null)
                {
                    uniqueLinks.add(link);

                }//else do nothing
            }//else do nothing
        }
        return uniqueLinks;
    }

    /**
     * Returns the first list entry that is a different object with an equal path, or null. Entries
     * are compared by path alone, ignoring scope, action and the other attributes.
     */
    protected Link findSimilarLink(Link soughtLink, List linksList)
    {
        Link equivalent = null;

        Iterator iterator = linksList.iterator();
        while(iterator.hasNext() && equivalent == null)
        {
            // Resetting to null on a mismatch keeps the loop going; it ends at the first match.
            equivalent = (Link)iterator.next();
            //if this is the same link or not the same link values
            if (equivalent == soughtLink ||
                !equivalent.getLinkValue().equals(soughtLink.getLinkValue()))
            {
                equivalent = null;
            }
        }

        return equivalent;
    }//end findSimilarLink
}

/*
 * Drops each child whose reference name appears in a filter list, then sorts the survivors by a
 * display attribute taken from the first survivor. getChildren skips filtering and sorting
 * entirely when the filter list is empty. The static helper counts the filtered children of the
 * node at a path.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NameFilteredSetDefValueBinder extends SetDefValueBinder {
    /**
     * Holds the reference names to exclude; matching uses the list's contains, so names must be
     * equal strings.
     */
    List filterList = null;

    public NameFilteredSetDefValueBinder()
    {
        filterList = new ArrayList();
    }
    public NameFilteredSetDefValueBinder(String[] nodeRefNamesToFilter)
    {
        // Arrays.asList gives a fixed-size view of the array and throws NullPointerException on a
        // null array, which is why the static helper picks the no-argument constructor for null.
        filterList = Arrays.asList(nodeRefNamesToFilter);
    }

    @Override
    public List getChildren(SetDefinitionAssociation assoc)
    {
        List allChildren = super.getChildren(assoc);
        // An empty filter returns the superclass list as is, without the re-sort done in
        // getFilteredChildren.
        if (filterList == null || filterList.size() == 0)
            return allChildren;

        return getFilteredChildren(allChildren);
    }
    private List getFilteredChildren(List allChildren)
    {
        List filteredChildren = new ArrayList(allChildren.size());
        Iterator iterator = allChildren.iterator();
        while (iterator.hasNext())
        {
            CoreNode nextChild = (CoreNode) iterator.next();
            // Example: filter {"a"} with children named a, b, c keeps b and c.
            if (!filterList.contains(nextChild.getReferenceName()))
                filteredChildren.add(nextChild);
        }
        CoreNode firstChild = null;
        // firstChild stays null when every child was filtered out, so the sort attribute is then
        // looked up with null.
        if (filteredChildren != null && filteredChildren.size() > 0)
            firstChild = (CoreNode) filteredChildren.get(0);
        CoreNode.sortByAttribute(filteredChildren, getDefaultDisplayAttribute(firstChild));
        return filteredChildren;
    }
    public static int getFilteredChildrenListSize(String nodePath, String[] filterValues)
    {
        int count = 0;
        NameFilteredSetDefValueBinder binder = null;
        if (filterValues != null)
            binder = new NameFilteredSetDefValueBinder(filterValues);
        else
            binder = new NameFilteredSetDefValueBinder();
        try
        {
            // This calls getFilteredChildren directly, so with no filter values every child is
            // counted and still sorted.
            count = binder.getFilteredChildren(
                CoreDataSession.getRootSession().getRoot().evalToNode(nodePath).getChildren()
            ).size();
        }
        catch (CoreExpressionException e)
        {
            // ignore this
        }
        // Stays 0 when evaluating the path throws CoreExpressionException.
        return count;
    }
}

package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.util.ComparatorLocationSorter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link LocationSorter} that uses a {@link Comparator<CoreNode>}
 * This is used in a very special edge-case to make Equipment/Area sort mixed trees consistently within the server,
 * whereas normally those sort orders are different in different places.
 */
public final class CoreNodeAwareLocationSorter extends ComparatorLocationSorter
{
    private final Comparator<CoreNode> coreNodeComparator;
    public CoreNodeAwareLocationSorter(Comparator<CoreNode> coreNodeComparator)
    {
        this.coreNodeComparator = coreNodeComparator;
    }

    @NotNull
    public List<CoreNode> sort(@NotNull List<CoreNode> nodes, boolean isNetworkTree, boolean doesSortingBySort)
    {
        // Stays null unless equipment was swapped for links, which tells the final step whether to
        // swap back.
        Map<CoreNode, CoreNode> replacedNodes = null;
        //in the networking tree, equipment sorting is normally by sort.
        //sorting the tree by name or by type is not normally allowed for the networking tree.
        //In this case, we need to use the CoreNode preferences to figure out how networking tree equipment actually
        //sort (e.g by name), but it will be displayed/apis based on sort.  So we need to swap out the links for
        //the equipments

        if(isNetworkTree)
        {
            if(doesSortingBySort)
            {
                // Equipment is replaced by its download link so the comparator orders by the
                // link's position while the caller still receives equipment nodes.
                replacedNodes = replaceEquipmentWithLinks(nodes);
            }
            else
            {
                //this is a little bit weird... if the users asks to sort non-networking style in the networking tree, it won't include equipment or links.
                //there are no apis for this type of sorting that return link or equipment locations, so just remove them from the list
                removeLinks(nodes);
            }
        }

        // Sorts the caller's list in place; the same list object is returned.
        Collections.sort(nodes, coreNodeComparator);

        if(replacedNodes != null)
        {
            replaceLinksWithEquipment(nodes, replacedNodes);
        }
        return nodes;
    }

    private Map<CoreNode, CoreNode> replaceEquipmentWithLinks(List<CoreNode> nodes)
    {
        Map<CoreNode, CoreNode> replacedNodes = new HashMap<CoreNode, CoreNode>();
        ListIterator<CoreNode> iterator = nodes.listIterator();
        while(iterator.hasNext())
        {
            CoreNode next = iterator.next();
            if(next.isInCategory(2105344))
            {
                try
                {
                    CoreNode link = ((CoreEquipmentNode)next).findMyDownloadLink();
                    // Keyed by the link so the reverse pass can look each sorted element up
                    // directly.
                    replacedNodes.put(link, next);
                    iterator.remove();
                }
                catch (CoreNotFoundException e)
                {
                    // On failure the equipment stays in the list unreplaced and is sorted as
                    // itself, so the result still contains it.
                    CJProduct.logFault("When sorting locations, found an equipment in the network tree but could not later find it's link node.  This should not happen, and likely indicates some data corruption.", e);
                }
            }
        }
        return replacedNodes;
    }

    private void replaceLinksWithEquipment(List<CoreNode> nodes, Map<CoreNode, CoreNode> replacedNodes)
    {
        ListIterator<CoreNode> iterator = nodes.listIterator();
        while(iterator.hasNext())
        {
            CoreNode next = iterator.next();
            if(replacedNodes.containsKey(next))
            {
                // set is valid here because next was the last element returned and no remove
                // intervened.
                iterator.set(replacedNodes.get(next));
            }
        }
    }

    private void removeLinks(List<CoreNode> nodes)
    {
        ListIterator<CoreNode> iterator = nodes.listIterator();
        while(iterator.hasNext())
        {
            CoreNode next = iterator.next();
            // Node type 2 entries are dropped; the list is modified in place.
            if(next.getNodeType() == 2) iterator.remove();
        }
    }

    @Override
    public int compare(Location o1, Location o2)
    {
        //LocationBase instances (as opposed to virtual locations) are compared by their nodes;
        //anything else falls back to comparing display names.

        if(o1 instanceof LocationBase && o2 instanceof LocationBase)
        {
            // The comparator ignores the sort parameter choices made in sort(); virtual locations
            // that are not LocationBase fall back to display names.
            return coreNodeComparator.compare(getSortableNode(o1), getSortableNode(o2));
        }
        return o1.getDisplayName().compareTo(o2.getDisplayName());
    }

    private CoreNode getSortableNode(Location location)
    {
        //for equipments within the networking tree, we sort by the link

        if(location.getType() == LocationType.Equipment)
        {
            boolean isInNet = false;
            if(location.getTree() instanceof CoreNodeTreeBase)
            {
                isInNet = ((CoreNodeTreeBase)location.getTree()).isNetworkTree();
            }

            if(isInNet)
            {
                try
                {
                    return ((CoreEquipmentNode)((LocationBase)location).getNode()).findMyDownloadLink();
                }
                catch (CoreNotFoundException e)
                {
                    // When the link cannot be found, the equipment's own node is used for
                    // comparison instead.
                    CJProduct.logFault("When sorting locations, found an equipment in the network tree but could not later find it's link node.  This should not happen, and likely indicates some data corruption.", e);
                }
            }
        }

        return ((LocationBase)location).getNode();
    }
}

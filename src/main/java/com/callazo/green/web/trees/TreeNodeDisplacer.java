/*
 * Contract deciding, for each DataEntry, whether a node is displaced or viewable, and which parent
 * or children it is displaced to.
 */
package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataEntry;

import java.util.List;

public interface TreeNodeDisplacer {
    boolean isDisplaced(DataEntry child);

    boolean hasDisplaced(DataEntry parent);

    boolean isViewable(DataEntry displacedNode);

    DataEntry getDisplacedParent(DataEntry dataEntry);

    List<DataEntry> getDisplacedChildren(DataEntry dataEntry);
}

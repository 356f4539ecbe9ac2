package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An entry is transparent when filter.getData returns true. Transparent entries are hidden, and
 * their children are shown under the nearest visible ancestor.
 */
public class TransparentNodeDisplacer implements TreeNodeDisplacer {
    ContentHandler filter;

    public TransparentNodeDisplacer(ContentHandler filter) {
        this.filter = filter;
    }

//  return true: the entry you are asking about has a parent that is TRANSPARENT,
//   thus this child has been DISPLACED.
    public boolean isDisplaced(DataEntry entry) {
        boolean displaced = false;

        // A root entry, whose parent is null, is never displaced.
        DataEntry parent = entry.getDataAccessLayer().getParent(entry);
        if (parent != null) {
            displaced = isTransparent(parent);
        }
        return displaced;
    }

//  return true if this entry has DISPLACED children,
//  that is to say, children shown in the tree in place of a transparent descendant.
    public boolean hasDisplaced(DataEntry entry) {
        return getDisplacedChildren(entry).size() > 0;
    }

    public boolean isViewable(DataEntry entry) {
//  return true if this entry is viewable (displayed) in the tree.
        boolean viewable = !isTransparent(entry);  //Transparent nodes are not viewable
        return (viewable);
    }

//  return the nearest non-transparent ancestor if a transparent parent was skipped, otherwise null.
    public DataEntry getDisplacedParent(DataEntry childEntry) {
        DataAccessLayer dal = childEntry.getDataAccessLayer();
        boolean displaced = false;
        DataEntry parent = childEntry;

        // Example: for A > B (transparent) > C, both C and B give A. A visible C under a visible A
        // gives null, and so does a chain of transparent ancestors that reaches the root.
        if (isTransparent(childEntry)) {
            parent = childEntry;
        }
        else{
            parent = dal.getParent(childEntry);
        }

        while (parent != null && (isTransparent(parent))) {
            parent = dal.getParent(parent);
            displaced = true;
        }
        if( displaced){
            return parent;
        }
        else{
            return null;
        }
    }

//  return a List of the children of displaced parents.
    public List<DataEntry> getDisplacedChildren(DataEntry parentEntry) {

        // A transparent parent yields all its visible descendants, flattening nested transparent
        // levels. A visible parent yields only what lies beneath its transparent children, not its
        // own visible children.
        if (isTransparent(parentEntry)) //if this parent is transparent (check entire list of children)
        {
            return getChildren(parentEntry, false);
        }
        List<DataEntry> children = parentEntry.getDataAccessLayer().getChildren(parentEntry);
        List<DataEntry> treeChildren = new ArrayList<DataEntry>();
        for (DataEntry entry : children) {
            if (isTransparent(entry)) {  // a transparent child is replaced by its children, which are then returned
                treeChildren.addAll(getChildren(entry, false));
            }
        }
        return treeChildren;
    }

    /**
     * With bailOnFirstChild set, this stops once a transparent child has contributed at least one
     * entry. Visible children never trigger the stop.
     */
    private List<DataEntry> getChildren(DataEntry parent, boolean bailOnFirstChild) {
        List<DataEntry> children = parent.getDataAccessLayer().getChildren(parent);
        List<DataEntry> treeChildren = new ArrayList<DataEntry>();

        for (DataEntry entry : children) {
            if (isTransparent(entry)) {
                treeChildren.addAll(getChildren(entry, bailOnFirstChild));
                if (treeChildren.size() > 0 && bailOnFirstChild) {
                    return treeChildren;
                }
            } else {
                treeChildren.add(entry);
            }
        }
        return treeChildren;
    }

    private boolean isTransparent(DataEntry entry) {
        // The filter must return a non-null Boolean for every entry, because null fails on
        // unboxing.
        return (Boolean) filter.getData(entry, null);
    }

}

package com.callazo.green.web.trees;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

import java.util.Collections;
import java.util.List;

/*
Address data for a DataEntry in a Tree.
 */
public class TreeAddressContentHandler implements HierarchyContentHandler {
    CoreNode location;
    boolean useFullPath;
    boolean useRelativePath;
    String pathPrefix = "";
    String pathSuffix = "";

    public TreeAddressContentHandler() {
    }

    public void setRelativeLocation(CoreNode location) {
        this.location = location;
    }

    /**
     * A null prefix resets to empty, since concatenating null in getAdjustedPath would insert
     * "null".
     */
    public void setPathPrefix(String tpPathPrefix) {
        if (tpPathPrefix != null) {
            this.pathPrefix = tpPathPrefix;
        } else {
            this.pathPrefix = "";
        }

    }

    public void setPathSuffix(String tpPathSuffix) {
        if (tpPathSuffix != null) {
            this.pathSuffix = tpPathSuffix;
        } else {
            this.pathSuffix = "";
        }
    }

    /**
     * A null Boolean means false, and the same holds for setUseRelativePath.
     */
    public void setUseFullPath(Boolean tpUseFullPath) {
        if (tpUseFullPath != null) {
            this.useFullPath = tpUseFullPath;
        } else {
            this.useFullPath = false;
        }
    }

    public void setUseRelativePath(Boolean tpUseRelativePath) {
        if (tpUseRelativePath != null) {
            this.useRelativePath = tpUseRelativePath;
        } else {
            this.useRelativePath = false;
        }
    }

    /**
     * The relative path wins when both flags are set, and with neither the plain path is used.
     * Example: prefix "exp:", relative path R and an empty suffix give "exp:" + R.
     */
    protected String getAdjustedPath(CoreNode cnode) {
        String nodepath = cnode.getPath();

        if (useRelativePath) {
            // location is only set through setRelativeLocation.
            nodepath = cnode.getRelativePath(location);
        } else if (useFullPath) {
            nodepath = cnode.getLongPath();
        }
        return pathPrefix + nodepath + pathSuffix;
    }

    public Object getData(DataEntry entry, Item item) {
        // Every entry must be a CoreDataEntry, otherwise the cast throws a ClassCastException.
        CoreNode cnode = ((CoreDataEntry) entry).getCoreNode();
        String nodepath = getAdjustedPath(cnode);

        return nodepath;
    }

/**
 * If the CoreNode.REFERENCE_NAME changes for this node,
 * a change is important to the name of the node in the tree.
 *
 * @param entry A DataEntry which may contain an important change
 * @param attributeChanged The change itself.
 * @return true if the change is important to the data shown in the tree (displayed name)
 */
    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        // Compared by reference with the CoreNode.REFERENCE_NAME constant.
        return (attributeChanged.getValue() == CoreNode.REFERENCE_NAME);
    }


    /**
     *  Returns true if this attributeChanged has a bearing on the referenceName of it's descendents
     *  This will always be true for 'full paths'
     *  Otherwise it will only be true if
     *  A) the parentEntry is the changedEntry itself  or
     *  B) the parent is not a '#' type reference.
     *  In other words the 'relative' path of a change is only important to the referenceName of children
     *  if the change is part of the parentEntry,
     *  Or if parent is not one of the standard references ('#')
     *
     * @param changedEntry DataEntry which contains a change (possible to the referenceName).
     * @param parentEntry DataEntry which we are considering a possible conversion to '#'
     * @param attributeChanged The change to the changedEntry (regardless of whether it is important)
     * @return true is the (referenceName) change affects the changedEntry's children.
     */
    public boolean changeAffectsDescendants(DataEntry changedEntry, DataEntry parentEntry,
                                            DataAttribute attributeChanged) {

        if (isChangeImportant(changedEntry, attributeChanged)) {
            if (useFullPath) {
                return true;
            }
            // Compared by id, so a different DataEntry for the same node still counts as the
            // changed entry. A non-core parent fails the cast.
            return parentEntry.getId().equals(changedEntry.getId())
                    || !((CoreDataEntry)parentEntry).getCoreNode().getReferenceName().startsWith("#");

        }
        return false;
    }

    /**
     * This is the shared immutable empty list, so callers must not add to it.
     */
    public List getChangeExpressions(DataEntry entry) {
        return Collections.EMPTY_LIST;
    }

    public String getKey() {
        return "address";
    }

    /**
     * Addresses are derived from the node, so setData stores nothing.
     */
    public void setData(DataEntry entry, Object obj) {
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }
}

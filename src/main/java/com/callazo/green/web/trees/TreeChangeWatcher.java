/*
 * Keeps a server-side tree family in step with data changes by turning each watcher callback into
 * a TreeFamily call such as add, delete, move, reload or updateContent. Every callback casts its
 * Object item to Item, so callers must pass Item instances. Point-set display refreshes found in
 * childAdd are queued in a set. They are applied only when postChanges runs at the end of a change
 * set, together with a resort of the family.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.PointSetDataEntry;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreeChangeWatcher implements ChangeWatcher, ChangeSetWatcher {
    private static final CJTrace trace = new CJTrace(TreeChangeWatcher.class);
    /**
     * Single display-name attribute handed to updateContent in postChanges, so queued point-set
     * refreshes redraw only the displayed name.
     */
    public static final List<DataAttribute> displayAttribute = Arrays.asList(new DataAttribute[]{CoreDataAttribute.create(CoreNode.DISPLAY_NAME)});

    /**
     * Key for one pending display refresh. Equality and hash use both item and dbid, so repeated
     * child additions under the same parent item within one change set collapse into a single
     * refresh.
     */
    private static class PointSetDisplayUpdate {
        Item item;
        Long dbid;

        private PointSetDisplayUpdate(Item item, Long dbid) {
            this.item = item;
            this.dbid = dbid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PointSetDisplayUpdate that = (PointSetDisplayUpdate) o;

            if (!dbid.equals(that.dbid)) return false;
            if (!item.equals(that.item)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = item.hashCode();
            result = 31 * result + dbid.hashCode();
            return result;
        }
    }

    TreeFamily family;
    /**
     * Filled by childAdd and emptied only by postChanges; being a HashSet, it ignores duplicate
     * entries.
     */
    Set<PointSetDisplayUpdate> pointSetDisplayUpdates = new HashSet<PointSetDisplayUpdate>();


    public TreeChangeWatcher(TreeFamily family) {
        this.family = family;
    }

    @Override
    public void preChanges() {
    }

    @Override
    public void postChanges() {
        // Each queued parent gets its display name refreshed once, then the queue is cleared so
        // the next change set starts empty; resort runs even when nothing was queued.
        for (PointSetDisplayUpdate psdUpdate : pointSetDisplayUpdates) {
            family.updateContent(psdUpdate.item, psdUpdate.dbid, displayAttribute);
        }
        pointSetDisplayUpdates.clear();
        family.resort();
    }

    public void childAdd(Object parentItem, Long parentDbid, Long childDbid) {
        try {
            DataEntry childEntry = family.getDataAccessLayer().queryById(childDbid);
            DataEntry parentEntry = family.getDataAccessLayer().queryById(parentDbid);
            if (trace.verbose)
                trace.info(family.getFamilyString() + " - in childAdd for parent " + ((Item) parentItem).getID() + "=" + parentEntry + " and child " + childDbid + "=" + childEntry);

            // Parents with simulated children bring in the point-set layer. If the parent item
            // already shows a point set, the child is added only when its data-layer parent is
            // that same point set. Otherwise the child's point-set parent itself is added, and
            // only when it is a PointSetDataEntry. Either way the parent's display name is queued
            // for refresh.
            if (PointSetDataEntry.hasSimulatedChildren(parentEntry)) {
                DataEntry parentItemEntry = family.getEntry((Item) parentItem);
                DataEntry childPointSetEntry = family.getDataAccessLayer().getParent(childEntry);
                if (parentItemEntry instanceof PointSetDataEntry) {
                    if (parentItemEntry.equals(childPointSetEntry)) {
                        family.add((Item) parentItem, childEntry);
                    }
                } else {
                    if (childPointSetEntry instanceof PointSetDataEntry) {
                        family.add((Item) parentItem, childPointSetEntry);
                    }
                }
                pointSetDisplayUpdates.add(new PointSetDisplayUpdate((Item) parentItem, parentDbid));
            } else {
                // Ordinary parents take the child entry directly.
                family.add((Item) parentItem, childEntry);
            }
        } catch (CJException e) {
            trace.error(e.getMessage(), e);
        }
    }

    public void childChange(Object parentItem, Long parentDbid) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in childChange for " + ((Item) parentItem).getID());
        // A child change only refreshes whether the parent item shows children.
        family.updateHasChildren((Item) parentItem);
    }

    public void nodeReload(Object nodeItem, Long nodeDbid, NodeAttribute attr) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in childChange for " + ((Item) nodeItem).getID());
        family.reload((Item) nodeItem);
    }

    public void nodeDelete(Object nodeItem, Long nodeDbid) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in nodeDelete for " + ((Item) nodeItem).getID() + " dbid: " + nodeDbid);
        family.delete((Item) nodeItem, nodeDbid);
    }

    public void childMove(Object toParentItem, Long toParentDbid, Long childDbid) {
        // a child not yet shown in this tree is added; otherwise every item showing it is moved
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in childMove for " + ((Item) toParentItem).getID() + " and " + childDbid);
        // Every item in this family that currently shows the child; there may be several.
        Item[] allItems = family.findAllItems(childDbid);
        if (allItems.length == 0)
            childAdd(toParentItem, toParentDbid, childDbid);
        else
            for (Item item : allItems)
                nodeMove(item, childDbid, toParentDbid);
    }

    public void nodeMove(Object movedItem, Long movedDbid, Long toParentDbid) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in nodeMove for " + ((Item) movedItem).getID() + " and " + toParentDbid);
        family.move((Item) movedItem);
    }

    public void nodeAttrChange(Object nodeItem, Long nodeDbid, List<NodeAttribute> dataAttrs) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in nodeAttrChange for " + ((Item) nodeItem).getID() + " and " + nodeDbid);
        // Each NodeAttribute is wrapped as a DataAttribute so updateContent refreshes just those
        // attributes.
        List attributes = new ArrayList<DataAttribute>();
        for (NodeAttribute na : dataAttrs)
            attributes.add(CoreDataAttribute.create(na));
        family.updateContent((Item) nodeItem, nodeDbid, attributes);
    }

    public void propertyChange(Object nodeItem, Long mbDbid, List<? extends Constant> changedAttributes) {
        if (trace.verbose)
            trace.info(family.getFamilyString() + " - in propertyChange for " + ((Item) nodeItem).getID() + " and " + mbDbid);
        List attributes = new ArrayList<DataAttribute>();
        // Each changed Constant must be a ChangeProperty, since it is cast before being wrapped;
        // any other Constant throws ClassCastException.
        for (Constant c : changedAttributes)
            attributes.add(CoreDataAttribute.create((ChangeProperty) c));
        family.updateContent((Item) nodeItem, mbDbid, attributes);
    }
}

/*
 * Collects the property overrides of one control program and groups them by the top level node
 * each override sits under. addPropertyOverrideByCoreNode walks from the override node up through
 * its parents and stops at the first node of type 207. processCoreNodeList then joins the
 * reference names of the nodes below the top level node into a "/"-separated path. It files that
 * path and the property value under the entry for the top level node. Entries are created on first
 * use and reused for later overrides that share the same top level reference name.
 */
package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FileCoder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Property overrides of a control program, grouped into entries by the reference name of the top level node
 * below the equipment node. Each override is stored as a "/"-separated reference name path and its value.
 */
public class J5CpOverridesData {
    private final String cpReferenceName;
    private final List<J5OverridesEntry> overrideEntries;


    /**
     * The entry list starts empty and grows only through getOverrideEntryByCoreNode.
     */
    public J5CpOverridesData(String cpReferenceName) {
        this.cpReferenceName = cpReferenceName;
        overrideEntries = new ArrayList<>();
    }

    public void addPropertyOverrideByCoreNode(CoreNode propertyOverride) {


        LinkedList<CoreNode> pathFromPropertyToEquipmentNode = new LinkedList<>();
        CoreNode current = propertyOverride;

        // Relies on an ancestor of type 207 being reached. That node is not added, so the list
        // runs from the property up to the node directly below it.
        while (current.getNodeType() != 207) {
            pathFromPropertyToEquipmentNode.add(current);
            current = current.getParent();
        }

        processCoreNodeList(pathFromPropertyToEquipmentNode);
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by this object and by
     * equals.
     */
    public List<J5OverridesEntry> getOverrideEntries() {
        return this.overrideEntries;
    }

    /**
     * Example: a list of [P, B, A] gives path "P", then "B/P", then stops at A and adds "B/P" with
     * P's value to entry "A". The top level name is never part of the path.
     */
    private void processCoreNodeList(LinkedList<CoreNode> pathFromPropertyToEquipmentNode) {
        int pathDepth = pathFromPropertyToEquipmentNode.size();

        // One node would make the property its own top level node, so at least the property and
        // one ancestor are required.
        if (pathDepth < 2)
            throw new RuntimeException("Property path List is too short");

        String propertyPath = null;
        String propertyValue = null;

        // get the top level object
        CoreNode topLevelCoreNode = pathFromPropertyToEquipmentNode.getLast();
        // The entry is looked up, or created, before the loop, so it exists even though the value
        // is only added at the end.
        J5OverridesEntry overrideEntry = getOverrideEntryByCoreNode(topLevelCoreNode);

        for (CoreNode coreNode : pathFromPropertyToEquipmentNode) {

            // the first iteration is the override property name and value
            if (propertyPath == null) {
                propertyPath = coreNode.getReferenceName();
                propertyValue = coreNode.getValueString();
                // re-normalise file content embedded in the point
                if (coreNode.getNodeType() == 7) {
                    try {
                        propertyValue = FileCoder.getFieldNormalizedURL(coreNode, propertyValue, true);
                    } catch (CJException ignored) {
                        // keep the value as read from the node
                    }
                }
                continue;
            }

            // End of path processing
            if (coreNode.equals(topLevelCoreNode)) {
                overrideEntry.addPropertyOverride(propertyPath, propertyValue);
                return;
            }

            String refName = coreNode.getReferenceName();
            propertyPath = refName + "/" + propertyPath;
        }
    }

    /**
     * Linear search by reference name. A missing entry is appended, so entries stay in the order
     * their top level nodes were first seen.
     */
    private J5OverridesEntry getOverrideEntryByCoreNode(CoreNode topLevelCoreNode) {

        String refName = topLevelCoreNode.getReferenceName();

        for (J5OverridesEntry entry : this.overrideEntries) {
            if (entry.getRefName().equals(refName)) {
                return entry;
            }
        }

        J5OverridesEntry newEntry = new J5OverridesEntry(refName);
        this.overrideEntries.add(newEntry);
        return newEntry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        J5CpOverridesData that = (J5CpOverridesData) o;
        // Entry lists are compared in order, so the same overrides added in a different order make
        // the objects unequal.
        return cpReferenceName.equals(that.cpReferenceName) &&
                overrideEntries.equals(that.overrideEntries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpReferenceName, overrideEntries);
    }

    @Override
    public String toString() {
        return "J5CpOverridesData{" +
                "cpReferenceName='" + cpReferenceName + '\'' +
                ", overrideEntries=" + overrideEntries +
                '}';
    }

}

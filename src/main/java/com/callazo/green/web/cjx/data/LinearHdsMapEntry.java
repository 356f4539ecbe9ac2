/*
 * Abstract holder that pairs a fixed LinearMapEntryId, the key LinearHdsMap uses, with a dataset
 * node that stays null until setHdsNode is called.
 */
package com.callazo.green.web.cjx.data;

public abstract class LinearHdsMapEntry {
    private LinearMapEntryId mapEntryId = null;
    private HierarchicalDatasetNode hdsNode = null;

    public LinearHdsMapEntry(LinearMapEntryId mapEntryId) {
        this.mapEntryId = mapEntryId;
    }

    public LinearMapEntryId getMapEntryId() {
        return mapEntryId;
    }

    public HierarchicalDatasetNode getHdsNode() {
        return hdsNode;
    }

    public void setHdsNode(HierarchicalDatasetNode node) {
        hdsNode = node;
    }
}

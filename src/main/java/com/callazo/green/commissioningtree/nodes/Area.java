/*
 * Wraps a GEO-tree core node as an editable area. createArea clones a template node under a
 * checked parent, and applyValues writes a record's fields onto the node. asRecord and
 * getNewTemplateRecord produce records to send out. Attached views are read and written through
 * ViewFileSetHelper on the wrapped node.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commissioningtree.record.AreaRecord;
import com.callazo.green.commissioningtree.record.AreaResponseRecord;
import com.callazo.green.commissioningtree.record.ViewRecord;
import com.callazo.green.commissioningtree.utility.ViewFileSetHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.Collections;
import java.util.List;

public class Area extends BaseNodeWithDisplayName {

    public Area(CoreNode node) {
        super(node);
    }

    /**
     * The parent must be in tree 1 and be of node type 9 or 5, otherwise IllegalArgumentException
     * is thrown. The new node is cloned from /defs/core/new_area with auditing suppressed.
     */
    public static Area createArea(final CoreNode parent) {
        short nodeType = parent.getNodeType();
        // tree 1 is the GEO tree
        if (!parent.isInTree(1)) {
            throw new IllegalArgumentException("Area parent must be in GEO tree");
        }
        if (nodeType != 9 && nodeType != 5) {
            throw new IllegalArgumentException("Invalid parent type '" + NodeType.toString(nodeType) + "' for Area");
        }
        CoreNode newAreaNode = cloneNoAudit(parent, "/defs/core/new_area");
        return new Area(newAreaNode);
    }

    /**
     * Each setter is preceded by setErrorField, so if that setter throws, getErrorField names the
     * record field being applied.
     */
    public void applyValues(AreaRecord areaRecord) throws CJException {

        setErrorField("refName");
        setReferenceName(areaRecord.refName);

        setErrorField("displayName");
        setDisplayName(areaRecord.displayName);

        setErrorField("notations");
        setNotations(areaRecord.notations);

        setErrorField("views");
        setViews(areaRecord.views);
    }

    public List<ViewRecord> getViews(){
        return new ViewFileSetHelper().getAttachedViews(node);
    }

    public void setViews(List<ViewRecord> views) throws CJException {
        new ViewFileSetHelper().setAttachedViews(node, views);
    }

    /**
     * Returns a blank record for a new area, with an empty id and empty traits; the parent
     * argument is not read.
     */
    public static AreaResponseRecord getNewTemplateRecord(final CoreNode parent) {
        AreaRecord rec = new AreaRecord();
        rec.refName = "";
        rec.displayName = "";
        rec.notations = "";
        rec.views = Collections.emptyList();
        AreaResponseRecord areaResponseRecord = new AreaResponseRecord();
        areaResponseRecord.id = "";
        areaResponseRecord.properties = rec;
        areaResponseRecord.traits = emptyTraits();
        return areaResponseRecord;
    }

    public AreaRecord asRecord() {
        AreaRecord rec = new AreaRecord();
        rec.refName = getReferenceName();
        rec.displayName = getDisplayName();
        rec.notations = getNotations();
        rec.views = getViews();
        return rec;
    }
}

/*
 * Wraps the node given as geoRoot and edits its display name, notations and attached views.
 * applyValues writes the three in turn, and views are read and written through ViewFileSetHelper.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commissioningtree.record.RootRecord;
import com.callazo.green.commissioningtree.record.ViewRecord;
import com.callazo.green.commissioningtree.utility.ViewFileSetHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class Root extends BaseNodeWithDisplayName
{
    public Root(CoreNode geoRoot)
    {
        super(geoRoot);
    }

    /**
     * Unlike networks there is no empty-record check, so a null views list is still passed to
     * ViewFileSetHelper.
     */
    public void applyValues(RootRecord rootRecord) throws CJException
    {
        setErrorField("displayName");
        setDisplayName(rootRecord.displayName);

        setErrorField("notations");
        setNotations(rootRecord.notations);

        setErrorField("views");
        setViews(rootRecord.views);
    }

    /**
     * A new helper is created on each call and reads the views from the node, so the result is
     * never cached.
     */
    public List<ViewRecord> getViews()
    {
        return new ViewFileSetHelper().getAttachedViews(node);
    }

    public void setViews(List<ViewRecord> views) throws CJException
    {
        new ViewFileSetHelper().setAttachedViews(node, views);
    }

    public RootRecord asRecord()
    {
        RootRecord rec = new RootRecord();
        rec.displayName = getDisplayName();
        rec.notations = getNotations();
        rec.views = getViews();
        return rec;
    }
}

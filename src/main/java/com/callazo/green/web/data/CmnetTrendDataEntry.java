/*
 * Core data entry whose display-name attribute is the trend adapter's report display name; every
 * other attribute is resolved by CoreDataEntry.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.trend.TrendAdapter;

public class CmnetTrendDataEntry extends CoreDataEntry {

	public CmnetTrendDataEntry(CoreNode node, CoreDataAccessLayer dataAccess) {
		super(node, dataAccess);
	}

    @Override
    public Object getAttribute(DataAttribute attribute) {
    	// Attributes are compared by their string names, ignoring case, not by identity.
    	if(CoreNodeConstants.DISPLAY_NAME.toString().equalsIgnoreCase(attribute.toString())) {
    		return getSeriesName();
    	} else
    		return super.getAttribute(attribute);
    }


	/**
	 * Gives null for non-trend nodes and when the adapter throws CJException, which is swallowed.
	 */
	private String getSeriesName() {
		String seriesName = null;
		try {
			if (TrendAdapter.isTrendNode(this.getCoreNode())) {
				TrendAdapter ta = TrendAdapter.getMyAdapter(this.getCoreNode());
				seriesName = ta.getReportDisplayName(null);
			}
		} catch (CJException e) { }
		return seriesName;
	}

}

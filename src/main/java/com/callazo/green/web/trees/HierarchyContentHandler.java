/*
 * A content handler that also decides whether a change to one entry alters what its descendants
 * show.
 */
package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

public interface HierarchyContentHandler extends ContentHandler {
	public boolean changeAffectsDescendants(DataEntry changedEntry, DataEntry parent, DataAttribute attributeChanged);
}

/*
 * Contract for a keyed column of tree content: which change expressions to watch, whether a
 * changed attribute matters, and how each entry's value is read, written and judged editable.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

import java.util.List;

public interface ContentHandler {
	public String getKey();

	public List getChangeExpressions(DataEntry entry);
	public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged);

	public Object getData(DataEntry entry, Item item);
	public void setData(DataEntry entry, Object value) throws CJException;

	public boolean isEditable(DataEntry entry);
}

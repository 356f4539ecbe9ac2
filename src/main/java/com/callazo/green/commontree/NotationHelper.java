/*
 * Stores and reads the notations attribute of a node, mapping null or blank notes to a cleared
 * attribute on write and to an empty string on read.
 */
package com.callazo.green.commontree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class NotationHelper {
	public boolean updateNotation(CoreNode treeNode, String notations) throws CJDataValueException {
		if (notations == null) {
			treeNode.clearAttribute(CoreNodeConstants.NOTATIONS);
		} else {
			final String trimmedNotations = notations.trim();
			// Trimming is used only to test for blank input; non-blank input is stored as given,
			// so "  note " is saved as "  note ".
			if(trimmedNotations.isEmpty())	{
				treeNode.clearAttribute(CoreNodeConstants.NOTATIONS);
			}
			else	{
				treeNode.setAttribute(CoreNodeConstants.NOTATIONS, notations);
			}
		}
		return true;
	}

	public String findNotation(CoreNode treeNode) {
		if (treeNode.hasAttribute(CoreNodeConstants.NOTATIONS)) {
			String notes = treeNode.getAttribute(CoreNodeConstants.NOTATIONS);
			if (notes == null)
				notes = "";
			return notes;
		} else
			return "";
	}
}

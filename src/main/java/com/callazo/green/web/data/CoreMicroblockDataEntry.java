/*
 * Entry that reads and writes change-property attributes on the node directly, unlike
 * CoreDataEntry, which ignores writes to them; all other attributes are delegated.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreNode;

public class CoreMicroblockDataEntry extends CoreDataEntry {
	public CoreMicroblockDataEntry(CoreNode node, CoreDataAccessLayer dataAccess) {
		super(node, dataAccess);
	}

	@Override
	public Object getAttribute(DataAttribute attribute) {
		// Checks the attribute's type rather than its wrapped value, so change properties wrapped
		// any other way fall through to the base class.
		if (attribute instanceof CoreMicroblockDataAttribute) {
			return ((ChangeProperty) attribute.getValue())
					.getProperty(getCoreNode());
		}

		return super.getAttribute(attribute);
	}

	@Override
	public boolean hasAttribute(DataAttribute attribute) {
		// Reports true for any change-property attribute, whether or not the node holds a value
		// for it.
		return attribute instanceof CoreMicroblockDataAttribute
				|| super.hasAttribute(attribute);
	}

	@Override
	public void setAttribute(DataAttribute attribute, Object value)
			throws CJException {
		if (attribute instanceof CoreMicroblockDataAttribute) {
			// The raw value is passed unconverted, whereas the base class writes strings.
			ChangeProperty.setProperty(getCoreNode(),
					(ChangeProperty) attribute.getValue(), value);
		} else {
			super.setAttribute(attribute, value);
		}
	}
}

/*
 * Wraps a change property as a data attribute; CoreMicroblockDataEntry recognises these by type
 * and reads or writes them directly on the node.
 */
package com.callazo.green.web.data;

import com.callazo.green.core.data.ChangeProperty;

public class CoreMicroblockDataAttribute implements DataAttribute {
	private ChangeProperty attr;

	CoreMicroblockDataAttribute(ChangeProperty attr) {
		this.attr = attr;
	}

	public Object getValue() {
		return attr;
	}

	public String toString() {
		return attr.toString();
	}
}

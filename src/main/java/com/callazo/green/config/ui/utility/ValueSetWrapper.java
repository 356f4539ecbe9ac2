package com.callazo.green.config.ui.utility;

import com.callazo.green.core.data.ValueSetMap;

/**
 * Class used to wrap <code>ValueSetMap</code> object to be displayed in a graphical user interface
 */
public class ValueSetWrapper {
	private String displayName;
	private ValueSetMap valueSetMap;

	public ValueSetWrapper(final ValueSetMap valueSetMap) {
		this.valueSetMap = valueSetMap;
		// The name is read once here, so later renames of the map do not show.
		this.displayName = valueSetMap.getName();
	}

	/*
	 * Returns the displayed name of the <code>ValueSetMap</code> object
	 */
	@Override
	public String toString() {
		// Combo boxes and lists show this name, since they display toString.
		return this.displayName;
	}

	public ValueSetMap getValueSetMap() {
		return this.valueSetMap;
	}
}

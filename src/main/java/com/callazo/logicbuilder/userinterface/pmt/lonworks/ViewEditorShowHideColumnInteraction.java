package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import java.util.Map;

/**
 * ViewEditorShowHideColumnInteraction intended to provide control to any part of the
 * UI uniform control over hiding columns. 
 *
 */
public interface ViewEditorShowHideColumnInteraction
{
	/**
	 * Map getShowHideColumns - get visibility status of columns.
	 * @return the map of columns to {@link com.callazo.logicbuilder.userinterface.pmt.lonworks.ShowHideColumn}
	 */
	public Map<Enum, ShowHideColumn> getShowHideColumns();
}

/*
 * Defines shared TreeProperties instances for the built-in views, each built from tree type, view
 * type, tree category and tab name, in that order.
 */
package com.callazo.green.commontree;

public class TreePropertyConstants	{
	/**
	 * View type of the debug view.
	 */
	public static final int ID_VIEW_DEBUG = -2;

	/**
	 * getSourceTreeProperties returns these same instances for the eight tree types from 1 to 128,
	 * so calling setDisplayName on one changes it for every later lookup.
	 */
	public static final TreeProperties GEOGRAPHIC_VIEW_ATTRIBUTES =
		new TreeProperties(1, 1,
				2, "Geographic");
	public static final TreeProperties NETWORK_VIEW_ATTRIBUTES =
		new TreeProperties(2, 2,
				4, "Network");
	public static final TreeProperties GROUPS_VIEW_ATTRIBUTES =
		new TreeProperties(4, 4,
				2048, "Groups");
	public static final TreeProperties CONFIG_VIEW_ATTRIBUTES =
		new TreeProperties(8, 8,
				16777216, "Config");
	/**
	 * Tree type -1 has no case in getSourceTreeProperties, so this entry is never returned by it.
	 */
	public static final TreeProperties DEBUG_VIEW_ATTRIBUTES =
		new TreeProperties(-1, ID_VIEW_DEBUG,
				1, "Debug");

	public static final TreeProperties COOL_VIEW_ATTRIBUTES =
		new TreeProperties(16, 16,
				8, "Cool Source");

	public static final TreeProperties HEAT_VIEW_ATTRIBUTES =
		new TreeProperties(32, 32,
				8, "Heat Source");

	public static final TreeProperties DEMAND_VIEW_ATTRIBUTES =
		new TreeProperties(64, 64,
				8, "Demand Source");

	public static final TreeProperties ENVIRONMENTAL_INDEX_VIEW_ATTRIBUTES =
		new TreeProperties(128, 128,
				8, "Environmental Index");
}

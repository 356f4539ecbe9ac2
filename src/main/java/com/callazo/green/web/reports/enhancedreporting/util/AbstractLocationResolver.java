/*
 * Base for resolvers that, given a report layout definition and a node in the tree, report which
 * tree types and which starting location paths a report query may use. Subclasses supply both
 * lists, and the shared static table turns a node's numeric tree type into a tree name.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.Hashtable;
import java.util.List;

public abstract class AbstractLocationResolver
{
	/**
	 * This is a shared, mutable static table read by every subclass, keyed by Integer tree-type
	 * codes as looked up from a node's tree type.
	 */
	public static Hashtable availableTreesInCore = new Hashtable();

	static
	{
		availableTreesInCore.put(new Integer(1), "GEOGRAPHIC");
		availableTreesInCore.put(new Integer(2), "NETWORK");
		availableTreesInCore.put(new Integer(4), "GROUPS");
		availableTreesInCore.put(new Integer(8), "CONFIG");
		availableTreesInCore.put(new Integer(16), "COOL");
		availableTreesInCore.put(new Integer(32), "HEAT");
	}

	protected ReportLayoutDefinition reportLayoutDefinition = null;
	protected CoreNode treeLocation = null;


	protected AbstractLocationResolver(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
	{
		this.reportLayoutDefinition = reportLayoutDefinition;
		this.treeLocation = treeLocation;
	}

	public abstract List getAllowedTreeTypes();

	public abstract List getStartingLocations();
}

/*
 * Defines a fixed set of named copy categories as singleton constants, resolves strings to them
 * through the enums table, and works out which category a CoreNode falls in. getNodeCopyCategory
 * reads a node's explicit attribute, otherwise inherits from the parent for sub-access nodes or
 * falls back to ALL_OTHER for downloaded, writable, non-momentary points. A separate enumDisp
 * table marks the display-name categories, and augmentDependendCategories adds the display
 * companion of ALL_OTHER and NETPOINT to a list that already holds them.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

import java.util.List;

public class CopyCategory extends Constant
{
    public static final CopyCategory READONLY				=	new CopyCategory("readonly");
    public static final CopyCategory ALL_OTHER				=	new CopyCategory("all_other");
    public static final CopyCategory ALL_OTHER_DISP			=	new CopyCategory("all_other_disp");
    public static final CopyCategory POINT_NAMES			=	new CopyCategory("point_names");
    public static final CopyCategory UNITS					=	new CopyCategory("units");
    public static final CopyCategory OFFSET					=	new CopyCategory("offset");
    public static final CopyCategory LOCKED					=	new CopyCategory("locked");
    public static final CopyCategory EXP_NUM				=	new CopyCategory("exp_num");
    public static final CopyCategory IOTYPE					=	new CopyCategory("iotype");
    public static final CopyCategory SENSOR					=	new CopyCategory("sensor");
    public static final CopyCategory MIN_MAX				=	new CopyCategory("min_max");
    public static final CopyCategory RESOLUTION				=	new CopyCategory("resolution");
    public static final CopyCategory INTERVAL				=	new CopyCategory("interval");
    public static final CopyCategory MAX_SAMPLES			=	new CopyCategory("max_samples");
    public static final CopyCategory STOP_WHEN_FULL			=	new CopyCategory("stop_when_full");
    public static final CopyCategory HISTORIAN				=	new CopyCategory("historian");
    public static final CopyCategory NET_VIS				=	new CopyCategory("net_vis");
    public static final CopyCategory EVENT_IS_ALARM_SOURCE	=	new CopyCategory("event_is_alarm_source");
    public static final CopyCategory EVENT_ENABLE			=	new CopyCategory("event_enable");
    public static final CopyCategory EVENT_ACKED			=	new CopyCategory("event_acked");
    public static final CopyCategory EVENT_CRITICAL			=	new CopyCategory("event_critical");
    public static final CopyCategory EVENT_TMPL 			=	new CopyCategory("event_tmpl");
    public static final CopyCategory EVENT_CAT				=	new CopyCategory("event_cat");
    public static final CopyCategory EVENT_TEXT				=	new CopyCategory("event_text");
    public static final CopyCategory PRIORITY				=	new CopyCategory("priority");
    public static final CopyCategory CONDITION				=	new CopyCategory("condition");
    public static final CopyCategory DELAY					=	new CopyCategory("delay");
    public static final CopyCategory NETPOINT				=	new CopyCategory("netpoint");
    public static final CopyCategory NETPOINT_DISP			=	new CopyCategory("netpoint_disp");
    public static final CopyCategory PID_ZONE				=	new CopyCategory("pid_zone");
    public static final CopyCategory SETPOINT				=	new CopyCategory("setpoint");
    public static final CopyCategory PARAMETER				=	new CopyCategory("parameter");
    public static final CopyCategory SENSOR_MB				=	new CopyCategory("sensor_mb");
    
	/**
	 * Lookup table searched by fromString and findConstant; a constant declared above but left out
	 * here can't be resolved from its string.
	 */
	private static final CopyCategory[] enums = { 
													READONLY,
													ALL_OTHER,
													ALL_OTHER_DISP,
													POINT_NAMES,
													UNITS,
													OFFSET,
													LOCKED,
													EXP_NUM,
													IOTYPE,
													SENSOR,
													MIN_MAX,
													RESOLUTION,
													INTERVAL,
													MAX_SAMPLES,
													STOP_WHEN_FULL,
													HISTORIAN,
													NET_VIS,
													EVENT_IS_ALARM_SOURCE,
													EVENT_ENABLE,
													EVENT_ACKED,
													EVENT_CRITICAL,
													EVENT_TMPL,
													EVENT_CAT,
													EVENT_TEXT,
													PRIORITY,
													CONDITION,
													DELAY,
		   											NETPOINT,
		   											NETPOINT_DISP,
									   				PID_ZONE,
													SETPOINT,
													PARAMETER,
													SENSOR_MB
												} ;

	/**
	 * Subset that isDisplayNameCategory reports as display-name categories; it is only scanned for
	 * membership, so order doesn't matter.
	 */
	private static final CopyCategory[] enumDisp = { 
													ALL_OTHER_DISP,
													NETPOINT_DISP,
													POINT_NAMES
												  };
		
	/**
	 * Private, so the static fields above are the only instances, which lets callers compare
	 * categories with ==.
	 */
	private CopyCategory(String val)
	{
		super(val);
	}

    static public CopyCategory fromString(final String val) throws CJDataValueException
	{
		// The two-argument call resolves to the inherited Constant.findConstant, so this behaves
		// like findConstant(String) below.
		return findConstant(enums,val);
	}

	static public CopyCategory[] getCopyCategorys()
	{
		// Returns the same static array that the lookups search.
		return enums ;
	}

	static public CopyCategory findConstant(final String value) throws CJDataValueException
	{
		return Constant.findConstant(enums, value);
	}

	static public CopyCategory getNodeCopyCategory(CoreNode node)
	throws CJDataValueException
	{ // Gets a copy category for this node.  If the node doesn't have a copy category explicitly specified then
		// inherit from the parent (if sub-access), or assign ALL_OTHER if applicable or return null if still not
		// found.
		String cat = node.getAttribute(CoreNode.COPY_CATEGORY);
		
		// The explicit attribute wins; inheritance is tried only when none is set and the node is
		// sub-access, recursing up through sub-access ancestors.
		if ((cat == null) && node.isSubAccess())
		{ // Try to find (recursively) for sub access nodes.
			CopyCategory test = getNodeCopyCategory(node.getParent());
			// A null from the parent chain doesn't end the search: control falls through to the
			// ALL_OTHER test for this node itself.
			if (test != null)
				return test;
		}
		// Example: a downloaded point with no attribute that is not uploaded, momentary or
		// read-only gets ALL_OTHER; if any of those flags is set it gets null.
		if (cat == null && node.getIsDownloaded() && !node.getIsUploaded() && !node.getIsMomentary() && !node.getIsReadOnly())
		{
			return ALL_OTHER;
		}
		
		if (cat != null)
			return findConstant(cat);
		else
			return null;
	}
		
	public static boolean isDisplayNameCategory(CopyCategory cat)
	{
		// Compares by reference, which works because only the static instances exist; a null cat
		// returns false.
		for (int i=0; i<CopyCategory.enumDisp.length; i++)
		{
			if (cat == CopyCategory.enumDisp[i])
				return true;
		}
		return false;
	}

	
	static public List augmentDependendCategories(List cats)
	{ // Add the display categories that go along with categories already in the list.
		// Changes and returns the caller's list, so it must be modifiable; the contains checks
		// stop duplicates. Example: [ALL_OTHER, NETPOINT] becomes [ALL_OTHER, NETPOINT,
		// ALL_OTHER_DISP, NETPOINT_DISP]. POINT_NAMES is never added here.
		if (cats.contains(CopyCategory.ALL_OTHER) && (!cats.contains(CopyCategory.ALL_OTHER_DISP)))
			cats.add(CopyCategory.ALL_OTHER_DISP);
		if (cats.contains(CopyCategory.NETPOINT) && (!cats.contains(CopyCategory.NETPOINT_DISP)))
			cats.add(CopyCategory.NETPOINT_DISP);
		return cats;
	}

}

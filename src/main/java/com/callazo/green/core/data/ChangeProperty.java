/*
 * Defines a fixed set of named properties of points and other nodes, each a constant that
 * overrides getProperty to compute its current value as a string, or null, from a base node. Every
 * constant is built with changePropertyMap, which lookup reads by string form, and carries a
 * writable flag. propertyPathMapping ties a property node's path, relative to its base node, to
 * the properties a change there can affect. Callers resolve the base node with
 * getPropertyBaseNode, pass it to getPropertiesAffectedBy, then read each returned property.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.AOpenHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.CentralValueUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ChangeProperty extends Constant
{
	/**
	 * Must stay declared above the constants: each constant's constructor receives it during
	 * static initialization, and a later declaration would still be null at that point.
	 */
	private static final Map changePropertyMap = new TreeMap();

	/**
	 * A property of a point changed.  getProperty(baseNode) returns "true" if a point
	 * is enabled and false otherwise.
	 */
	public static final ChangeProperty POINT_ENABLED = new ChangeProperty("mb_point_enabled", false, changePropertyMap)
	{
		// Reports "true" or "false" from the adapter's enabled-point check, so it never returns
		// null.
		public String getProperty(CoreNode baseNode)
		{
			return Boolean.toString(new BACnetMicroblockAdapter(baseNode).isEnabledPoint());
		}
	};

	public static final ChangeProperty ALARM_ENABLED = new ChangeProperty("mb_alarm_enabled", false, changePropertyMap)
	{
		public String getProperty(CoreNode baseNode)
		{
			return Boolean.toString(new BACnetMicroblockAdapter(baseNode).isAlarmEnabled());
		}

	};

	public static final ChangeProperty PRESENT_VALUE = new ChangeProperty("mb_present_value", false, changePropertyMap)
	{
		public String getProperty(CoreNode baseNode)
		{
			// Returns null when the adapter finds no value node, otherwise that node's value
			// string.
			CoreNode valNode = new BACnetMicroblockAdapter(baseNode).getValueNode();
			if (valNode != null)
				return valNode.getValueString();
			else
				return null;
		}
	};

	public static final ChangeProperty IO_NUMBER = new ChangeProperty("mb_io_number", true, changePropertyMap)
	{
		public String getProperty(CoreNode baseNode)
		{
			// Same pattern as PRESENT_VALUE, but read from the adapter's IO node.
			CoreNode ioNode = new BACnetMicroblockAdapter(baseNode).getIONode();
			if (ioNode != null)
				return ioNode.getValueString();
			else
				return null;
		}
	};

    public static final ChangeProperty COM_ENABLED = new ChangeProperty("mb_com_enabled", true, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            // hasChild guards getExpectedChild, so a node without com_enabled yields null instead
            // of reaching getExpectedChild.
            if (baseNode.hasChild("com_enabled"))
                return baseNode.getExpectedChild("com_enabled").getValueString();
            else
                return null;
        }
    };

    public static final ChangeProperty CENTRAL_VALUE_COM_ENABLED = new ChangeProperty("mb_cv_com_enabled", true, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            // Unlike COM_ENABLED, the fallback is the string "true": a node that is not a central
            // value, or that lacks com_enabled, reads as enabled and never as null.
            if (CentralValueUtil.isCentralValue(baseNode) && baseNode.hasChild("com_enabled"))
                return baseNode.getExpectedChild("com_enabled").getValueString();
            else
                return Boolean.TRUE.toString();
        }
    };

    public static final ChangeProperty ADDRESS = new ChangeProperty("mb_address", true, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            CoreNode addrNode = new BACnetMicroblockAdapter(baseNode).getAddressNode();
            if (addrNode != null)
                return addrNode.getValueString();
            else
                return null;
        }
    };

    public static final ChangeProperty ADDRESS2 = new ChangeProperty("mb_address_secondary", true, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            // Walks secondary, then address; if either level is missing the result is null.
            if (baseNode.hasChild("secondary"))
            {
                CoreNode secondary = baseNode.getExpectedChild("secondary");
                if (secondary.hasChild("address"))
                    return secondary.getExpectedChild("address").getValueString();
            }
            return null;
        }
    };

    public static final ChangeProperty ALARM_SOURCE = new ChangeProperty("mb_alarm_source", true, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
        	try
        	{
				// Only category-1024 nodes are checked; others yield null rather than "false",
				// which keeps them apart from nodes that are checked and found not to be sources.
				if (!baseNode.isInCategory(1024))
					return null;

				// A CoreEventManagerException from creating the adapter or from the source check
				// also yields null.
				EventAdapter adapter = EventAdapter.createAdapter(baseNode);
				return Boolean.toString(adapter.isPotentialAlarmSource());
			}
			catch (CoreEventManagerException e)
			{
				return null;
			}
		}
    };

	public static final ChangeProperty NESTED_POINTS = new ChangeProperty("mb_nested_points", false, changePropertyMap)
	{
		public String getProperty(CoreNode baseNode)
		{
			return Boolean.toString(new BACnetMicroblockAdapter(baseNode).hasNestedAdapters());
		}
	};

    public static final ChangeProperty USB_ROUTER_ENABLED = new ChangeProperty("prop_usb_router_enabled", false, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            // Applies only to an embedded open device; for any other node, including null, the
            // result is null.
            if (isEmbeddedOpenDevice(baseNode))
            {
                // Either cable being plugged in is enough; discovered descendants are checked only
                // when neither cable is.
                if (AOpenHelper.isMSTPCablePluggedIn() || AOpenHelper.isCCNCablePluggedIn())
                {
                    return "true";
                }
                else
                {
                    // The cast relies on isEmbeddedOpenDevice having already checked node type
                    // 233.
                    return String.valueOf(hasDiscoveredDescendants((CoreBACnetHWDevice) baseNode));
                }
            }
            return null;
        }

        protected boolean hasDiscoveredDescendants(CoreBACnetHWDevice device)
        {
            // Collects children of node types 2 and 202; a type-2 child counts at once, while any
            // other child counts only if it has children in category 4352. Example: a lone
            // type-202 child without such children gives false.
            List<CoreNode> children = device.getChildrenByType(new short[]{2, 202});

            for(CoreNode child: children)
            {
                if (child.getNodeType() == 2)
                    return true;
                if (child.hasChildrenOfCategory(4352))
                    return true;
            }
            return false;
        }

        private boolean isEmbeddedOpenDevice(CoreNode baseNode)
        {
            // The null test comes first so getNodeType is never called on null, and the cast below
            // happens only for node type 233.
            if (baseNode != null && CoreProduct.isAOpen() && baseNode.getNodeType() == 233)
            {
                CoreBACnetHWDevice device = (CoreBACnetHWDevice) baseNode;
                if (device.isEmbeddedIvuOpenRouter())
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
	};

    public static final ChangeProperty USB_COMM_ENABLED = new ChangeProperty("prop_usb_comm_enabled", false, changePropertyMap)
    {
        public String getProperty(CoreNode baseNode)
        {
            // Nodes of other types yield null; this type check is what guards the cast.
            if (baseNode.getNodeType() == 233)
                return getUsbRouterAvailable((CoreBACnetHWDevice)baseNode);
            else
                return null;
        }

        protected String getUsbRouterAvailable(CoreBACnetHWDevice device)
        {
            if (device != null && CoreProduct.isAOpen())
            {
                // The driver type is read once, so at most one of the two branches below can
                // match.
                ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType();
                // In the CCN case, a device that is not a gateway, or a CJException from the
                // gateway check, ends in null, because the OPEN test after it cannot match.
                if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN && new CcnCoreHelper().isIvuIntegrator(device))
                {
                    try
                    {
                        if ( device.isCCNGateway())
                            return String.valueOf(AOpenHelper.isCCNCablePluggedIn());
                    } catch (CJException e) {
                        return null;
                    }
                }
                if (embeddedDriverType == ServerSettings.EmbeddedDriverType.OPEN && device.isEmbeddedIvuOpenRouter())
                    return String.valueOf(AOpenHelper.isMSTPCablePluggedIn());
            }
            return null;
        }
    };

	public static final ChangeProperty HAS_SCHEDULE = new ChangeProperty("prop_has_schedule", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			// Without the schedules child the answer is "false".
			if (baseNode.hasChild(RefName.SCHEDULES))
			{
				CoreNode scheduleNode = baseNode.getExpectedChild(RefName.SCHEDULES);
				List scheds = scheduleNode.getChildren();

                try
                {
                    // An ignore-tree child whose value is "true" gives "true" at once; if that
                    // child is missing, the CoreNotFoundException is swallowed and the scan of
                    // children decides.
                    if ("true".equals(scheduleNode.getChild(RefName.IGNORE_TREE).getValueString()))
                    {
                        return "true";
                    }
                }
                catch (CoreNotFoundException shouldNotHappen)
                {

                }

                // Any CoreScheduleNode child is enough; children of other types are skipped.
                for (int i = 0; i < scheds.size(); i++)
                {
                    CoreNode sched = (CoreNode) scheds.get(i);
                    if (sched instanceof CoreScheduleNode)
                    {
                        return "true";
                    }
                }
			}
			return "false";
		}
	};

	public static final ChangeProperty HAS_GROUP_REFERENCE = new ChangeProperty("prop_has_group_reference", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			LinkTable linkTable = baseNode.getSession().linkTable;
			final Collection myLinks = linkTable.findLinksTo(baseNode.getPath(), (short) 0);
			for (Object myLink : myLinks)
			{
				LinkTable.LinkData linkData = (LinkTable.LinkData) myLink;
				try
				{
					// The link's from path is evaluated relative to baseNode; a source that no
					// longer resolves is skipped instead of failing the whole check.
					CoreNode linkedFromNode = baseNode.evalToNode(linkData.getFrom());
					// Only a source with tree type 4 that is not baseNode itself counts, so a link
					// from the node to itself still gives "false".
					if (linkedFromNode.getTreeType() == 4 && !linkedFromNode.equals(baseNode))
						return "true";
				}
				catch (CoreExpressionException e)
				{
					// odd. node did not exist.
				}
			}
			return "false";
		}
	};

	public static final ChangeProperty HAS_ALARM_ACTION = new ChangeProperty("prop_has_alarm_action", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			// The && short-circuits, so getExpectedChild runs only when the notifications child
			// exists; an empty notifications node gives "false".
			return String.valueOf(	baseNode.hasChild(RefName.NOTIFICATIONS) &&
									baseNode.getExpectedChild(RefName.NOTIFICATIONS).hasChildren());
		}
	};

	public static final ChangeProperty HAS_TREND_GRAPH = new ChangeProperty("prop_has_trend_graph", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			if(baseNode.hasChild(RefName.REPORTS))
			{
				CoreNode reports = baseNode.getExpectedChild(RefName.REPORTS);
				// Children of type 35 are cast to CoreReportNode; this property is "true" if any
				// of them is a trend graph, while HAS_REPORT is "true" if any is not. Example: one
				// trend graph plus one other report makes both "true".
				List trendGraphs = reports.getChildrenByType((short) 35);
				Iterator iter = trendGraphs.iterator();
				while (iter.hasNext())
				{
					CoreReportNode graphNode = (CoreReportNode) iter.next();
					if (graphNode.isTrendGraph())
						return "true";
				}
			}
			return "false";
		}
	};

	public static final ChangeProperty HAS_REPORT = new ChangeProperty("prop_has_report", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			if(baseNode.hasChild(RefName.REPORTS))
			{
				CoreNode reports = baseNode.getExpectedChild(RefName.REPORTS);
				List trendGraphs = reports.getChildrenByType((short) 35);
				Iterator iter = trendGraphs.iterator();
				while (iter.hasNext())
				{
					CoreReportNode graphNode = (CoreReportNode) iter.next();
					if (!graphNode.isTrendGraph())
						return "true";
				}
			}
			return "false";
		}
	};

	public static final ChangeProperty HAS_LOCATION_PRIVILEGE = new ChangeProperty("prop_has_location_privilege", false, changePropertyMap)
	{
		public String getProperty(final CoreNode baseNode)
		{
			try
			{
				// A CJException raised while reading the security children makes the answer
				// "false".
				CoreNode security = baseNode.getChild(RefName.SECURITY);
				CoreBooleanNode ignNode = (CoreBooleanNode) security.getChild(RefName.IGNORE_ABOVE_SECURITY);
				// When ignore-above-security is set, sets is never read; otherwise the answer is
				// whether sets has any children.
				if (Boolean.valueOf(ignNode.getValue()))
					return "true";
				else
					return String.valueOf(security.getChild("sets").hasChildren());
			}catch (CJException e)
			{
				return "false";
			}
		}
	};

	/**
	 * Set once from the constructor: IO_NUMBER, COM_ENABLED, CENTRAL_VALUE_COM_ENABLED, ADDRESS,
	 * ADDRESS2 and ALARM_SOURCE are writable; all other constants here are not.
	 */
	boolean writable;

	public ChangeProperty(String stringForm, boolean writable, Map searchMap)
	{
		super(stringForm, searchMap);
		this.writable = writable;
	}

	public boolean isWritable()
	{
		return writable;
	}

	public static ChangeProperty lookup(String look)
	{
		// Returns null when no entry matches look; because the TreeMap has no comparator, a null
		// look throws NullPointerException.
		return (ChangeProperty) changePropertyMap.get(look);
	}

	/**
	 * Initialized after every constant above, since static initializers run in textual order;
	 * placed earlier, its sets would be built from null references.
	 */
	private static HashMap<String, Set> propertyPathMapping = createPropertyPathMapping();

	private static HashMap<String, Set> createPropertyPathMapping()
	{
		HashMap<String, Set> propPathMap = new HashMap<String, Set>();
		// Keys are matched against the relative path computed in getPropertiesAffectedBy; each IO
		// number path, nested or not, affects both the enabled state and the IO number.
		propPathMap.put("input_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
		propPathMap.put("output_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
		propPathMap.put("open/output_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
		propPathMap.put("close/output_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
		propPathMap.put("input/input_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
		propPathMap.put("output/output_number", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, IO_NUMBER)));
        // A com_enabled change affects three properties, while the mb_cv_com_enabled key is
        // matched as a path like every other key.
        propPathMap.put("com_enabled", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, COM_ENABLED, CENTRAL_VALUE_COM_ENABLED)));
        propPathMap.put("mb_cv_com_enabled", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, CENTRAL_VALUE_COM_ENABLED)));
        propPathMap.put("address", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, ADDRESS)));
        propPathMap.put("ccn_path", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, ADDRESS)));
		propPathMap.put("primary/address", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, ADDRESS)));
		// Only the secondary address maps to ADDRESS2; address, ccn_path and primary/address all
		// map to ADDRESS.
		propPathMap.put("secondary/address", new HashSet<ChangeProperty>(Arrays.asList(POINT_ENABLED, ADDRESS2)));
		// Keyed by the string form of the alarm-source reference name, the same name
		// getPropertyBaseNode accepts.
		propPathMap.put(RefName.EQ_EVENT_IS_ALARM_SRC.toString(), new HashSet<ChangeProperty>(Arrays.asList(ALARM_ENABLED, ALARM_SOURCE)));
		// Value changes map only to PRESENT_VALUE and leave POINT_ENABLED out.
		propPathMap.put("current_value", new HashSet<ChangeProperty>(Arrays.asList(PRESENT_VALUE)));
		propPathMap.put("present_value", new HashSet<ChangeProperty>(Arrays.asList(PRESENT_VALUE)));

		return propPathMap;
	}

	@SuppressWarnings("unchecked")
	public static Set getPropertiesAffectedBy(CoreNode baseNode, CoreNode mbPropertyNode)
	{
		// Example: for a node reached as open/output_number under baseNode the result is
		// {POINT_ENABLED, IO_NUMBER}; a path with no entry gives the immutable empty set.
		String path = mbPropertyNode.getRelativePath(baseNode);
		Set props = propertyPathMapping.get(path);
		if (props == null)
		{
			return Collections.EMPTY_SET;
		} else {
			// Returns the mapping's own set, so callers must not modify it or later calls would
			// see the change.
			return props;
		}
	}

	public static CoreNode getPropertyBaseNode(CoreNode node)
	{
		// Rules:
		//
		// input/output microblock parameter (including references to these values)
		// access/* (access subnode of input/output microblock, including references)
		// PLC equipment alarm source enable reference
		//
		// modification to these nodes can change the enabled state or attribute of a point

		CoreNode mbNode = null;		// node in question

		// A null node, or one that is neither in category 64, nor has the ACCESS attribute, nor
		// carries the alarm-source reference name, yields null; the name test runs last, so it is
		// reached only when the first two fail.
		if (node != null && (node.isInCategory(64) || node.hasAttribute(CoreNode.ACCESS) ||
							 node.getReferenceName().equals(RefName.EQ_EVENT_IS_ALARM_SRC.toString())))
		{
			// construct the path to the microblock
			mbNode = node;
			// A category-64 node is its own base; any other node climbs to the nearest ancestor in
			// category 64 or 8192, stopping at null.
			if (!mbNode.isInCategory(64))
			{
				// each directly PLC point must have a microblock or equipment parent
				// (if the former, there could be potentially additional nesting)

				while(mbNode != null && !mbNode.isInCategory(64) &&
					  !mbNode.isInCategory(8192))
					mbNode = mbNode.getParent();
			}

			// Stopping at a category-8192 ancestor or running out of parents gives null. Example:
			// an access node directly under a category-64 microblock returns that microblock,
			// while an alarm-source reference directly under a category-8192 node returns null.
			if (mbNode == null || !mbNode.isInCategory(64))
			{
				// not a point we're interested in
				mbNode = null;
			}
		}

		return mbNode;
	}

	public String getProperty(CoreNode node)
	{
		// Every constant above overrides this method; it throws for any instance that does not.
		throw new RuntimeException("The method for " + this + " should have been overridden");
	}

	public static void setProperty(CoreNode node, Constant propertyConst, Object value)
	{
		throw new RuntimeException("This method has not been implemented yet");
	}
}

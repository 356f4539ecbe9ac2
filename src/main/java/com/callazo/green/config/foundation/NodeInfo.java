/*
 * Describes kinds of node as a pair of a short node type and an optional template path returned by
 * getCloneFromNodePath, plus a hook to run on a newly created node. The constants list the core
 * kinds first, then the BACnet, CMnet and CCN kinds. BasicNodeInfo is the implementation behind
 * every constant here; its fields are set only in the constructor, so each constant keeps the
 * values it was built with.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.core.data.CoreNode;

public interface NodeInfo {

    /**
     * A null path, here and for the tree root, means getCloneFromNodePath returns null for that
     * kind.
     */
    public final static NodeInfo System = new NodeInfo.BasicNodeInfo((short) 5, null);

    public final static NodeInfo Area = new NodeInfo.BasicNodeInfo((short) 9, "/defs/core/new_area");

    public final static NodeInfo HierarchicalServer = new NodeInfo.BasicNodeInfo((short) 68,
            "/defs/core/new_serv");

    public final static NodeInfo HierarchicalServerTreeRoot = new NodeInfo.BasicNodeInfo(
            (short) 66, null);

	public final static NodeInfo NavigationLink = new NodeInfo.BasicNodeInfo((short) 67, "/defs/core/new_nav");

    public final static NodeInfo ScheduleGroup = new NodeInfo.BasicNodeInfo((short) 31, "/defs/core/groups/schedulegroup");

    /**
     * EquipmentBACnet and DriverBACnet below share one clone path and differ only in type code;
     * EquipmentCMnet and DriverCMnet pair the same way.
     */
    public final static NodeInfo EquipmentBACnet = new NodeInfo.BasicNodeInfo((short) 207, "/defs/master/bacnet/new_equipment");

    // Virtual Devices
    public final static NodeInfo DriverBACnet = new NodeInfo.BasicNodeInfo((short) 253, "/defs/master/bacnet/new_equipment");

    // BACnet

    public final static NodeInfo RouterBACnet = new NodeInfo.BasicNodeInfo((short) 231, "/defs/master/bacnet/new_router");

    public final static NodeInfo HalfRouterBACnet = new NodeInfo.BasicNodeInfo((short) 235, "/defs/master/bacnet/new_half_router");

	public final static NodeInfo DeviceBACnet = new NodeInfo.BasicNodeInfo((short) 204, "/defs/master/bacnet/new_device");

	public final static NodeInfo DeviceRouterBACnet = new NodeInfo.BasicNodeInfo((short) 233, "/defs/master/bacnet/new_device_router");

    public final static NodeInfo DeviceHalfRouterBACnet = new NodeInfo.BasicNodeInfo((short) 237, "/defs/master/bacnet/new_device_half_router");

	public final static NodeInfo ExpanderBACnet = new NodeInfo.BasicNodeInfo((short) 239, "/defs/master/bacnet/new_expander");

    // CMNet

	public final static NodeInfo DriverCMnet = new NodeInfo.BasicNodeInfo((short) 306, "/defs/master/cmnet/new_equipment");

    public final static NodeInfo EquipmentCMnet = new NodeInfo.BasicNodeInfo((short) 302, "/defs/master/cmnet/new_equipment");

    public final static NodeInfo NetworkCMnet = new NodeInfo.BasicNodeInfo((short) 300, "/defs/master/cmnet/new_network");

    public final static NodeInfo DeviceCMnet = new NodeInfo.BasicNodeInfo((short) 301, "/defs/master/cmnet/new_device");

    public final static NodeInfo DeviceRouterCMnet = new NodeInfo.BasicNodeInfo((short) 305, "/defs/master/cmnet/new_device_router");

    // CCN

    public final static NodeInfo DeviceCCN = new NodeInfo.BasicNodeInfo((short) 602, "/defs/master/carrier/new_device");

    /**
     * The CCN kinds take their templates from the carrier branch of /defs/master rather than a
     * branch named after the protocol.
     */
    public final static NodeInfo DeviceRouterCCN = new NodeInfo.BasicNodeInfo((short) 601, "/defs/master/carrier/new_device_router");

    short getNodeType();
    String getCloneFromNodePath();
    void postCreationProcessing(CoreNode newlyCreatedNode);

    /**
     * Stores both constructor values unchanged and exposes them through the getters.
     */
    class BasicNodeInfo implements NodeInfo {
		private short nodeType;
		private String cloneFromNodePath;

		public BasicNodeInfo(short nodeType, String cloneFromNodePath) {
			this.nodeType = nodeType;
			this.cloneFromNodePath = cloneFromNodePath;
		}

        public String getCloneFromNodePath() {
			return cloneFromNodePath;
		}

		public short getNodeType() {
			return nodeType; 
		}

		/**
		 * Every constant in this interface uses BasicNodeInfo, so none of them adds work after a
		 * node is created.
		 */
		public void postCreationProcessing(CoreNode newlyCreatedNode) {
			//no further processing required
		}
	}
}

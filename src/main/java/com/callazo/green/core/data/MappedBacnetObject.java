package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Wraps a mapped BACnet object node. Its parent's reference name is cached as refName and used to
 * find the matching mapping under other protocols.
 */
public class MappedBacnetObject {
    private CoreNode bobjNode;
    private MicroblockAdapter mbAdapter = null;
    private String refName;

    public MappedBacnetObject(CoreNode node) {
        // Only node type 72 is accepted. Anything else is rejected up front so the parent-based
        // lookups below have the expected shape.
        if (node.getNodeType() != 72) {
            throw new IllegalArgumentException("Arg node should be of type " + NodeType.toString((short) 72));
        }
        this.bobjNode = node;
        refName = bobjNode.getParent().getReferenceName();

    }

    /**
     * Get a microblock adapter for this mapped BACnet object
     *
     * @return a microblock adapter
     * @throws CoreNotFoundException
     */
    public MicroblockAdapter getMicroblockAdapter() throws CoreNotFoundException {
        // The adapter is built lazily once and reused. A failed lookup leaves it null, so the next
        // call tries again.
        if (mbAdapter == null) {
            CoreNode microblock = getBobjrefTarget();
            mbAdapter = new BACnetMicroblockAdapter(microblock);
        }
        return mbAdapter;
    }

    /**
     * Looks up the target microblock from the value attribute of the mapped object, falling back to a lookup
     * by device id and object name when that attribute can't be resolved.
     *
     * @return the target microblock node
     */
    private CoreNode getBobjrefTarget() throws CoreNotFoundException {
        CoreNode targetNode;
        try {
            targetNode = bobjNode.getCoreNodeAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e) {
            // try referring to the target by object name
            CoreHWDevice device = (CoreHWDevice) bobjNode.findMyDevice();
            String devId = device.getDeviceId(false);
            String target = bobjNode.getValueString();
            try {
                targetNode = DeviceAndObjectCache.findObjectNode(bobjNode.getSession(), devId, target);
            } catch (CoreNotFoundException ignored) {
                throw e;
            }

        }
        return targetNode;
    }

    /**
     * Get the node of a specific protocol mapping
     *
     * @param protocol The protocol of the mapping
     * @return The mapping node
     */
    public CoreNode getMappingForProtocol(String protocol) throws CoreNotFoundException {
        // Climbs two levels to the BACnet list, then goes to its sibling named by protocol and
        // picks the child with the same reference name.
        CoreNode bacnetList = bobjNode.getParent().getParent();
        CoreNode mappedGrpNode = bacnetList.getParent().getChild(protocol).getChild(refName);
        return mappedGrpNode;
    }

    public boolean isEnabled() throws CoreNotFoundException {
        return bobjNode.getParent().getChild("enabled").getBooleanAttribute(CoreNode.VALUE);
    }

    /**
     * Returns true if this is mapped as a read only
     *
     * @return read-only
     * @throws CoreNotFoundException
     */
    public boolean isReadOnly() throws CoreNotFoundException {
        return bobjNode.getParent().getChild("read_only").getBooleanAttribute(CoreNode.VALUE);

    }

    /**
     * Get a display name for the Equipment that this point applies to.
     * @return The equipment display name or null if unknown.
     */
    public String getEquipmentDisplayName(){
        // Any CJException along the chain, including a missing microblock or equipment, yields
        // null instead of propagating.
        try{
            CoreNode myMicroblock = getMicroblockAdapter().getNode();
            CoreNode eq = myMicroblock.findMyEquipment();
            final String displayName = eq.getDisplayName();
            return displayName;
        } catch (CJException e) {
            return null;
        }
    }
}

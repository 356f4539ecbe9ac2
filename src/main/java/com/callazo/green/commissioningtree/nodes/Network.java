/*
 * Wraps a network node of the commissioning tree and validates and applies a network's editable
 * properties. Static helpers create a new network by cloning a definition node under a parent, map
 * between NetworkType and the numeric node types 202, 300 and 600, and build a blank template
 * record. applyValues takes a NetworkRecord and goes through the setters in a fixed order: names,
 * then network number, media type and port identifier together, then autoGen and allowProxyIp. The
 * last two read the media type, so they see the value just written. asRecord reads the same
 * properties back into a record.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commissioningtree.record.NetworkRecord;
import com.callazo.green.commissioningtree.record.NetworkResponseRecord;
import com.callazo.green.commissioningtree.record.NetworkType;
import com.callazo.green.commissioningtree.service.CollectionsService;
import com.callazo.green.commissioningtree.utility.PortInfoHelper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The network type is fixed when the wrapper is built, so every duplicate lookup searches networks
 * of this type's node type.
 */
public class Network extends BaseNodeWithDisplayName
{
    /**
     * Derived once from the wrapped node's node type and never changed, even if the node is later
     * edited.
     */
    private final NetworkType type;

    /**
     * Throws CJRuntimeException when the node's type is not 202, 300 or 600, so only network nodes
     * can be wrapped.
     */
    public Network(CoreNode node)
    {
        super(node);
        type = getTypeFromNodeType(node.getNodeType());
    }

    /**
     * Checks the parent before cloning, so a rejected parent leaves the tree unchanged; returns a
     * wrapper around the new cloned node.
     */
    public static Network createNetwork(CoreNode parent, NetworkType type)
    {
        short nodeType = parent.getNodeType();

        // tree id 2 is the NET tree
        if (!parent.isInTree(2))
            throw new IllegalArgumentException("Network parent must be in NET tree");

        String cloneSource = getCloneSource(type);
        // The child's node type comes from the definition node that will be cloned, not from
        // getNodeTypeFromType, so the children rule is checked against the type the clone will
        // actually have.
        short newNetworkNodeType = parent.getSession().getExpectedNode(cloneSource).getNodeType();
        // The error message reports the parent's node type, since the parent is what the rule
        // rejected.
        if (!NodeChildrenRules.canAddChild(newNetworkNodeType, parent))
            throw new IllegalArgumentException("Invalid parent type '" + NodeType.toString(nodeType) + "' for NETWORK");

        // Copies the definition node under the parent without an audit entry.
        CoreNode newNetworkNode = cloneNoAudit(parent, cloneSource);
        return new Network(newNetworkNode);
    }

    /**
     * Maps each network type to the definition node that new networks of that type are cloned
     * from; any other type throws IllegalStateException.
     */
    protected static String getCloneSource(NetworkType type)
    {
        String cloneSource;
        switch (type)
        {
            case BACNET: cloneSource = "/defs/master/bacnet/new_network"; break;
            case CMNET: cloneSource = "/defs/master/cmnet/new_network"; break;
            case CCN: cloneSource = "/defs/master/carrier/new_network"; break;
            default: throw new IllegalStateException("Network type " + type + " not handled");
        }
        return cloneSource;
    }

    /**
     * Inverse of getTypeFromNodeType, for example BACNET gives 202 and 202 gives BACNET back; used
     * as the search key for duplicate-number lookups.
     */
    public static short getNodeTypeFromType(NetworkType type)
    {
        switch (type)
        {
            case BACNET: return 202;
            case CMNET: return 300;
            case CCN: return 600;
            default:
                throw new CJRuntimeException("Unexpected type (" + type + ")");
        }
    }

    private static NetworkType getTypeFromNodeType(short nodeType)
    {
        switch (nodeType)
        {
            case 202: return NetworkType.BACNET;
            case 300: return NetworkType.CMNET;
            case 600: return NetworkType.CCN;
            default:
                throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(nodeType) + ")");
        }
    }

    /**
     * A record with every public field null is ignored. Otherwise each field is applied in turn,
     * and setErrorField is called before each step with that step's field name; a null field is
     * skipped by its setter.
     */
    public void applyValues(NetworkRecord networkRecord) throws CJException
    {
        // check for empty payload - if all fields are null then nothing to do

        boolean isEmpty = !Arrays.stream(NetworkRecord.class.getFields()).anyMatch(f ->
        {
            try
            {
                return f.get(networkRecord) != null;
            }
            catch (IllegalAccessException e)
            {
                // An unreadable field counts as non-null, so the record is treated as not empty
                // and gets applied.
                return true;            // shouldn't happen, shows there is an issue
            }
        });

        if (isEmpty)
            return;

        setErrorField("refName");
        setReferenceName(networkRecord.refName);


        setErrorField("displayName");
        setDisplayName(networkRecord.displayName);


        setErrorField("notations");
        setNotations(networkRecord.notations);


        // Network number, media type and port identifier are passed together because each check
        // depends on the other two; duplicates are not renumbered, and port use is checked.
        setNetworkPortInfo(networkRecord.networkNumber,
                           MediaType.fromString(networkRecord.mediaType),
                           networkRecord.portIdentifier,
                           false,
                           true);    //  check port in use


        // Runs after the media type is set, because setAutoGen checks the parent device's support
        // for the network's current media type.
        setErrorField("autoGen");
        setAutoGen(networkRecord.autoGen);

        // Also runs after the media type update, so switching a network to BACnet/SC and enabling
        // allowProxyIp in the same record passes.
        setErrorField("allowProxyIp");
        setAllowProxyIp(networkRecord.allowProxyIp);
    }

    public int getNetworkNumber()
    {
        return ((CoreNetwork)node).getNetworkNumber();
    }

    /**
     * Sets the number, then the media type, then the port. The number check gets the incoming
     * media type and port, not the stored ones, because those are written after it.
     */
    public void setNetworkPortInfo(Integer networkNumber, MediaType mediaType, Integer portIdentifier, boolean updateDuplicates, boolean checkInUse) throws CJException
    {
        setErrorField("networkNumber");
        // A top-level network is checked only against number and media type; a device-level one
        // also compares port identifiers.
        if (((CoreNetwork)node).isTopLevelNetwork())
        {
            setNetworkNumberForTopLevelNetwork(networkNumber, mediaType, updateDuplicates);
        }
        else
        {
            setNetworkNumberForDeviceLevelNetwork(networkNumber, mediaType, portIdentifier, updateDuplicates);
        }

        setErrorField("mediaType");
        setMediaType(mediaType);

        setErrorField("portIdentifier");
        // The number is passed on so the in-use check and the renumbering of duplicates can use
        // the new number.
        setPortIdentifier(portIdentifier, checkInUse, networkNumber, mediaType, updateDuplicates);
    }

    /**
     * Valid numbers run from 1 to 65534; for example 0 or 65535 are rejected with
     * Invalid_network_number before any lookup.
     */
    private void setNetworkNumberForTopLevelNetwork(Integer networkNumber, MediaType mediaType, boolean updateDuplicates) throws CJException
    {
        if (!((CoreNetwork)node).isTopLevelNetwork())
        {
            throw new CJRuntimeException("Programmer error! Attempting to set a device level network number without the port identifier");
        }

        if (networkNumber == null || networkNumber <= 0 || networkNumber >= 65535)
            throw new CJException(lookup("Invalid_network_number", String.valueOf(networkNumber)));

        // Duplicate network number is allowed if all of them are peer level network (same parent)

        CoreNetwork networkNode = (CoreNetwork) node;

        // Stays true only when every other network with this number shares this network's parent;
        // a duplicate under a different parent sets it false, and that only produces a warning.
        boolean allDuplicatesPeers = true;
        if (!CoreNetworkUtility.isUniqueNetworkNumber(networkNode.getSession(), getNodeTypeFromType(type), networkNumber))
        {
            List<CoreNetwork> dupNetNodes = CoreNetworkUtility.findDuplicateNetworksByNumber(networkNode.getSession(), getNodeTypeFromType(type), networkNumber);

            // Each duplicate is checked twice: first whether it sits on a device attached to this
            // network, then whether it is a peer with the same media type.
            for (CoreNetwork dupNetNode : dupNetNodes)
            {
                if (dupNetNode == node)
                    continue;

                try
                {
                    // the physical network number cannot be duplicated with other network attached to it.
                    // Check if there is any other networks sharing the parent device node with given networkNumber
                    // equal to dupNetNode subnet number.
                    CoreNode deviceNode = dupNetNode.findMyDevice();
                    // A duplicate whose device hangs directly under this network reuses the
                    // physical network's number for its subnet, which is rejected; duplicates with
                    // no device found skip this check.
                    if (node == deviceNode.getParent())
                    {
                        throw new CJException(lookup("Duplicate_network_number_physical_network", String.valueOf(networkNumber)));
                    }
                }
                catch (CoreNotFoundException ignored)
                {

                }

                // A peer under the same parent may share the number only with the same media type.
                // For example, two networks numbered 5 under one parent are accepted if both use
                // the same media type, and rejected if they differ.
                if (dupNetNode.getParent() == node.getParent())
                {
                    if (dupNetNode.getMediaType() != mediaType)
                    {
                        throw new CJException(lookup("Duplicate_network_number_physical_network", String.valueOf(networkNumber)));
                    }
                }
                else
                {
                    allDuplicatesPeers = false;
                }
            }
        }

        // if not changed, do nothing
        if (networkNumber == getNetworkNumber())
            return;

        // The duplicate checks above run even when the number is unchanged, so an existing
        // conflict is still reported; only the warning, unbinding and updates below are skipped.
        if (!allDuplicatesPeers)
        {
            addInformationMessage(lookup("Duplicate_network_number_warning", String.valueOf(networkNumber)));
        }

        // remove any binding to the physical network before changing its network number
        if (!node.getNewlyCreated())
        {
            // Runs only for nodes that already existed; a newly created node is left alone.
            StaticBindingUtility.removeNetworkBinding((CoreNetwork) node);
        }

        // Peers are collected while this node still has its old number, so the peers found are
        // those matching the old number, media type and port, and they move to the new number
        // together.
        if (updateDuplicates)
        {
            // If there is any duplicate network with the new network number under the same parent and matching media type,
            // change them too (This will not affect subnet networks)
            List<CoreNetwork> duplicatedPeerNetworks = getDuplicatedPeerNetworks();
            duplicatedPeerNetworks.forEach(coreNetwork -> coreNetwork.setNetworkNumber(networkNumber));
        }

        // Now change the network number
        ((CoreNetwork) node).setNetworkNumber(networkNumber);
    }

    /**
     * Same checks as the top-level case with two differences: the rejected duplicate is the
     * network this network's device sits on, and peers must match the port identifier as well as
     * the media type.
     */
    private void setNetworkNumberForDeviceLevelNetwork(Integer networkNumber, MediaType mediaType, Integer portIdentifier, boolean updateDuplicates) throws CJException
    {
        if (networkNumber == null || networkNumber <= 0 || networkNumber >= 65535)
            throw new CJException(lookup("Invalid_network_number", String.valueOf(networkNumber)));

        // Duplicate network number is allowed if all of them are peer level network (same parent)

        CoreNetwork networkNode = (CoreNetwork) node;

        boolean allDuplicatesPeers = true;
        if (!CoreNetworkUtility.isUniqueNetworkNumber(networkNode.getSession(), getNodeTypeFromType(type), networkNumber))
        {
            List<CoreNetwork> dupNetNodes = CoreNetworkUtility.findDuplicateNetworksByNumber(networkNode.getSession(), getNodeTypeFromType(type), networkNumber);

            for (CoreNetwork dupNetNode : dupNetNodes)
            {
                if (dupNetNode == node)
                    continue;

                // This network's own device is found first; a duplicate that is the network the
                // device is attached to would give the subnet the same number as its upstream
                // network.
                if (dupNetNode == node.findMyDevice().getParent())
                {
                    // the physical network number cannot be duplicated with other network attached to it.
                    throw new CJException(lookup("Duplicate_network_number_physical_network", String.valueOf(networkNumber)));

                }

                if (dupNetNode.getParent() == node.getParent())
                {
                    // Peers under one parent must share both media type and port identifier to
                    // reuse a number.
                    if (dupNetNode.getMediaType() != mediaType || dupNetNode.getPortIdentifier() != portIdentifier)
                    {
                        throw new CJException(lookup("Duplicate_network_number_physical_network", String.valueOf(networkNumber)));
                    }
                }
                else
                {
                    allDuplicatesPeers = false;
                }
            }
        }

        // if not changed, do nothing
        if (networkNumber == getNetworkNumber())
            return;

        if (!allDuplicatesPeers)
        {
            addInformationMessage(lookup("Duplicate_network_number_warning", String.valueOf(networkNumber)));
        }

        // remove any binding to the physical network before changing its network number
        if (!node.getNewlyCreated())
        {
            StaticBindingUtility.removeNetworkBinding((CoreNetwork) node);
        }

        if (updateDuplicates)
        {
            // If there is any duplicate network with the new network number under the same parent and matching media type,
            // change them too (This will not affect subnet networks)
            List<CoreNetwork> duplicatedPeerNetworks = getDuplicatedPeerNetworks();
            duplicatedPeerNetworks.forEach(coreNetwork -> coreNetwork.setNetworkNumber(networkNumber));

        }

        // Now change the network number
        ((CoreNetwork) node).setNetworkNumber(networkNumber);
    }

    /**
     * Read from the node each time, so it reflects any earlier setMediaType call.
     */
    public MediaType getMediaType()
    {
        return ((CoreNetwork)node).getMediaType();
    }

    /**
     * Null or unchanged values are ignored. Otherwise the value must fit the node type: 202 takes
     * any listed BACnet media type, 300 only CMNET and 600 only CCN, and any other node type
     * rejects every value.
     */
    private void setMediaType(MediaType mediaType) throws CJDataValueException
    {
        if (mediaType == null || mediaType == getMediaType())
            return;

        boolean invalid = true;
        if (node.getNodeType() == 202)
            invalid = Arrays.stream(CollectionsService.allBacnetMediaTypes).noneMatch(t->mediaType == t);
        else if (node.getNodeType() == 300)
            invalid = mediaType != MediaType.CMNET;
        else if (node.getNodeType() == 600)
            invalid = mediaType != MediaType.CCN;

        if (invalid)
            throw new CJDataValueException(lookup("Invalid_media_type", mediaType));

        // If the attribute write fails, the exception is replaced by a localized message naming
        // the rejected media type.
        try
        {
            node.setAttribute(CoreNodeConstants.MEDIA_TYPE, mediaType.toString());
        }
        catch (CJDataValueException ex)
        {
            throw new CJDataValueException(lookup("Media_type") + " '" + mediaType + "' " + lookup("isNotValid"));
        }
    }

    public int getPortIdentifier()
    {
        return ((CoreNetwork)node).getPortIdentifier();
    }

    /**
     * A null port leaves the port unchanged and skips every check; 0 is stored as 1, so port 0 and
     * port 1 are treated the same.
     */
    private void setPortIdentifier(Integer portIdentifier, boolean checkInUse, Integer networkNumber, MediaType mediaType, boolean updateDuplicates) throws CJException
    {
        if (portIdentifier == null)
            return;

        // if it is zero, change it to 1
        if (0 == portIdentifier)
            portIdentifier = 1;

        CoreNetwork networkNode = (CoreNetwork) node;
        // The range is decided by the network node itself, and the check runs on the value after 0
        // has become 1.
        if (networkNode.isInvalidPortIdentifierValue(portIdentifier))
        {
            throw new CJException("portIdentifier '" + portIdentifier + "' is invalid for this device");
        }

        // The in-use check runs only when checkInUse is true and the network is below a device.
        if (checkInUse && !networkNode.isTopLevelNetwork())
        {
            // Top level network does not need check for media type
            // (Two master network can have the same network number, as long as their parent is different.)
            // So a change to an existing top level network will not have issue duplicating existing network number or port id.
            new PortInfoHelper().checkPortIdInUse(networkNode.getParent(), networkNode, portIdentifier, networkNumber, mediaType);
        }

        // Port validation and the in-use check run even when the port is unchanged; only the
        // writes are skipped.
        if (portIdentifier != getPortIdentifier())
        {
            if (updateDuplicates)
            {
                // If there is any duplicate network with the new port id under the same parent and matching network number and media type, change them too
                List<CoreNetwork> duplicatedPeerNetworks = getDuplicatedPeerNetworks();
                // The parameter was reassigned above, so it is copied into a final local before
                // the lambda uses it.
                Integer finalPortIdentifier = portIdentifier;
                // Peers are collected before this node's port changes, so they are matched on the
                // old port and move with it.
                duplicatedPeerNetworks.forEach(coreNetwork -> coreNetwork.setPortIdentifier(finalPortIdentifier));
            }

            networkNode.setPortIdentifier(portIdentifier);
        }
    }

    /**
     * Finds networks of this type with the same number, the same parent, the same media type and
     * the same port identifier, based on the node's stored values, and excludes this node itself.
     */
    private List<CoreNetwork> getDuplicatedPeerNetworks()
    {
        List<CoreNetwork> duplicatesPeers = new ArrayList<>();
        CoreNetwork network = (CoreNetwork) node;
        List<CoreNetwork> dupNetNodes = CoreNetworkUtility.findDuplicateNetworksByNumber(network.getSession(), getNodeTypeFromType(type), network.getNetworkNumber());
        for (CoreNetwork dupNetNode : dupNetNodes)
        {
            if (dupNetNode != network &&
                dupNetNode.getParent() == network.getParent() &&
                dupNetNode.getMediaType() == network.getMediaType() &&
                dupNetNode.getPortIdentifier() == network.getPortIdentifier())
            {
                duplicatesPeers.add(dupNetNode);
            }
        }
        return duplicatesPeers;
    }

    public boolean getAutoGen()
    {
        return ((CoreNetwork)node).isAutoGen();
    }

    /**
     * A network whose parent is a BACnet hardware device can switch autoGen either way. Any other
     * network can only have autoGen false; a request for true throws.
     */
    public void setAutoGen(Boolean autoGen) throws CJException
    {
        if (autoGen == null || autoGen == getAutoGen())
            return;

        // Top-level network: autoGen false is valid, but true is not
        if (node.getParent() instanceof CoreBACnetHWDevice)
        {
            // Turning autoGen on needs device support for the feature in general and for this
            // network's media type; turning it off stores the current number on the device.
            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node.getParent();
            CoreNetwork network = (CoreNetwork) node;
            if (autoGen)
            {
                if (!deviceNode.supportsAutoGeneratedNetworkNumber())
                    throw new CJException("Device does not support auto generate network number");

                if (!deviceNode.isAutoGeneratedNetworkType(network.getMediaType()))
                    throw new CJException("Device does not support auto generate network number for media type '" + getMediaType() + "'");

                network.setDeviceAutoGen(deviceNode);
            }
            else
                network.setDeviceNetwork(deviceNode, getNetworkNumber());
        }
        else
        {
            if (autoGen)
                throw new CJException("Cannot set 'autoGen' true for top level network");
        }
    }


    /**
     * Read directly from the node, so the result reflects any earlier setAllowProxyIp call in the
     * same update.
     */
    public boolean getAllowProxyIp()
    {
        return ((CoreNetwork)node).isAllowScWithIpProxy();
    }

    /**
     * Null or unchanged values are ignored before the media type check, so sending the current
     * value for a non-BACnet/SC network does not throw.
     */
    public void setAllowProxyIp(Boolean allowProxyIp) throws CJException
    {
        if (allowProxyIp == null || allowProxyIp == getAllowProxyIp())
            return;

        if (((CoreNetwork)node).getMediaType() != MediaType.BACNET_SC)
        {
            throw new CJException("allowProxyIp only valid for BACnet/SC networks");
        }

        ((CoreNetwork)node).setAllowScWithIpProxy(allowProxyIp);
    }

    private static List<String> getParentDeviceAutoGenMediaTypes(CoreNode parent)
    {
        if (parent instanceof CoreBACnetHWDevice)
        {
            CoreBACnetHWDevice parentDevice = (CoreBACnetHWDevice) parent;
            return parentDevice.getAutoGeneratedMediaTypes().stream().map(MediaType::toString).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * The template's number is the next free number for this type's node type. Media type defaults
     * to BACnet/IP, port to 1 and both flags to false, with empty names and an empty id.
     */
    public static NetworkResponseRecord getNewTemplateRecord(CoreNode parent, NetworkType type)
    {
        NetworkRecord rec = new NetworkRecord();
        rec.refName = "";
        rec.displayName = "";
        rec.notations = "";
        rec.networkNumber = CoreNetworkUtility.getNextNetworkNumber(parent.getSession(), getNodeTypeFromType(type));
        rec.mediaType = MediaType.BACNET_IP.toString();
        rec.portIdentifier = 1;
        rec.autoGen = false;
        rec.allowProxyIp = false;
        // Tells a client which media types the parent device can auto-number, so it can offer
        // autoGen only where it applies.
        rec.autoGenMediaTypes = getParentDeviceAutoGenMediaTypes(parent);

        NetworkResponseRecord networkResponseRecord = new NetworkResponseRecord();
        networkResponseRecord.id = "";
        networkResponseRecord.properties = rec;
        networkResponseRecord.traits = emptyTraits();

        return networkResponseRecord;
    }

    /**
     * Converts the current node state into a record; the media type is stored as a string, so a
     * null media type here would throw.
     */
    public NetworkRecord asRecord()
    {
        NetworkRecord rec = new NetworkRecord();
        rec.refName = getReferenceName();
        rec.displayName = getDisplayName();
        rec.notations = getNotations();
        rec.networkNumber = getNetworkNumber();
        rec.mediaType = getMediaType().toString();
        rec.portIdentifier = getPortIdentifier();
        rec.autoGen = getAutoGen();
        rec.allowProxyIp = getAllowProxyIp();
        // Looked up from the parent device as the template does, so the list is empty for networks
        // that are not under a BACnet hardware device.
        rec.autoGenMediaTypes = getParentDeviceAutoGenMediaTypes(node.getParent());
        return rec;
    }
}

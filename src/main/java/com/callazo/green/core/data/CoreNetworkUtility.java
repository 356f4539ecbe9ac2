package com.callazo.green.core.data;

import com.callazo.green.commbase.api.AddressNotUniqueException;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CoreNetworkUtility {

    private final static int DEFAULT_PORT = 0;

    public static int getNextNetworkNumber(CoreDataSession session, short nodeType) {
        int nextNetworkNumber=-1;
        if (nodeType == 202) {  // CoreBACnetNetwork
            // Type 202 starts from the configured network number base. This node must exist.
            CoreNode defNetNumBase = session.getExpectedNode("/trees/config/system/toolsettings/networknumber_base");
            nextNetworkNumber = defNetNumBase.getIntAttribute(CoreNodeConstants.VALUE);
        } else if (nodeType == 600) {
            nextNetworkNumber = 0;
        } else {
            CJProduct.logFault("getNextNetworkNumber not implemented for node type " + NodeType.toString(nodeType));
        }
        // Counts up from the base until no network of this type uses the number. An unsupported
        // type starts at -1, and -1 always passes the uniqueness check because negative numbers
        // match nothing, so -1 is returned.
        while ( ! isUniqueNetworkNumber(session, nodeType, nextNetworkNumber) ) {
            nextNetworkNumber++;
        }
        return nextNetworkNumber;
    }

    public static boolean isUniqueNetworkNumber(CoreDataSession session, short nodeType, int testNum) {
        return (getNetworkNodeFromNumber(session, nodeType, testNum) == null);
    }

    public static boolean isValidNetworkNumber(CoreDataSession session, short nodeType, int testNum, CoreNode modifiedNode, int portId) {
        return validateNetworkNumber(session, nodeType, testNum, modifiedNode, portId, true) != -1;
    }

    /*
    Checks the new or modified network for use of a duplicate network number. Returns 0 if no conflict was found,
    -1 for a conflicting duplicate and -2 for a duplicate on a non-peer network.
     */
    public static int validateNetworkNumber(CoreDataSession session, short nodeType, int testNum, CoreNode modifiedNode, int portId, boolean validateUniqueness){
        int result = 0;
        if(validateUniqueness) {
            // modifiedNode must be a CoreNetwork, and a CoreBACnetNetwork for the media type
            // comparison below, otherwise the casts throw.
            boolean isTopLevelNetwork = ((CoreNetwork) modifiedNode).isTopLevelNetwork();
            List<CoreNetwork> networks = findDuplicateNetworksByNumber(session, nodeType, testNum);
            for (CoreNetwork networkNode : networks) {
                // The node being edited is skipped by path, ignoring case, so it does not count as
                // its own duplicate.
                if (networkNode.getPath().equalsIgnoreCase(modifiedNode.getPath())) {
                    continue;
                }

                boolean isPeerNetwork = networkNode.getParent() == modifiedNode.getParent();
                boolean sameMediaType = networkNode.getMediaType() == ((CoreBACnetNetwork) modifiedNode).getMediaType();
                boolean sameNetworkNumber = networkNode.getNetworkNumber() == testNum;

                // Peer sub-networks with the same media type: if a port is given, the number may
                // be reused only on that same port. With no port (0 or less), reuse is always
                // allowed.
                if (!isTopLevelNetwork && isPeerNetwork && sameMediaType) {
                    if (portId > 0) {
                        if (networkNode.getPortIdentifier() == portId && sameNetworkNumber) {
                            // allow same Network # if existing network has same port as new network
                            continue;
                        } else if (networkNode.getPortIdentifier() != portId && sameNetworkNumber) {
                            // reject other peer sub-network with same media type and network number but different port id
                            return -1;
                        }
                    } else {
                        if (sameNetworkNumber) {
                            // no port given: allow the same network number
                            continue;
                        }
                    }
                }

                if(isPeerNetwork && sameNetworkNumber && sameMediaType && isTopLevelNetwork) {
                    // allow same dnet if one is top-level and the other is a peer network with matching media type
                    continue;
                }

                // Peers that get here share a number despite different media types or one being
                // top-level. This is always rejected.
                if (isPeerNetwork && sameNetworkNumber) {
                    // warn on duplicate peer networks (port to port)
                    return -1;
                } else if (!isPeerNetwork && sameNetworkNumber) {
                    // The duplicate is rejected when it is the network that contains the modified
                    // network's parent device.
                    if (isNetworkForSameDevice((CoreNetwork) modifiedNode, networkNode)) {
                        // reject if the duplicate is the network above the modified network's own device
                        return -1;
                    }else {
                        // A non-peer duplicate only records -2 and the loop goes on, so a later -1
                        // can still override it.
                        result = -2;
                    }
                }
            }
        }
        return result;
    }

    // e.g., compare device/proxy/network
    private static boolean isNetworkForSameDevice(CoreNetwork modifiedNetwork, CoreNetwork duplicateNetwork) {
        if(!modifiedNetwork.isTopLevelNetwork() && modifiedNetwork.getParent() != null) {
            // Grandparent of the modified network. For a sub-network the parent is its device and
            // the device's parent is the network above.
            return modifiedNetwork.getParent().getParent() == duplicateNetwork;
        }
        return false;
    }

    /*
     * @param location - CoreNode whose BACnet network children are counted
     * @return Map of one network per media type and port combination, along with its usage count.
     */
    public static Map<CoreNode, Integer> getBACnetNetworkUsages(CoreNode location){
        Map<CoreNode, Integer> networkUsages = new HashMap<>();

        // build a list of existing networks for verification purposes
        List<CoreNode> networksList = location.getChildrenByType((short) 202);

        // enter into the map only 1 instance of each unique network and media type combination
        for (CoreNode network : networksList) {
            CoreBACnetNetwork networkNode = (CoreBACnetNetwork) network;
            // Linear scan of the keys: the first network seen for each media type and port becomes
            // the key that collects the later matches.
            Optional<CoreNode> matchingNetwork = networkUsages.keySet().stream()
                    .filter(n -> networkNode.getMediaType() == ((CoreBACnetNetwork)n).getMediaType() &&
                            networkNode.getPortIdentifier() == ((CoreBACnetNetwork)n).getPortIdentifier()).findFirst();
            if (matchingNetwork.isPresent()) {
                CoreBACnetNetwork networkInMap = (CoreBACnetNetwork) matchingNetwork.get();
                // A top-level network counts toward an existing entry only when its network number
                // matches. A sub-network counts whenever media type and port match. A top-level
                // network with a different number is neither counted nor added.
                if ((networkInMap.isTopLevelNetwork() && networkInMap.getNetworkNumber() == networkNode.getNetworkNumber()) || !networkInMap.isTopLevelNetwork()) {
                    networkUsages.put(networkInMap, networkUsages.get(networkInMap)+1);
                }
            } else {
                networkUsages.put(networkNode, 1);
            }
        }
        return networkUsages;
    }

    public static List<CoreNetwork> findDuplicateNetworksByNumber(CoreDataSession session, short nodeType, int testNum) {
        List<CoreNetwork> duplicateNetworks = new ArrayList<>();
        // Negative numbers never match, so the result is empty.
        if (testNum < 0) {
            return duplicateNetworks;
        }

        List<CoreNode> networks = session.selectNodesByType(nodeType);
        for (CoreNode node : networks) {
            CoreNetwork network = (CoreNetwork)node;
            // Type 600 leaves top-level networks out, so only sub-networks take part in the check.
            if (nodeType == 600 && network.isTopLevelNetwork()) {
                // ignore top-level networks if checking for duplicate MSTP
                continue;
            }
            if (network.getNetworkNumber() == testNum) {
                duplicateNetworks.add(network); // duplicate found
            }
        }
        return duplicateNetworks;
    }

    public static CoreNetwork getNetworkNodeFromNumber(CoreDataSession session, short nodeType, int testNum) {
        // Negative numbers never match, which makes them count as unique.
        if (testNum < 0) return null;

        List<CoreNode> networks = session.selectNodesByType(nodeType);
        for (CoreNode node : networks) {
            CoreNetwork network = (CoreNetwork)node;
            if (nodeType == 600 && network.isTopLevelNetwork()) {
                // ignore top-level networks if checking for duplicate MSTP
                continue;
            }
            if (network.getNetworkNumber() == testNum) {
                return network;  // duplicate found
            }
        }
        return null;
    }

    // Finds the top-level networks below each site
    public static List<CoreNode> findTopLevelNetworks(CoreDataSession session) {
        ArrayList<CoreNode> networks = new ArrayList<>();
        CoreNode net = session.getExpectedNode("$net");

        // Level 1 = sites, Level 2 = networks
        List<CoreNode> sites = CoreNode.sort(net.getChildrenByType((short) 105));

        for (CoreNode site : sites) {
            // Category 32768 children of each site are the networks. They are sorted within each
            // site, and sites are processed in sorted order.
            networks.addAll(CoreNode.sort(site.getChildrenByCategory(32768)));
        }

        return networks;
    }

    // return the parsed (MAC|NAT) addresses of the given nodes for the media type
    static List<byte[]> nodesListToMacList(List<CoreNode> nodes, MediaType mediaType, int defaultPort) throws CJException {
        return nodesToList(true, nodes, mediaType, defaultPort);
    }

    static List<byte[]> nodesListToNatList(List<CoreNode> nodes, MediaType mediaType, int defaultPort) throws CJException {
        return nodesToList(false, nodes, mediaType, defaultPort);
    }

    private static List<byte[]> nodesToList(boolean isMac, List<CoreNode> nodes, MediaType mediaType, int defaultPort) throws CJException {
        List<byte[]> macList = new ArrayList<>(nodes.size());
        for(CoreNode node : nodes) {
            String nodeMacString = node.getAttribute(isMac ? CoreNode.MAC_ADDRESS : CoreNode.NAT_ADDRESS);
            // Null, invalid and dynamic-marker addresses are skipped, so the list may be shorter
            // than nodes.
            if(nodeMacString != null && isValidMacAddress(nodeMacString, mediaType) && !DynamicBindingUtility.isDynamicAddressMarker(nodeMacString)) {
                try {
                    byte[] nodeMac = CJCommUtility.parseMacAddressString(nodeMacString, mediaType, defaultPort);
                    macList.add(nodeMac);

                    //Add the CCN nat to the list
                    if (!isMac && node instanceof CoreBACnetHWDevice) {
                        CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice)node;
                        // For a BACnet hardware device's NAT list, a CCN NAT address is added too.
                        // It is always parsed as BACNET_IP with default port 50005.
                        String natAddressForCcn = new CcnCoreHelper().getNatAddressForCcn(hwDevice);
                        if (! natAddressForCcn.isEmpty()) {
                            byte[] nodeCcnNat = CJCommUtility.parseMacAddressString(natAddressForCcn, MediaType.BACNET_IP, 50005);
                            macList.add(nodeCcnNat);

                        }
                    }
                } catch (CommException e) {
                    // skip addresses that can't be parsed
                }
            }
        }
        return macList;
    }

    /*
     * Checks the macString against the addresses of the given nodes, and returns it if
     * there's no conflict, otherwise the next free address.
     */
    static String makeUniqueMacAddress(String macString, List<CoreNode> nodesToCheck, MediaType mediaType) throws CJException {
        final List<byte[]> macList = nodesListToMacList(nodesToCheck, mediaType, DEFAULT_PORT);
        return makeUniqueMacAddressForMacList(macString, macList, mediaType);
    }
    static String makeUniqueMacAddressForMacList(String macString, List<byte[]> macList, MediaType mediaType) throws CJException {
        // Dynamic-address markers are returned before parsing because they are not literal
        // addresses.
        if(DynamicBindingUtility.isDynamicAddressMarker(macString)) {
            // It's always unique
            return macString;
        }
        byte[] mac = CJCommUtility.parseMacAddressString(macString, mediaType, DEFAULT_PORT);

        // Built before the list check so the message names the requested address, not one that was
        // incremented.
        String error = "Cannot find unique address after " + macString + " for " + mediaType.toString() + " media type.";
        // The requested address is returned unchanged when free. Only conflicts trigger the
        // search, which changes mac in place.
        if (!isMacAddressInList(mac, macList)) {
            return macString;
        }


        if(mediaType == MediaType.UNKNOWN) {
            throw new CommException("Can not make unique address: bad media_type: "+mediaType, 102);
        }
        if(mediaType == MediaType.ETHERNET || mediaType == MediaType.BACNET_IP || mediaType == MediaType.BACNET_SC || mediaType == MediaType.BACNET_IPV6) {
            // Index of the last octet that may vary. BACNET_IP uses 3, so only the first four
            // bytes (the IP part) change and any port bytes after them stay fixed.
            int octets = getLastOctectIndex(mediaType, mac);

            int counter=0;
            boolean fullenough;

            do {
                fullenough = false;
                // Walks octets from the last toward index 0 like an odometer. Each call bumps the
                // current octet once; after 255 misses in a row the octet is reset to 0 and the
                // loop carries into the next lower index.
                for(int i = octets; i >= 0; --i) {
                    mac[i]++;

                    if (!isMacAddressInList(mac, macList)) {
                        return CJCommUtility.createMacAddressString(mac, mediaType, DEFAULT_PORT);
                    }
                    // Keeps retrying the same octet until it has wrapped through 256 values. The
                    // break restarts the for loop at the last octet, so the carry resets only
                    // after a full cycle has been searched.
                    if(counter < 255) {
                        fullenough = true;
                        counter++;
                        break;
                    }
                    counter = 0;
                    // set this octet back to 0
                    mac[i] = 0;
                }
            }while(fullenough);
            // Reached only when the carry runs past index 0, meaning every address from the last
            // octet down to the first was tried.
            throw new AddressNotUniqueException(error);

        }
        else if (mac.length == 1) { // 1-octet mac
            // CCN addresses go up to 239, others up to 255
            int max=255;
            // With CCN, 239 increments cap the search. Starting from 5, this stops after 239
            // steps, including the skipped 0.
            if(mediaType == MediaType.CCN) max = 239;

            mac = incrementHelper(mac, max, macList);
            if (mac == null) {
                throw new AddressNotUniqueException(error);
            }
            return CJCommUtility.createMacAddressString(mac, mediaType, DEFAULT_PORT);

        } else
            throw new IllegalArgumentException("makeUniqueMacAddress - unsupported media type "+mediaType);

    }

    private static int getLastOctectIndex(MediaType mediaType, byte[] mac) {
        int len;
        if(mediaType == MediaType.BACNET_IP) {
            len = 3;
        }else if(mediaType == MediaType.ETHERNET || mediaType == MediaType.BACNET_SC) {
            len = 5;
        }else if(mediaType == MediaType.BACNET_IPV6) {
            // A three-byte BACNET_IPV6 address is a short form whose last index is 2; any other
            // length is treated as 16 bytes.
            if(mac.length == 3) {
                len = 2;
            }else {
                len = 15;
            }
        }else{
            len = 0;
        }
        return len;
    }

    static String makeUniqueNatAddress(String natString, List<CoreNode> nodesToCheck, MediaType mediaType) throws CJException {
        final List<byte[]> natList = nodesListToNatList(nodesToCheck, mediaType, DEFAULT_PORT);
        return makeUniqueMacAddressForMacList(natString, natList, mediaType);
    }

    // returns the mac address, or null if no more mac to check.
    private static byte[] incrementHelper(byte[] mac, int max, List<byte[]> macList) {
        int counter = 0;
        // Tries at most max increments. Java bytes are signed, so 127 wraps to -128 and on to 0.
        // Reaching 0 counts as a try but is never returned, so address 0 is never handed out.
        while (counter < (max)) {
            mac[0]++;
            if ((mac[0] & 0xFF) > max) {
                mac[0] = 0;
            }

            // roll over
            if (mac[0] == 0) {
                counter++;
                continue;
            }

            if (!isMacAddressInList(mac, macList)) {
                return mac;
            }
            counter++;
        }

        return null; // no mac found
    }

    public static boolean isMacAddressInList(byte[] macAddress, List<byte[]> macList) {
        for (byte[] mac : macList) {
            if (Arrays.equals(macAddress, mac))
                return true;
        }

        return false;
    }

    // returns true if the mac is valid, false if not valid
    public static boolean isValidMacAddress(String macAddress, MediaType mediaType) {
        // Null is rejected first, before the media-type validation call.
        if (macAddress == null) return false;

        try {
            DynamicBindingUtility.validateAddressForMediaType(mediaType, macAddress, true);
        } catch (CJDataValueFormatException e) {
            return false;
        }

        return true;
    }

}

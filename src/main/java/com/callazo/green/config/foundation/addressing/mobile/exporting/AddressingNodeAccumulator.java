package com.callazo.green.config.foundation.addressing.mobile.exporting;

import com.callazo.green.config.foundation.addressing.common.nodes.AddressingNodeFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.GeoAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.NetworkAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SiteAddressingNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds a tree of Network-tree nodes from the given devices, then a matching Geographic tree from
 * the equipment attached to them. State lives in rootNode and is never cleared, so a second
 * accumulate call adds to the tree left by the first.
 */
public class AddressingNodeAccumulator {

    private final AddressingNodeFactory factory;
    private Node rootNode;

    public AddressingNodeAccumulator(AddressingNodeFactory factory) {
        this.factory = factory;
    }

    /**
     * An empty device list leaves rootNode null and yields a root with an empty name and no sites
     * or geo nodes.
     */
    public RootAddressingNode accumulate(List<CoreNode> devices, Date exportDate) {
        for (CoreNode device : devices) {
            accumulate(device);
        }

        return convertToAddressingNodes(exportDate);
    }

    private void accumulate(CoreNode device) {

        // Only nodes within the Network tree (tree 2) can be exported
        if (!device.isInTree(2)) {
            throw new IllegalArgumentException("Illegal node '" + device + "'. Must be within Network tree.");
        }

        // Generate inclusive list of this node and parent nodes
        List<CoreNode> heritage = getHeritage(device);

        // Retrieve the top-level of the tree (the tree root)
        CoreNode rootCoreNode = heritage.remove(0);
        // The first device fixes the root; later devices are assumed to share it, since their own
        // root entry is dropped without comparison.
        if (rootNode == null) {
            rootNode = new Node(rootCoreNode);
        }

        // Continue creating/retrieving nodes down the tree for the given node
        Node workingNode = rootNode;
        while (!heritage.isEmpty()) {
            CoreNode child = heritage.remove(0);
            // Reuses an existing child that equals this CoreNode, so devices sharing ancestors
            // merge into one branch instead of duplicating it.
            workingNode = workingNode.getOrCreateChildNode(child);
        }

        // Equipment is kept only on the device's own node, and only entries that resolve to
        // equipment in the Geographic tree.
        workingNode.attachedEquipment.addAll(getAttachedEquipmentPaths(device));
    }

    /**
     * Returns the path from the tree root down to node, inclusive at both ends, e.g. [root, site,
     * network, device]. Throws when no Network or Geographic root lies above node.
     */
    private List<CoreNode> getHeritage(CoreNode node) {

        // Create a list of this node's parents
        List<CoreNode> heritage = new ArrayList<>();

        // Start with the node itself
        heritage.add(node);

        // Generate inclusive list of this node and parent nodes
        CoreNode parent;
        for (parent = node.getParent(); parent != null && !isRoot(parent); parent = parent.getParent()) {
            heritage.add(parent);
        }

        // A null parent means the walk ran off the top without meeting a root.
        if (parent == null) {
            throw new IllegalStateException("Node is not underneath network tree.");
        }

        heritage.add(parent);

        // Collected bottom-up; reversed so index 0 is the root that callers remove first.
        Collections.reverse(heritage);

        return  heritage;
    }

    // The top of the tree is either the Network tree root or the Geographic tree root
    private boolean isRoot(CoreNode node) {
        return node.getNodeType() == 5 &&
                ("network".equals(node.getReferenceName()) || "geographic".equals(node.getReferenceName()));
    }

    private List<CoreNode> getAttachedEquipmentPaths(CoreNode deviceNode) {

        // Only children of node type 2 are mapped; those with no equipment counterpart in tree 1
        // are dropped.
        return deviceNode.getChildren().stream()
                .filter(c -> c.getNodeType() == 2)
                .map(this::findEquipmentPathInGeoTree)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private CoreNode findEquipmentPathInGeoTree(CoreNode equipmentNode) {
        try {
            // Tree 1 is the Geographic tree here; a missing counterpart throws and is mapped to
            // null.
            CoreNode geoTreeNode = equipmentNode.findInTree(1);
            if (!geoTreeNode.isInCategory(8192)) {
                return null;  // Whoops, we hit a spot in the geo tree which isn't equipment
            }

            return geoTreeNode;
        } catch (CoreNotFoundException e) {
            return null;     // This equipment node is not in the geo tree
        }
    }

    private RootAddressingNode convertToAddressingNodes(Date exportDate) {

        if (rootNode == null) {
            // There are no nodes in the tree
            return factory.createRoot("", exportDate, "sitebuilder", List.of(), List.of());
        }

        // Get the sites contained at the root
        List<SiteAddressingNode> sites = new ArrayList<>();

        // Create an LinkedHashSet for the equipment nodes so they maintain order from network tree
        Set<CoreNode> equipment = new LinkedHashSet<>();

        // Root children are sites and their children are top-level networks; deeper levels
        // alternate device and network, handled by the mutual recursion below.
        for (Node site : rootNode.getChildren()) {

            // Get the networks contained within the site
            List<NetworkAddressingNode> siteNetworks = new ArrayList<>();

            for (Node network : site.getChildren()) {

                // Create a NetworkAddressingNode for each top level network under the site
                NetworkAddressingNode networkNode = convertNetworkToAddressingNode(network, equipment);

                siteNetworks.add(networkNode);
            }

            // Create a SiteAddressingNode for each site
            sites.add(factory.createSite(site.node, siteNetworks));
        }

        // Must run after all sites are converted, because converting devices is what fills the
        // equipment set.
        List<GeoAddressingNode> geoAddressingNodes = accumulateGeoNodes(equipment);

        return factory.createRoot(rootNode.node.getDisplayName(), exportDate, "sitebuilder", sites, geoAddressingNodes);
    }

    private NetworkAddressingNode convertNetworkToAddressingNode(Node network, Set<CoreNode> equipment) {

        // Get the devices contained within the network
        List<DeviceAddressingNode> devices = new ArrayList<>();

        for (Node device : network.getChildren()) {

            DeviceAddressingNode node = convertDeviceToAddressingNode(device, equipment);

            devices.add(node);
        }

        return factory.createNetwork(network.node, devices);
    }

    private DeviceAddressingNode convertDeviceToAddressingNode(Node device, Set<CoreNode> equipment) {
        List<NetworkAddressingNode> networks = new ArrayList<>();

        for (Node network : device.getChildren()) {
            NetworkAddressingNode node = convertNetworkToAddressingNode(network, equipment);

            networks.add(node);
        }

        // Add any equipment attached to this device to the running list
        equipment.addAll(device.attachedEquipment);

        return factory.createDevice(device.node, networks);
    }

    private List<GeoAddressingNode> accumulateGeoNodes(Set<CoreNode> equipmentNodes) {

        // Null when no equipment was found.
        Node geoTree = buildGeoTree(equipmentNodes);

        if (geoTree == null) {
            return List.of();
        }

        // Convert the children of the 'Geographic' node into geo nodes, ignoring the top level 'Geographic' node
        return convertGeoNodes(geoTree.getChildren());
    }

    /**
     * Paths of all equipment share one root, taken from the first path; the set's order sets the
     * first-seen order of children.
     */
    private Node buildGeoTree(Set<CoreNode> equipmentNodes) {
        Node geoRootNode = null;

        for (CoreNode equipmentNode : equipmentNodes) {
            List<CoreNode> heritage = getHeritage(equipmentNode);

            // Retrieve the top-level of the tree (should be the Geographic)
            CoreNode rootCoreNode = heritage.remove(0);
            if (geoRootNode == null) {
                geoRootNode = new Node(rootCoreNode);
            }

            // Continue creating/retrieving nodes down the tree for the given node
            Node workingNode = geoRootNode;
            while (!heritage.isEmpty()) {
                CoreNode child = heritage.remove(0);
                workingNode = workingNode.getOrCreateChildNode(child);
            }
        }

        return geoRootNode;
    }

    private List<GeoAddressingNode> convertGeoNodes(List<Node> geoChildren) {

        List<GeoAddressingNode> results = new ArrayList<>();

        for (Node child : geoChildren) {
            CoreNode childCoreNode = child.node;
            // Category 8192 marks equipment, which becomes a leaf; its children in the geo tree
            // are not visited.
            if (childCoreNode.isInCategory(8192)) {                    // Create an EquipmentGeoNode
                // Equipment that is not also in the Network tree is skipped and produces no node.
                if (childCoreNode.isInTree(2)) {
                    try {
                        // Grab the 'network' node so we can generate network addressing
                        CoreNode nodeInNetTree = childCoreNode.findInTree(2);

                        // Add networking info when we are on the network tree
                        GeoAddressingNode node = factory.createEquipmentAddressingNode(childCoreNode, nodeInNetTree);

                        results.add(node);
                    } catch (CoreNotFoundException ignore) {}    // Ignore equipment since it is not on the network tree
                }
            } else {                                             // Create a GeoNode
                // Non-equipment nodes recurse, so a geo node can end up with an empty child list
                // if none of its equipment was in the Network tree.
                List<GeoAddressingNode> geoChildrenNodes = convertGeoNodes(child.getChildren());
                GeoAddressingNode node = factory.createGeoAddressingNode(childCoreNode, geoChildrenNodes);

                results.add(node);
            }
        }

        return results;
    }

    /**
     * Mutable tree node wrapping a CoreNode; children are matched by CoreNode equality and keep
     * insertion order until read.
     */
    private static class Node {

        private final CoreNode node;

        private final List<Node> children = new ArrayList<>();

        private final List<CoreNode> attachedEquipment = new ArrayList<>();

        public Node(CoreNode node) {
            this.node = node;
        }

        public Node getOrCreateChildNode(CoreNode child) {
            // Linear scan per lookup, so building costs grow with the number of siblings.
            return children.stream()
                    .filter(n -> n.node.equals(child))
                    .findFirst()
                    .orElseGet(() -> createChildNode(child));
        }

        private Node createChildNode(CoreNode child) {
            Node node = new Node(child);
            children.add(node);
            return node;
        }

        private int getSortOrder() {
            return node.getSort();
        }

        public List<Node> getChildren() {
            // Returns a sorted copy by CoreNode sort value; the stable sort keeps insertion order
            // for equal values, and changes to the copy do not affect the tree.
            return children.stream()
                    .sorted(Comparator.comparingInt(Node::getSortOrder))
                    .collect(Collectors.toList());
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }

}

/*
 * Selects the nodes below a BACnet device driver that carry CRITICAL_COMM and count as critical
 * for upload or as read-only, judged against the device's home network. Each check builds a
 * predicate from the home network's instance override parameter. That predicate uses the home
 * network number node's parent (the NPO), the NPO's parent container, an extra NPO for BACnet IP
 * network 1 when the home network is BACnet IP network 2, and the dbids of every NETNUM and
 * AUTONUM override node. walkDriver applies the predicate recursively to every descendant in
 * sorted order.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Determines which instance model nodes of a device are critical parameters with respect to the device's
 * home network.
 */
public class Gen5CriticalParameters {
    private static final CJTrace trace = new CJTrace(Gen5CriticalParameters.class);

    /**
     * Finds critical upload nodes under the driver of a BACnet hardware device for its home network.
     *
     * @return Will not return null.  May return empty list.
     *
     * @throws CJException for problems related to the device or runtime state.
     */
    public List<CoreNode> findCriticalUploadNodesForHomeNetwork(CoreEquipmentNode driver) throws CJException {
        // The driver's parent must be a CoreBACnetHWDevice; any other parent type throws
        // ClassCastException.
        CoreBACnetHWDevice device = (CoreBACnetHWDevice) driver.getParent();
        Predicate<CoreNode> homeNetworkCheck = getHomeNetworkCheckForUpload(device);
        List<CoreNode> criticalNodes = new ArrayList<>();
        // Only descendants are tested; the driver node itself is never added.
        walkDriver(driver, homeNetworkCheck, criticalNodes);
        return criticalNodes;
    }

    public List<CoreNode> findCriticalReadOnlyNodesForHomeNetwork(CoreEquipmentNode driver) throws CJException {
        CoreBACnetHWDevice device = (CoreBACnetHWDevice) driver.getParent();
        Predicate<CoreNode> homeNetworkCheck = getHomeNetworkCheckForReadOnly(device);
        List<CoreNode> readOnlyNodes = new ArrayList<>();
        walkDriver(driver, homeNetworkCheck, readOnlyNodes);
        return readOnlyNodes;
    }

    /**
     * Determines if given value object should be considered a read-only critical parameter as result of device or
     * network settings.  Returns false if the state cannot be determined.
     */
    public boolean isReadOnlyCriticalValue(CoreNode valueNode){
        // Nodes without CRITICAL_COMM return false before any device or network lookup happens.
        if (!valueNode.getBooleanAttribute(CoreNode.CRITICAL_COMM, false)) return false;
        try {
            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) valueNode.findMyDevice();
            return getHomeNetworkCheckForReadOnly(deviceNode).test(valueNode);
        } catch (CJException e) {
            if (trace.general)
                trace.info("Could not determine readonly critical comm state for "+valueNode.getDisplayPath(), e);
            return false;
        }
    }

    private Predicate<CoreNode> getHomeNetworkCheckForReadOnly(CoreBACnetHWDevice device) throws CJException {
        InstanceOverrideParameter homeNetworkIPO = getHomeNetworkIPO(device);
        CoreNode homeNPO = getNPO(device, homeNetworkIPO);
        // When the home network is BACnet IP network 2, nodes under the network 1 NPO also count
        // as home. For any other home network this stays null, and isDecendentOf then returns
        // false.
        CoreNode dependentNPO = (homeNetworkIPO == InstanceOverrideParameter.BACNET_IP_NETWORK_2) ?  getNPO(device, InstanceOverrideParameter.BACNET_IP_NETWORK_1) : null;
        Set<Long> overrides = getOverrideSet(device);
        // Requires a network override node for the home network; if getNPO returns null, no
        // node is treated as read-only.
        if (homeNPO == null) return (CoreNode n) -> false;
        CoreNode npoContainer = homeNPO.getParent();
        return (CoreNode n) -> {
            if (!(n.getBooleanAttribute(CoreNode.CRITICAL_COMM, false))) return false;
            // Critical nodes outside the NPO container are always read-only. Inside it, only nodes
            // under the home or dependent NPO, or nodes that are override nodes themselves, are
            // read-only.
            if (npoContainer.isAncestorOf(n))
                return
                        isDecendentOf(n, homeNPO) ||
                                isDecendentOf(n, dependentNPO) ||
                                isOverride(n, overrides);
            else
                return true;
        };
    }

    private Predicate<CoreNode> getHomeNetworkCheckForUpload(CoreBACnetHWDevice device) throws CJException {
        InstanceOverrideParameter homeNetworkIPO = getHomeNetworkIPO(device);
        CoreNode homeNPO = getNPO(device, homeNetworkIPO);
        CoreNode dependentNPO = (homeNetworkIPO == InstanceOverrideParameter.BACNET_IP_NETWORK_2) ?  getNPO(device, InstanceOverrideParameter.BACNET_IP_NETWORK_1) : null;
        Set<Long> overrides = getOverrideSet(device);
        CoreNode npoContainer = homeNPO.getParent();
        return (CoreNode n) -> {
            if (!(n.getBooleanAttribute(CoreNode.CRITICAL_COMM, false))) return false;
            // A node inside the container, or any override node, counts for upload only when it
            // lies under the home or dependent NPO and is not an override node. A critical node
            // outside the container that is not an override is always included. So the home
            // network number node counts as read-only but is never an upload node.
            if (npoContainer.isAncestorOf(n) || isOverride(n,overrides)) {
                if ((isDecendentOf(n, homeNPO) && !isOverride(n,overrides)) ||
                   (isDecendentOf(n, dependentNPO) && !isOverride(n,overrides)))
                    return true;
                return false;
            }
            else
                return true;
        };
    }

    @NotNull
    private Set<Long> getOverrideSet(CoreBACnetHWDevice device) {
        // LinkedHashSet keeps the dbids in parameter order and drops duplicates.
        Set<Long> overrides = new LinkedHashSet<>();
        List<InstanceOverrideParameter> overrideParameters =  InstanceOverrideParameter.getParameterGroup(InstanceOverrideParameter.GroupName.NETNUM.name());
        overrideParameters.addAll(InstanceOverrideParameter.getParameterGroup(InstanceOverrideParameter.GroupName.AUTONUM.name()));
        for (InstanceOverrideParameter parameter : overrideParameters) {
            try {
                // A failure for one parameter is ignored so the remaining ones are still checked,
                // and parameters with no override node add nothing.
                CoreNode overrideNode = InstanceOverride.getInstanceOverrideNode(device, parameter);
                if (overrideNode != null)
                    overrides.add(overrideNode.getDbidObject());
            } catch (CJException e) {
                // ignore issues with IPO on a particular device
            }
        }
        return overrides;
    }

    private boolean isDecendentOf(CoreNode node, CoreNode ancestor) {
        // A null ancestor, such as a missing dependent NPO, never matches.
        if (ancestor == null)
            return false;
        return ancestor.isAncestorOf(node);
    }

    private boolean isOverride(CoreNode node, Set<Long> overideNodeDbids) {
        // Matches by dbid, so a different CoreNode object for the same database entry still counts
        // as an override.
        return overideNodeDbids.contains(node.getDbidObject());
    }

    private void walkDriver(CoreNode node, Predicate<CoreNode> filter, List<CoreNode> criticals){
        List<CoreNode> children = node.getSortedChildren();
        for (CoreNode child : children) {
            // Nodes whose parameter still needs writing are left out even if the predicate accepts
            // them. Recursion still descends into every child either way.
            if (filter.test(child) && !child.getParNeedsWriting())
                criticals.add(child);
            walkDriver(child, filter,criticals);
        }
    }

    private InstanceOverrideParameter getHomeNetworkIPO(CoreBACnetHWDevice deviceNode) throws CJException {
        CoreNetwork homeNetwork = (CoreNetwork) deviceNode.findMyNetwork();
        // The port identifier defaults to 1 when the device has none, and the override parameter
        // is chosen from the home network and this port.
        int portId = deviceNode.getIntAttribute(CoreNode.PORT_IDENTIFIER, 1);
        InstanceOverrideParameter homeNetworkIPO = InstanceOverrideParameter.getParameter(homeNetwork, portId);
        return homeNetworkIPO;
    }

    private boolean isDeviceIdProperties(CoreNode coreNode) {
        if (coreNode.getParent().getReferenceName().equals("device")) {
            // True only for object_instance or auto_identity_scheme whose parent is named device;
            // the names are compared case-sensitively.
            if (coreNode.getReferenceName().equals("object_instance") || coreNode.getReferenceName().equals("auto_identity_scheme")) {

                return true;
            }
        }
        return false;
    }

    private CoreNode getNPO(CoreBACnetHWDevice deviceNode, InstanceOverrideParameter homeNetworkIPO) throws CoreExpressionException, CoreNotFoundException {
        CoreNode networkNumberNode= InstanceOverride.getInstanceOverrideNode(deviceNode, homeNetworkIPO);
        // Returns the override node's parent, or null when the device has no override node for
        // this parameter.
        if (networkNumberNode != null)
            return networkNumberNode.getParent();
        return null;
    }

}

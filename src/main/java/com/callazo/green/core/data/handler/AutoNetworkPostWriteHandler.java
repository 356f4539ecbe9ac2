package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

/**
 * Handles post write actions for network attributes.
 */
public class AutoNetworkPostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(AutoNetworkPostWriteHandler.class);

    /**
     * Gets the new value of the attribute that was written to and sets the auto generation setting of the associated
     * network to that new value.
     * @param handlerKey the PostWriteHandler key associated with this handler.
     * @param node       the core node representing the node to which the write request was directed.
     * @param na         the attribute written to.
     * @param oldValue   the previous value of the attribute.
     * @param arg        handler specific argument
     */
    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // A null or non-"true" old value parses as false.
        boolean oldValueBoolean = Boolean.parseBoolean(oldValue);
        boolean newValueBoolean = node.getBooleanAttribute(CoreNode.VALUE);

        // The network is only touched on a real change, so rewriting the same value has no effect.
        if (oldValueBoolean != newValueBoolean) {
            // we are actually changing the value
            CoreNetwork network = findCorrectNetwork(node);
            if (network != null) {
                network.setAutoGen(newValueBoolean);
            }
        }
    }

    private CoreNetwork findCorrectNetwork(CoreNode node) {
        try {
            // The cast assumes the node lives under a BACnet hardware device.
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)node.findMyDevice();
            // If no reference name rule matches, this stays empty, and the indexOf below returns
            // -1, so substring throws an unchecked error.
            String gqlPath = "";
            // Order matters: a name containing "gige" is tried before "s1" and "s2".
            if (node.getReferenceName().contains("gige")) {
                gqlPath = InstanceOverrideParameter.AUTO_IP_NETWORK_1.gqlPath();
            } else if (node.getReferenceName().contains("s1")) {
                // Port s1 maps to the ARCNET network when the device has one, otherwise to MS/TP
                // network 1.
                if (haveArcnetNetwork(device)) {
                    gqlPath = InstanceOverrideParameter.AUTO_ARCNET_NETWORK_1.gqlPath();
                } else {
                    gqlPath = InstanceOverrideParameter.AUTO_MSTP_NETWORK_1.gqlPath();
                }
            } else if (node.getReferenceName().contains("s2")) {
                gqlPath = InstanceOverrideParameter.AUTO_MSTP_NETWORK_2.gqlPath();
            }
            // Only the part before the first dot is kept, giving the network node's path relative
            // to the device.
            String networkPath = gqlPath.substring(0, gqlPath.indexOf('.'));
            CoreNode networkNode = device.evalToNode(networkPath);
            return (CoreNetwork) networkNode;
        } catch (CoreNotFoundException | CoreExpressionException ignore) {
            if (trace.general) trace.info("Could not find network for: " + node);
            // A missing network is logged and null is returned, so the caller skips the update.
            return null;
        }
    }

    private boolean haveArcnetNetwork(CoreBACnetHWDevice device) {
        try {
            // Only whether this throws matters; the found network itself is not used.
            device.findMyArcnetNetwork();
            return true;
        } catch (CoreNotFoundException notFound) {
            return false;
        }
    }
}

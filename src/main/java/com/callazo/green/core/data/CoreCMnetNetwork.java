package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionType;

/**
 * The CoreCMnetNetwork class is the CMnet version of the CoreNetwork class.
 */

public class CoreCMnetNetwork extends CoreNetwork {
    private static final CJTrace trace = new CJTrace(CoreCMnetNetwork.class);

    public CoreCMnetNetwork(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    /**
     * Get the network number associated with this CMnet network node. For CMnet, this is obtained as follows:
     * <ul>
     * <li>If the parent is of node type 105 then the Network Number is 0.</li>
     * <li>Otherwise, the network number stored in the router device's bntp/net1 parameter, if non-zero.</li>
     * <li>Otherwise, 2400 plus the gateway of the router's segment address.</li>
     * </ul>
     *
     * @return the network number for this CMnet network node.
     */
    @Override
    public int getNetworkNumber() {
        try {
            // A network whose parent is type 105 always has network number 0.
            if (getParent().getNodeType() == 105) {
                return 0;
            }

            CoreNode router = findMyDevice();
            CoreUnsignedNode node = (CoreUnsignedNode) router.evalToNode("driver/legacy_fb/parameters/bntp/net1");
            // A zero net1 counts as unset and falls through to the derived number.
            if (node != null && node.getValue() != 0) {
                return node.getValue();
            }

            // No network number is configured on the router, so derive it from the router's segment address:
            // the base network number 2400 plus the gateway portion.
            CmnetAddressInfo info = new CmnetAddressInfo();
            router.getSGMP(info);
            // For example gateway 5 gives network number 2405.
            return 2400 + info.gateway;
        } catch (CJException e) {
            if (trace.general) {
                trace.error("Exception while trying to get Network Number: " + e);
            }
            // Any lookup failure is logged and reported as network 0, never thrown.
            return 0;
        }
    }

    /**
     * Set the network number of a CMnet network. Unlike BACnet this will set the network number in the
     * configuration for the network's device.
     *
     * @param networkNum set this number as the network number for this network.
     */
    @Override
    public void setNetworkNumber(int networkNum) {
        try {
            CoreNode router = findMyDevice();
            // Written as a string into the router's net1 parameter; failures are only logged.
            router.evalToNode("driver/legacy_fb/parameters/bntp/net1").setValueString(Integer.toString(networkNum));
        } catch (CJException e) {
            if (trace.general) {
                trace.error("Failed to set network number: " + e);
            }
        }
    }

    /**
     * CMnet networks have their default/primary connection as CMnet.
     */
    @Override
    public void initDefaultConnection() {
        super.initDefaultConnectionHelper(ConnectionType.CMNET_IP);
    }
}

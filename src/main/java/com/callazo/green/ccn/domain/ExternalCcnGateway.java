/*
 * Represents a CCN gateway that is not held as a device node. It answers every device-manager and
 * role query with false. It reads and writes its IP address through the CCN connection of the
 * network given to its constructor.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreIntegrityException;

public class ExternalCcnGateway implements CcnGateway {
    private final CcnNetwork ccnNetwork;

    public ExternalCcnGateway(CcnNetwork network) {
        ccnNetwork = network;
    }

    @Override
    public boolean isCcnDeviceManager() {
        // Callers must check this before calling toCcnDeviceManager, which always throws for this
        // type.
        return false;
    }

    @Override
    public CcnDeviceManager toCcnDeviceManager() {
        // This is unchecked, so nothing in the signature warns callers; guard with
        // isCcnDeviceManager first.
        throw new RuntimeException("The CCN Gateway is an external device.");
    }

    @Override
    public CcnNetwork getNetwork() {
        return ccnNetwork;
    }

    public String getNatAddress() {
        return "";
    }

    public String getServerNatAddress() {
        return "";
    }

    public String getIpAddress() {
        // The gateway stores no IP of its own. The value always comes from the network's
        // connection, so it tracks any change made there.
        return ccnNetwork.getCcnConnection().getIpAddress();
    }

    @Override
    public void setIpAddress(String ipAddress) throws CJDataValueException {
        try {
            // This reaches the same network as the ccnNetwork field.
            getNetwork().getCcnConnection().setIpAddress(ipAddress);
        } catch (CJException e) {
            // Any CJException from the connection, such as a rejected address, is rewrapped as
            // CoreIntegrityException with the same message and cause.
            throw new CoreIntegrityException(e.getMessage(), e);
        }
    }

    public boolean isIPAlarmAcknowledger() throws CJException {
        return false;
    }

    public boolean isCcnAlarmAcknowledger() throws CJException {
        return false;
    }

    public boolean isCcnTimeBroadcaster() throws CJException {
        return false;
    }

    @Override
    public void setSubnetMask(String subnetMask) throws CJDataValueException {

    }

    public void setIPAlarmAcknowledger(boolean isAcknowledger) throws CJException {

    }

    public void setCcnAlarmAcknowledger(boolean isAcknowledger) throws CJException {

    }

    @Override
    public void setCcnTimeBroadcaster(boolean isBroadcaster) throws CJException {

    }
}

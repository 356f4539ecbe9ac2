/*
 * Records one discovery problem, taken either from a router's info or from a found device, as
 * display strings plus the Reason that caused it. Both constructors stamp the creation time and
 * then fill the fields through the matching initFields overload. toString gives a one-entry log
 * text, and getSpecifics picks the values that go with each Reason.
 */
package com.callazo.green.discovery.bacnet.progress;

import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.discovery.bacnet.ALCDevice;

import java.util.Date;

public class DiscoveryProblemImpl implements DiscoveryProblem {

    private final Reason myReason;
    private String network;
    private String deviceInstance;
    private String ipAddress;
    private String msg;
    private final Date time;
    private String reason;
    private String modelName;
    private int deviceVendorId;
    private final int serverNetwork;

    /**
     * Router path: the caller supplies the server's own network, which initFields needs for the
     * wrong-home-network text, so it is assigned before initFields runs.
     */
    public DiscoveryProblemImpl(Reason myReason, ALCRouterInfo routerInfo, int serverNetwork) {
        this.myReason = myReason;
        this.serverNetwork = serverNetwork;
        time = new Date();
        initFields(routerInfo);
    }

    /**
     * Device path: there is no server network here, so it is stored as -1, and deviceVendorId
     * keeps its default of 0.
     */
    public DiscoveryProblemImpl(Reason myReason, ALCDevice device) {
        this.myReason = myReason;
        this.time = new Date();
        this.serverNetwork = -1;
        initFields(device);
    }

    /**
     * Network and device instance are stored as text, and the reason text is the Reason's message
     * with extra details appended for two reasons only.
     */
    private void initFields(ALCRouterInfo routerInfo) {
        BACnetAddress address = routerInfo.getHomeAddress();
        this.network = String.valueOf(address.getNetwork());
        this.deviceInstance = String.valueOf(routerInfo.getDeviceInstance());
        this.ipAddress = CommUtility.createMacAddressString(address.getMacAddress());
        this.modelName = routerInfo.getModelName();
        this.deviceVendorId = routerInfo.getDeviceVendorId();
        this.msg = myReason.getKey();
        this.reason = myReason.getMessage();
        if(myReason == Reason.WRONG_HOME_NETWORK) {
            this.reason += "Router's net =" + address.getNetwork() + " Server's net=" + serverNetwork;
        }
        if(myReason == Reason.VENDOR_ID_IS_NOT_SUPPORTED) {
            this.reason += " " + routerInfo.getDeviceVendorId() + " and model name " + routerInfo.getModelName();
        }
    }

    /**
     * The model name is always the fixed text "Device" on this path.
     */
    private void initFields(ALCDevice device) {
        this.network = String.valueOf(device.net);
        this.deviceInstance = device.getDeviceInstance();
        try {
            // If the media-aware formatter throws CJException, the device's own MAC string is used
            // instead, so ipAddress is still set.
            this.ipAddress = CJCommUtility.createSimpleMacAddressString(device.macAddress, device.mediaType);
        } catch (CJException e) {
            this.ipAddress = device.getMacAddressToString();
        }
        this.modelName = "Device";
        this.msg = myReason.getKey();
        this.reason = myReason.getMessage();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(msg).
           append(" at ").append(ipAddress).
           append(" net: ").append(network).
           append(" device instance ").append(deviceInstance).
           append(" Reason: ").append(reason).
           append("\n").append(" Time reported: ").append(time.toString());
       return sb.toString();
    }

    /**
     * Returns a new Date holding the same instant, so callers cannot change the stored time.
     */
    public Date getDate() {
        return new Date(time.getTime());
    }

    public String getDeviceInstance() {
        return deviceInstance;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getProblemType() {
        return msg;
    }

    public int getServerNetwork() {
        return serverNetwork;
    }

    /**
     * Turns the stored network text back into a number, for example "12" gives 12, and any text
     * that does not parse gives -1.
     */
    public int getNetwork() {
        try {
            return Integer.parseInt(network);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getModelName() {
        return modelName;
    }

    public int getDeviceVendorId() {
        return deviceVendorId;
    }

    public Reason getReason() {
        return myReason;
    }

    /**
     * The array contents and their order depend on the Reason. Any Reason not listed here gives a
     * one-element array holding an empty string, so the result is never empty.
     */
    @Override
    public Object[] getSpecifics() {
        if(myReason == Reason.WRONG_HOME_NETWORK) {
            return new Object[] {network, ipAddress, deviceInstance};
        }
        if(myReason == Reason.VENDOR_ID_IS_NOT_SUPPORTED) {
            return new Object[] {modelName, network, ipAddress, deviceInstance};
        }
        if(myReason == Reason.UNCONFIGURED_DEVICE) {
            return new Object[] {network, ipAddress, modelName};
        }
        if(myReason == Reason.DUPLICATE_DEVICE_ID) {
            return new Object[] {network, ipAddress, deviceInstance};
        }
        return new Object[] {""};
    }
}

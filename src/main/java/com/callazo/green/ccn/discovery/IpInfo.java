package com.callazo.green.ccn.discovery;

/**
 * Class holds the IP address related information.  Use only when the device is an IP device.
 */
public class IpInfo {
    /**
     * Shared value with all three fields empty, used for devices that have no IP information.
     */
    public static final IpInfo No_Ip = new IpInfo("", "", "");

    /**
     * Fields are package-visible and may be reassigned; the getters return the current values.
     */
    String ipAddress = "";
    String subnetMask = "";
    String defaultGwIp = "";


    public IpInfo(String ipAddress, String subnetMask, String defaultGwIp) {
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.defaultGwIp = defaultGwIp;
    }


    public String getIpAddress() {
        return ipAddress;
    }


    public String getSubnetMask() {
        return subnetMask;
    }


    public String getDefaultGwIp() {
        return defaultGwIp;
    }


    /**
     * Compares {@code this.ipAddress} vs. {@code otherIpInfo.ipAddress}
     *
     * @param otherIpInfo - other object to compare IPs. Set to null for no-op.
     * @return - True if other object has different IP string. False otherwise.
     */
    boolean hasDifferentIpAddress(IpInfo otherIpInfo) {
        // A null argument means "nothing to compare", so it is reported as no difference rather
        // than throwing.
        if (otherIpInfo == null) {
            return false;
        }
        return !ipAddress.equals(otherIpInfo.ipAddress);
    }

    /**
     * Compares {@code this.subnetMask} vs. {@code otherIpInfo.subnetMask}
     *
     * @param otherIpInfo - other object to compare subnet masks. Set to null for no-op.
     * @return - True if other object has different subnet mask string. False otherwise.
     */
    boolean hasDifferentSubnetMask(IpInfo otherIpInfo) {
        if (otherIpInfo == null) {
            return false;
        }
        return !subnetMask.equals(otherIpInfo.subnetMask);
    }

    /**
     * Compares {@code this.defaultGwIp} vs. {@code otherIpInfo.defaultGwIp}
     *
     * @param otherIpInfo - other object to compare default gw IPs. Set to null for no-op.
     * @return - True if other object has different default gw IP string. False otherwise.
     */
    boolean hasDifferentDefaultGateway(IpInfo otherIpInfo) {
        if (otherIpInfo == null) {
            return false;
        }
        return !defaultGwIp.equals(otherIpInfo.defaultGwIp);
    }
}

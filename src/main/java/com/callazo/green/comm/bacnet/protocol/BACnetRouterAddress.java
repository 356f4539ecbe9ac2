package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.utility.UniversalTimer;
import com.callazo.green.commbase.api.MediaType;

/**
 * Represents a record in the BACNet routing table.
 * A network address can be used to specify a device or object.  It consists
 * of a pair of values: a connection between the local network and the external
 * network, where the other device is located (the DNET) and a local MAC address on
 * that external network (DADR) for directly connected devices, or a local broadcast
 * on the external network (DADR is empty).  Performance and availability
 * are also maintained per record.
 */
public class BACnetRouterAddress extends BACnetAddress {

    /**
     * the BUSY entry will be a timed entry, this time gives the time past the network going busy
     * when it becomes available again
     */
    private static final long TEMPORARILY_UNREACHABLE_WAIT_SECONDS = 30;
    /**
     * Network Status.
     */
    NetworkReachability reachabilityStatus = NetworkReachability.UNDEFINED;
    /**
     * Relative quality of this record.
     */
    private int performance = 0;
    /**
     * System time in seconds at which a BUSY status reverts to AVAILABLE, 0 if not set.
     */
    private long unreachableExpirationTime;

    /**
     * Constructs an empty BACnetRouterAddress record.
     */
    public BACnetRouterAddress() {
    }

    /**
     * Constructs a router address record from the specified parameters.
     * @param net the BACnet network number
     * @param mac the MAC address of the router
     * @param status the status of the remote network
     * @param performance a relative measure of the performance of this network
     */
    public BACnetRouterAddress(int net, byte[] mac, int status, int performance) {
        super(net, mac);
        setStatus(NetworkReachability.forInteger(status));
        this.performance = performance;
    }

    @Override
	public String toString() {
        String text = super.toString(MediaType.UNKNOWN);
        StringBuffer buffer = new StringBuffer(text);
        return buffer.toString();
    }

    /**
     * Returns network status information.
     * @return the status
     */
    public NetworkReachability getStatus() {
        // if no longer busy, change to available
        if (reachabilityStatus == NetworkReachability.BUSY ) {
            // A BUSY status with an expiry of 0 reverts on the first read, since any current time
            // is at least 0.
            if (UniversalTimer.getSystemSeconds() >= unreachableExpirationTime) {
                // A read can change state: a BUSY entry whose time has passed turns AVAILABLE
                // here, without any setter being called.
                unreachableExpirationTime = 0;
                reachabilityStatus = NetworkReachability.AVAILABLE;
            }
        }
        return reachabilityStatus;
    }

    /**
     * Returns a relative measure of the messaging performance when going
     * through the routing table entry specified by this BACnetRouterAddress.
     * @return the performance
     */
    public int getPerformance() {
        return performance;
    }

    /**
     * Sets the status of the router.
     * @param status the status
     */
    public void setStatus(NetworkReachability status) {
        this.reachabilityStatus = status;
        if (this.reachabilityStatus == NetworkReachability.BUSY) {
            // For example, marked BUSY at second 1000, the entry reads as AVAILABLE from second
            // 1030 onward.
            unreachableExpirationTime = UniversalTimer.getSystemSeconds() +
                                        TEMPORARILY_UNREACHABLE_WAIT_SECONDS;
        } else {
            unreachableExpirationTime = 0;
        }
    }
    
    /**
     * sets the unreachable expiration time based on given offset in seconds
     */
    protected void setUnreachableExpirationTime(long expireOffsetInSeconds) {
        unreachableExpirationTime = UniversalTimer.getSystemSeconds() +
        							expireOffsetInSeconds;
	}
    
	/**
     * Sets a relative measure of the messaging performance when going
     * through the routing table entry specified by this BACnetRouterAddress.
     * @param performance the performance
     */
    public void setPerformance(int performance) {
        this.performance = performance;
    }
    
    public int getNetworkNumber(){
        return getNetwork();
    }    
}

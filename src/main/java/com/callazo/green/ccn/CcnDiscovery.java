package com.callazo.green.ccn;

import com.callazo.green.ccn.discovery.CcnAddressRange;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;

import java.util.List;

/**
 * <i>EXPERIMENTAL: This is an experimental API. Source
 * compatibility with future releases may be lost at short notice.</i>
 * <p>
 * CCN discovery must be run per-gateway (a.k.a. route).  If discovery is already in progress,
 * any attempt to start discovery will be ignored.
 *
 *<p>
 * Discovering / registering devices requires the
 * <b>ADMIN_SERVICE</b> {@link AccessLevel} (see  {@link com.callazo.green.addonsupport.access.RequiresAccessLevel}).
 *
 *
 *
 */
public interface CcnDiscovery
    {
        /**
         * Returns a list of all the devices found during discovery.
         *
         * @return A list of discovered devices
         * @throws CJException If there is an error discovering devices (or with discover results)
         */
        public List<CcnDiscoveredDevice> getDiscoveredDevices() throws CJException;

        /**
         * Discovers the specified devices / range of devices on the networks managed by the gateway.
         *
         * @param addressRanges - List of {@link CcnAddressRange}s to discover.
         */
        public void discover(List<CcnAddressRange> addressRanges) throws CJException;

        /**
         * Discovers the specified devices / range of devices using the tables approach.
         * Not all systems support tables so check capabilities before using this method.
         *
         * @param addressRanges List of {@link CcnAddressRange}s to discover.
         * @see com.callazo.green.comm.connection.CCNCapabilities#canDiscoverWithTables()
         */
        public void discoverWithTables(List<CcnAddressRange> addressRanges) throws CJException;

        /**
         * Indicates whether a discovery is in progress.
         *
         * @return <code>true</code> if there is a discovery in progress
         */
        public boolean isDiscovering();

        /**
         * Cancel in-progress discovery in the manager.
         * <p>
         * If a discovery is active, issues a request for it
         * to be canceled after the current device completes.
         * <p>
         * If a discovery is not running, does nothing.
         */
        public void cancelDiscovery();

        /**
         * Skip the initial bus discover scan for the given bus, i.e. just do timing test. This is useful for buses
         * where all devices are accelerator that will not respond to a discovery request.
         *
         * @param busNumber bus number to skip
         */
        public void skipDiscoveryForBus(int busNumber);

        /**
         * Applies the discovered values for a device whose stored configuration disagrees with
         * what discovery found.
         */
        void resolveMismatch(CcnDiscoveredDevice device) throws CJException;

        /**
         * Both observers are passed together so that plain and table-based discovery events reach
         * the caller through one registration.
         */
        void register(CcnDiscoveryObserver observer, CcnTableDiscoveryObserver tableObserver);
        /**
         * Should be called with the same pair that was registered, so both observers are detached
         * together.
         */
        void unregister(CcnDiscoveryObserver observer, CcnTableDiscoveryObserver tableObserver);

        /**
         * Attempts to download all devices discovered (if any) to any CONFIGURABLE gateways in this CCN Network.
         * If this method returns false, it is guaranteed that the overall process has failed and no devices
         * have been properly downloaded (regardless of the returned values for the particular devices).
         *
         * Downloads using all discovered values - any user configured values from altering the discovered addresses
         * through CcnDeviceManager.setElementNumber() within the discoveredDevices
         * are ignored.
         * <p>Authentication is required.
         *
         * @return True if the process of downloading is successful (doesn't mean all devices are downloaded
         * correctly). False means overall process failed and none of the devices have been downloaded.
         * @throws CJException Throws basic Exception if the required {@link AccessLevel} is not satisfied.
         */
        public boolean downloadDevices() throws CJException;


    }

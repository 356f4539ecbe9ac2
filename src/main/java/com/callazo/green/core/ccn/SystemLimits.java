package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.utility.DeviceNodeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Enforce system limits.
 *
 */
public class SystemLimits {
    private static final CJTrace trace = new CJTrace(SystemLimits.class);

    public static int ZTEST_SYSTEM_LIMIT = 0;         // For testing only!
    public static int ZTEST_CCN_DEVICE_LIMIT = 0;    // For testing only!
    public static int ZTEST_CCN_EQUIP_LIMIT = 0;      // For testing only!
    public static int ZTEST_BACNET_LIMIT = 0;       // For testing only!

    private SystemLimits() {}

    private static Boolean isUseCcn = null;
    private static final int MSTP_DEVICE_LIMIT = 99;

    /**
     * Get the system limit based on the Feature data.
     *
     * @return the system limit or 0 if unlimited
     */
    public static int getSystemDeviceLimit() {
        int deviceLimit = Feature.SystemDeviceLimit.intValue();
        if (deviceLimit > 0) {
            // for development only
            if (CJProduct.isDeveloper()) {
                int overrideValue = CJProduct.getIntProperty("system.device.limit.override", 0);
                // The developer override can only lower a real positive limit. With a licensed
                // limit of 500, an override of 50 gives 50, while 800 or 0 leaves 500. An
                // unlimited (0) feature value is never overridden.
                if (overrideValue > 0 && overrideValue < deviceLimit) {
                    deviceLimit = overrideValue;
                }
            }
        }
        return deviceLimit;
    }

    /**
     * Count all of the devices for licensing purposes.
     * @param session for looking up node data
     * @return counting results
     */
    public static SystemLimitsCheckResult.LimitCheck countDevicesInSystem(CoreDataSession session) {
        // The licensing total uses the "real" BACnet count, which drops devices with no positive
        // driver max CPS. countAllDevices uses the controller count instead, so the two totals can
        // differ.
        int deviceLimit = getSystemDeviceLimit();
        int deviceCount = countCcnDevices(session);
        deviceCount += countRealBacnetDevices(session);
        return new SystemLimitsCheckResult.LimitCheck(deviceCount, deviceLimit);
    }

    /**
     * Count all of the CCN devices on the network including repeated devices
     * @param session for looking up nodes
     * @return the number of devices including repeated devices
     */
    public static int countCcnDevices(CoreDataSession session) {
        // The CCN setting is read from the server settings only on the first call and kept for the
        // life of the class, so later calls in any session use that first answer.
        if (isUseCcn == null) {
            isUseCcn = ServerSettings.isUseCcn(session);
        }
        // if CCN is not in use for devices then no need to calculate
        int totalCount = 0;
        if (isUseCcn) {
            totalCount = getCcnDeviceCount(session);
        }
        return totalCount;
    }

    /**
     * Return a map of CCN Information - CCN Integrator and the CCN Devices/CCN Address underneath
     * @param session Data Session to access the core nodes
     * @return HashMap containing CCN Device Manager - CCN Address info (null addresses if counting failed)
     */
    public static Map<CoreBACnetHWDevice, Set<CcnAddress>> getCcnDeviceCountInfo(CoreDataSession session) {
        // Keys are device managers and values are the CCN addresses found under each one.
        Map<CoreBACnetHWDevice, Set<CcnAddress>> resultMap = new HashMap<CoreBACnetHWDevice, Set<CcnAddress>>();
        try {
            for(CoreCcnGroup group: CoreCcnGroup.findAllCcnGroups(session)) {
                for(CoreBACnetHWDevice deviceManager: group.getIntegrators()) {
                    // get the total count of CCN Devices for each device manager
                    try {
                        CcnLimits ccnLimits = new CcnLimits(deviceManager);
                        HashSet<CcnAddress> addressSet = ccnLimits.getCcnDevicesForDeviceManager();
                        resultMap.put(deviceManager, addressSet);
                    }
                    catch(CJException e) {
                        if (trace.on) {
                            trace.error("Failed to count CCN Devices for CCN Device Manager " + deviceManager.getPath(), e);
                        }
                        // A device manager whose count failed is kept in the map with a null set,
                        // so callers can see it, and getCcnDeviceCount skips it. One failing
                        // manager does not stop the others from being counted.
                        resultMap.put(deviceManager, null);
                    }
                }
            }
        }
        catch(CoreNotFoundException e) {
            if (trace.on) {
                trace.error("Failed to get Total CCN Device count.", e);
            }
        }
        return resultMap;
    }

    /**
     * Count all of the CCN devices that are installed
     * @param session for looking up nodes
     * @return the number CCN devices including repeated devices
     */
    private static int getCcnDeviceCount(CoreDataSession session) {
        int totalCount = 0;
        Map<CoreBACnetHWDevice, Set<CcnAddress>> ccnDeviceCountInfo = getCcnDeviceCountInfo(session);
        // The map is keyed by device manager, so an address found under two managers is counted
        // once for each. This is the "repeated devices" in the totals.
        for(Set<CcnAddress> ccnAddressSet : ccnDeviceCountInfo.values()) {
            // device managers that failed to count have no address set
            if (ccnAddressSet != null) {
                totalCount += ccnAddressSet.size();
            }
        }
        return totalCount;
    }

    /**
     * Count both the CCN devices and the BACnet devices.
     *
     * @param session for looking up nodes
     * @return total number of devices
     */
    public static int countAllDevices(CoreDataSession session) {
        // This uses the controller-oriented BACnet count, so modeled-frame devices that
        // countRealBacnetDevices drops may be counted here.
        return countCcnDevices(session) + countBacnetDevicesForControllers(session);
    }

    /**
     * Count just the BACnet devices.
     *
     * @param session for looking up nodes
     * @return total number of devices
     */
    public static int countRealBacnetDevices(CoreDataSession session) {
        CoreNode netRoot = session.getRoot().getExpectedChild("trees").getExpectedChild("network");
        try {
            IvuOpenRealDeviceCounter counter = new IvuOpenRealDeviceCounter();
            counter.start(netRoot);
            return counter.getDeviceCount();
        }
        catch(CJException e) {
            if (trace.on) {
                trace.error("Failed to check system device limit: " + e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * Count just the BACnet devices for determining control program limits
     *
     * @param session for looking up nodes
     * @return total number of devices
     */
    public static int countBacnetDevicesForControllers(CoreDataSession session) {
        CoreNode netRoot = session.getRoot().getExpectedChild("trees").getExpectedChild("network");
        try {
            IvuOpenDeviceCounterForControllers counter = new IvuOpenDeviceCounterForControllers();
            counter.start(netRoot);
            return counter.getDeviceCount();
        }
        catch(CJException e) {
            if (trace.on) {
                trace.error("Failed to check system device limit: " + e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * Count all the CCN and Bacnet controllers
     * @param session for looking up nodes
     * @return total number of controllers in the system
     */
    public  static int countControllersThatCanRunControlProgs(CoreDataSession session) {
        // This uses the same two counts as the licensing total in countDevicesInSystem.
        return countCcnDevices(session) + countRealBacnetDevices(session);
    }

    /**
     * Check the system limits.
     *
     * @param ccnLimits the limits object to use
     * @param session for looking up nodes
     * @return the limit checks result
     */
    public static SystemLimitsCheckResult check(CcnLimits ccnLimits, CoreDataSession session) {
        SystemLimitsCheckResult result = new SystemLimitsCheckResult();

        SystemLimitsCheckResult.LimitCheck deviceLimitCheck = countDevicesInSystem(session);
        // A test override may lower the limit after the real count is taken; it never changes the
        // count.
        deviceLimitCheck = ztest_HandleManualOverride(deviceLimitCheck, ZTEST_SYSTEM_LIMIT);
        result.setSystemLimitCheck(deviceLimitCheck);

        SystemLimitsCheckResult.LimitCheck integratorLimitCheck = ccnLimits.checkDeviceLimit();
        integratorLimitCheck = ztest_HandleManualOverride(integratorLimitCheck, ZTEST_CCN_DEVICE_LIMIT);
        result.setDeviceLimitCheck(integratorLimitCheck);

        SystemLimitsCheckResult.LimitCheck equipmentLimitCheck = ccnLimits.checkEquipmentLimit();
        equipmentLimitCheck = ztest_HandleManualOverride(equipmentLimitCheck, ZTEST_CCN_EQUIP_LIMIT);
        result.setEquipmentLimitCheck(equipmentLimitCheck);
        return result;
    }

    /**
     * Check limits of any controller type.
     *
     * @param network the network to check
     * @return LimitCheckResults
     */
    public static SystemLimitsCheckResult check(CoreNetwork network) {
        CoreDataSession session = network.getSession();
        SystemLimitsCheckResult result = new SystemLimitsCheckResult();

        SystemLimitsCheckResult.LimitCheck deviceLimitCheck = countDevicesInSystem(session);
        deviceLimitCheck = ztest_HandleManualOverride(deviceLimitCheck, ZTEST_SYSTEM_LIMIT);
        result.setSystemLimitCheck(deviceLimitCheck);

        // Only MS/TP networks have a per-network device limit, and it is counted from the
        // network's direct children of one node type.
        if (network.getMediaType() == MediaType.MS_TP) {
            // for MSTP, count the children
            int devCount = network.getChildrenByType((short) 204).size();
            SystemLimitsCheckResult.LimitCheck hwCheck = new SystemLimitsCheckResult.LimitCheck(devCount, MSTP_DEVICE_LIMIT);
            hwCheck = ztest_HandleManualOverride(hwCheck, ZTEST_BACNET_LIMIT);
            result.setDeviceLimitCheck(hwCheck);

        } else {
            // no limit for other networks
            result.setDeviceLimitCheck(new SystemLimitsCheckResult.LimitCheck(0, -1));
        }

        // no equipment limit for non-ccn
        result.setEquipmentLimitCheck(new SystemLimitsCheckResult.LimitCheck(0, -1));

        return result;
    }

    /**
     * Counts a device against the license unless its driver is modeled or reports a max CPS of 0
     * or less. A driver that throws while reporting CPS is treated as not counted.
     */
    public static boolean isCountedBacnetDevice(CoreHWDevice device) {
        //  Modeled devices do not count against the license limit
        if(device.getDriver().isModeled()){
            return false;
        }
        try {
            // Modeled frames are also modeled
            if(device.getDriver().getDriverMaxCps() <= 0) {
                return false;
            }
        } catch(CJException e) {
            return false;
        }
        return true;
    }

    /**
     * Counts a device for control program limits only when its driver is not modeled and it is a
     * BACnet hardware device.
     */
    public static boolean isCountedBacnetDeviceForControllers(CoreHWDevice device) {
        //  Modeled devices do not count against the control program limit
        if(device.getDriver().isModeled()){
            return false;
        }
        if(device instanceof CoreBACnetHWDevice){
            return true;
        }
        return false;
    }

    /**
     * Exemption is decided only for node type 233, by its definition path. Any other type, or an
     * unlisted definition, is not exempt. A null definition on type 233 would throw here.
     */
    public static boolean isExemptFromDeviceCount(CoreHWDevice device) {
        if (device.getNodeType() == 233) {
            String definition = device.getAttribute(CoreNode.DEFINITION);

            // IvuOpen Router is a special case
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_router")){
                return false;
            }

            // Drivers that use autodiscovery should not be on the network tree - make sure they don't count
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivu_router")){
                return true;
            }
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter")) {
                return true;
            }
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuexpi")){
                return true;
            }
            if(definition.equals("/defs/core/autodiscoveryclones/bacnet_device_router_def")){
                return true;
            }

            // IvuOpen Link Device 'Routes' to devices that are actually elsewhere on the tree and are also counted then
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_link")){
                return false;
            }
        }
        return false;
    }

    /**
     * Same as isExemptFromDeviceCount, except that ivu_router, ivuopen_exprouter and ivuexpi are
     * not exempt here. Those routers count toward the controller total but not toward the license
     * total.
     */
    public static boolean isExemptFromControllersCount(CoreHWDevice device) {
        if (device.getNodeType() == 233) {
            String definition = device.getAttribute(CoreNode.DEFINITION);

            // IvuOpen Router is a special case
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_router")){
                return false;
            }
            // IV Router is a special case as well
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivu_router")){
                return false;
            }

            // Drivers that use autodiscovery should not be on the network tree - make sure they don't count
            if(definition.equals("/defs/core/autodiscoveryclones/bacnet_device_router_def")){
                return true;
            }


            // IvuOpen Link Device 'Routes' to devices that are actually elsewhere on the tree and are also counted then
            if(definition.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_link")){
                return false;
            }
        }
        return false;
    }

    /**
     * Walks the network tree and counts the hardware devices that count toward control program
     * limits.
     */
    static class IvuOpenDeviceCounterForControllers extends TreeWalker {
        private short[] types = {237, 235, 233, 204, 202, 305, 301, 300, 105};
        private volatile int deviceCount = 0;

        @Override
        protected void process(CoreNode node) throws Exception {
            short type = node.getNodeType();
            // These node types are counted but their children are not walked.
            if(type == 204 || type == 301 || type == 237 || type == 235) {
                CoreHWDevice device = (CoreHWDevice)node;
                if (!isExemptFromControllersCount(device) && isCountedBacnetDeviceForControllers(device)) {
                    deviceCount++;
                }
                // these are terminal device types
            } else if(type == 233 || type == 305) {
                CoreHWDevice device = (CoreHWDevice)node;
                if (!isExemptFromControllersCount(device) && isCountedBacnetDeviceForControllers(device)) {
                    deviceCount++;
                }
                // Only children whose type is in the types list are visited. A type checked in
                // process but missing from that list is reached only when the walk starts on it.
                walkChildrenList(node.getChildrenByType(types));
            } else if(type == 202 || type == 300 || type == 105 || type == 5) {
                walkChildrenList(node.getChildrenByType(types));
            }
        }

        int getDeviceCount() {
            return deviceCount;
        }
    }

    /**
     * Walks the network tree and counts the hardware devices that count toward the system device
     * license.
     */
    static class IvuOpenRealDeviceCounter extends TreeWalker {
        private short[] types = {237, 235, 233, 204, 202, 305, 301, 300, 105};
        private volatile int deviceCount = 0;

        @Override
        protected void process(CoreNode node) throws Exception {
            short type = node.getNodeType();
            if(type == 204 || type == 301 || type == 237 || type == 235) {
                CoreHWDevice device = (CoreHWDevice)node;
                new DeviceNodeHelper(device);
                if (!isExemptFromDeviceCount(device) && isCountedBacnetDevice(device)) {
                    deviceCount++;
                }
                // these are terminal device types
            } else if(type == 233 || type == 305) {
                CoreHWDevice device = (CoreHWDevice)node;
                new DeviceNodeHelper(device);
                if (!isExemptFromDeviceCount(device) && isCountedBacnetDevice(device)) {
                    deviceCount++;
                }
                walkChildrenList(node.getChildrenByType(types));
            } else if(type == 202 || type == 300 || type == 105 || type == 5) {
                walkChildrenList(node.getChildrenByType(types));
            }
        }

        int getDeviceCount() {
            return deviceCount;
        }
    }


    /* For testing only!!! */

    public static void ztest_SetSystemLimit(int limit) {
        ZTEST_SYSTEM_LIMIT = limit;
    }

    public static void ztest_SetCcnDeviceLimit(int limit) {
        ZTEST_CCN_DEVICE_LIMIT = limit;
    }

    public static void ztest_SetCcnEquipLimit(int limit) {
        ZTEST_CCN_EQUIP_LIMIT = limit;
    }

    public static void ztest_SetBACnetLimit(int limit) {
        ZTEST_BACNET_LIMIT = limit;
    }

    /**
     * Zero means no override, so this returns every check to its real limit.
     */
    public static void ztest_ResetLimits() {
        ZTEST_SYSTEM_LIMIT = 0;
        ZTEST_CCN_DEVICE_LIMIT = 0;
        ZTEST_CCN_EQUIP_LIMIT = 0;
        ZTEST_BACNET_LIMIT = 0;
    }

    /**
     * Applies a test-only limit override to one check result.
     */
    private static SystemLimitsCheckResult.LimitCheck ztest_HandleManualOverride(SystemLimitsCheckResult.LimitCheck result, int override) {
        // An override only ever tightens a limit: it applies when it is positive and below the
        // current limit. A limit of 0 (unlimited) or -1 (no limit) is never below a positive
        // override, so those results pass through unchanged. For example, count 40 with limit 100
        // and override 25 gives count 40 with limit 25.
        if (override > 0 && override < result.getLimit()) {
            return new SystemLimitsCheckResult.LimitCheck(result.getCount(), override);
        }
        return result;
    }

}

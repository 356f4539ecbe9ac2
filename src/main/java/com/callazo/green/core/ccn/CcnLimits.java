/*
 * Measures one CCN integrator against two capacity limits: attached equipment against the driver's
 * maximum, and distinct CCN device addresses against a per-integrator device limit. The
 * constructor rejects any device that fails the integrator test, so every check runs on an
 * integrator. Each check returns a LimitCheck pair of current count and limit, and uses zeros for
 * values it cannot read instead of throwing.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DriverInfo;

import java.util.HashSet;
import java.util.List;

public class CcnLimits {
    private static final CJTrace trace = new CJTrace(CcnLimits.class);
    private final CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    private CoreBACnetHWDevice bacnetDevice;

    public CcnLimits(CoreBACnetHWDevice integrator) throws CcnException {
        if (!ccnCoreHelper.isIvuIntegrator(integrator))
            throw new CcnException("Device " + integrator.getPath() + " is NOT Ivu Integrator");
        this.bacnetDevice = integrator;
    }

    public SystemLimitsCheckResult.LimitCheck checkEquipmentLimit() {
        try {
            int curEqNumber = getNumberOfAttachedEqs();
            int eqLimit = getEquipmentLimit();
            return new SystemLimitsCheckResult.LimitCheck(curEqNumber, eqLimit);
        } catch (CJException e) {
            if (trace.on)
                trace.error("Error checking equipment limit for integrator at " + bacnetDevice, e);
            // On failure both the count and the limit are reported as zero.
            return new SystemLimitsCheckResult.LimitCheck(0, 0);
        }
    }

    private int getNumberOfAttachedEqs() {
        return bacnetDevice.getEquipment(false).size();
    }

    private int getEquipmentLimit() throws CJException {
        CoreEquipmentNode driver = bacnetDevice.getDriver();
        return driver.getDriverMaxCps();
    }

    public SystemLimitsCheckResult.LimitCheck checkDeviceLimit() {
        // The limit is read before counting and on its own, so a failed count still reports the
        // real limit with a zero count.
        int integratorLimit = getCcnDeviceLimit();
        int deviceCount = 0;
        HashSet<CcnAddress> addresses;
        try {
            addresses = getCcnDevicesForDeviceManager();
            deviceCount = addresses.size();
        } catch (CJException e) {
            if (trace.on)
                trace.error(" Failed to count CCN Devices for integrator " + bacnetDevice, e);
        }
        return new SystemLimitsCheckResult.LimitCheck(deviceCount, integratorLimit);
    }

    public HashSet<CcnAddress> getCcnDevicesForDeviceManager() throws CJException {
        // The integrator's own address uses bus 0 and its element number; it is removed from the
        // set below so the integrator never counts itself.
        CcnAddress ccnAddress = new CcnAddress(0, ccnCoreHelper.getCcnElementNumber(bacnetDevice));

        List<CoreEquipmentNode> equipments = bacnetDevice.getEquipment(false);
        // A set counts equipment that shares a CCN address only once; equipment at 0:5, 0:5 and
        // 0:7 counts as two devices.
        HashSet<CcnAddress> addressSet = new HashSet<>();
        for (CoreEquipmentNode coreEquipmentNode : equipments) {
            CoreBACnetEquipmentNode bacnetEquipment = (CoreBACnetEquipmentNode) coreEquipmentNode;
            try {
                // Equipment without a CCN microblock throws CcnException and is skipped.
                CcnAddress address = ccnCoreHelper.getCcnAddressFromDeviceMicroblock(bacnetEquipment);
                addressSet.add(address);
            } catch (CJException e) {
                // not a CCN equipment; ignored.
            }
        }

        addressSet.remove(ccnAddress);
        if (trace.on) {
            trace.info(addressSet.size() + " CCN Devices under Device Manager " + ccnAddress + " " + bacnetDevice.getPath());
        }
        return addressSet;
    }

    private int getCcnDeviceLimit() {
        try {
            // Any CJException, including one for a non-integrator, gives a limit of 0.
            return getCcnDeviceLimit(bacnetDevice);
        } catch (CJException e) {
            return 0;
        }
    }

    public int getCcnDeviceLimit(CoreBACnetHWDevice bacnetDevice) throws CJDataValueException {
        if (ccnCoreHelper.isIvuIntegrator(bacnetDevice)) {
            try {
                String limit = DriverInfo.create(bacnetDevice).getCcnDeviceLimitValue();
                // The limit text is trimmed and parsed; a non-numeric value throws
                // NumberFormatException, which is not caught. When no value is found, the limit is
                // 140.
                return Integer.parseInt(limit.trim());
            } catch (CoreNotFoundException e) {
                // no limit value available; use default
                return 140;
            }
        }
        // A device that is not an integrator has a limit of 0.
        return 0;
    }

}

/*
 * Reports device counts against system limits. With no argument it prints the system device limit
 * from Feature.SystemDeviceLimit and a device count for each top-level network. With the argument
 * ccn it lists, for each CCN device manager, the CCN addresses found under it, followed by a grand
 * total. Both paths open their own data session and close it when done.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Checklimits extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description =
                "Checks limits for iVu system";
        info.usage =
                "checklimits ccn................... counts Ccn devices for every Ccn Device Manager and for the whole system \r\n";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        String subcommand = nextStringArg("");
        // A missing or whitespace-only subcommand shows the system counts; the ccn match ignores
        // case, and any other subcommand does nothing and still returns 0.
        if (subcommand.trim().length() == 0) {
            showSystemDeviceCount();
            return 0;
        }
        if (subcommand.equalsIgnoreCase("ccn")) {
            showCcnDeviceLimits();
        }
        return 0;
    }

    private void showCcnDeviceLimits() {
        try (CoreDataSession session = CoreDataSession.open()) {
            Map<CoreBACnetHWDevice, Set<CcnAddress>> ccnDeviceCountInfo = SystemLimits.getCcnDeviceCountInfo(session);
            int totalCount = 0;
            for (Map.Entry<CoreBACnetHWDevice, Set<CcnAddress>> entry : ccnDeviceCountInfo.entrySet()) {
                CoreBACnetHWDevice deviceManager = entry.getKey();
                Set<CcnAddress> addressSet = entry.getValue();
                stdout.println("*****************************************************************");

                // A null set means counting failed for that device manager; the failure is
                // reported on stderr and left out of the total.
                if (addressSet != null) {
                    totalCount += addressSet.size();
                    stdout.println(addressSet.size() + " CCN Devices under Device Manager " + deviceManager + " " + deviceManager.getPath());
                    printAddresses(addressSet);
                } else {
                    stderr.println("Failed to count CCN Devices for CCN Device Manager " + deviceManager.getPath());
                }
            }
            stdout.println("*****************************************************************");
            // The total is the sum of the set sizes; for example, managers with 3 and 5 addresses
            // give 8.
            stdout.println(totalCount + " CCN Devices total.");
        } catch (CoreDatabaseException e) {
            // A CoreDatabaseException ends the listing and is passed to showException.
            showException(e);
        }
    }

    /**
     * Numbers the addresses from 1 in the set's iteration order.
     */
    private void printAddresses(Set<CcnAddress> addresses) {
        int i = 0;
        for (CcnAddress addr : addresses) {
            stdout.println(++i + ". " + addr);
        }
    }

    private void showSystemDeviceCount() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            int systemDeviceLimit = Feature.SystemDeviceLimit.intValue();
            stdout.println("System limit for Devices " + systemDeviceLimit);
            countAllDevices(session);
        } catch (CJException e) {
            stderr.println("Failed to get device count: " + e.getMessage());
        } finally {
            // The session is closed only if opening it succeeded; a CJException from opening or
            // counting is reported on stderr.
            if (session != null) {
                session.close();
            }
        }
    }

    private void countAllDevices(CoreDataSession session) {
        // The raw cast treats each element of the returned list as a CoreNetwork, and each
        // network's count comes from its own SystemLimits.check result.
        java.util.List<CoreNetwork> networks = (java.util.List) CoreNetworkUtility.findTopLevelNetworks(session);
        for (CoreNetwork network : networks) {
            SystemLimitsCheckResult check = SystemLimits.check(network);
            int count = check.getSystemLimitCheck().getCount();
            stdout.println("Device Count for " + network.getDisplayPath() + " is " + count);
        }
    }
}

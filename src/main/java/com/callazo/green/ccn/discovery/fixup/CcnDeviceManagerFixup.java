/*
 * Runs maintenance steps on the CCN device managers of one network before discovery. It finds
 * managers that share a CCN address, uploads driver parameters to every manager, and turns off
 * system time sync on the network's group record. Each step reads the managers or the group from
 * the network given at construction. Failures in the upload and time-sync steps are written to the
 * trace when it is on and are not rethrown, so the caller carries on.
 */
package com.callazo.green.ccn.discovery.fixup;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CcnDeviceManagerFixup {
    private static final CJTrace trace = new CJTrace(CcnDeviceManagerFixup.class);

    CcnNetwork ccnNetwork;

    public CcnDeviceManagerFixup(CcnNetwork ccnNetwork) {
        this.ccnNetwork = ccnNetwork;
    }

    /**
     * Detects device manager (i.e. CCN integrator) addresses that are duplicated.
     * @return a set of duplicated CCN addresses
     */
    public Set<CcnAddress> getDuplicateDeviceManagerAddresses()
    {
        // The LinkedHashSet keeps duplicates in the order their repeat is first found, and the
        // HashSet records every address seen so far. Example: managers at addresses A, B, A, A
        // give {A} once, because adding A again to the set changes nothing.
        Set<CcnAddress> duplicates = new LinkedHashSet<CcnAddress>();
        Set<CcnAddress> all = new HashSet<CcnAddress>();

        List<CcnDeviceManager> managers = ccnNetwork.getAllDeviceManagers();
        for (CcnDeviceManager manager : managers) {
            CcnAddress address = manager.getCcnAddress();
            if (all.contains(address)) {
                duplicates.add(address);
            }
            all.add(address);
        }

        return duplicates;
    }

    /**
     * Uploads the driver's UD parameters to all devices (CCN integrators) in the system.
     */
    public void refreshDriverParameters()
    {
        List<CcnDeviceManager> managers = ccnNetwork.getAllDeviceManagers();
        for (CcnDeviceManager manager : managers) {
            // Each manager is tried on its own: a CJException from one is logged and the loop
            // moves on to the next manager.
            try {
                manager.uploadDriverParameters();
            } catch (CJException e) {
                if (trace.on) {
                    trace.error("Failed to upload driver's UD parameters for integrator " + manager.getCcnAddress() +
                                " in a pre-discovery step.", e);
                }

            }
        }
    }

    /**
     * Turns off the system CCN Time Sync setting on the CCN group.
     */
    public void changeSystemTimesyncSettings() {
        // The session comes from the protected openDatabase, so a subclass can supply another one.
        // Try-with-resources closes it even when an exception skips the commit.
        try (CoreDataSession cds = openDatabase()) {
            // The network is translated into this session so that the group node resolved from it
            // is edited and committed in the same session.
            CcnNetwork alternate = ccnNetwork.translate(cds);
            CoreCcnGroup groupNode = CcnFactory.instance().createCcnCoreNodeResolver().toCoreCcnGroup(alternate);
            CcnGroupUpdater ccnGroupUpdater = new CcnGroupUpdater();
            ccnGroupUpdater.changeSystemTimeSyncSetting(groupNode, false);
            cds.commit();
        } catch (CJException e) {
            if (trace.on) {
                trace.error("Failed to change system timesync settings in a pre-discovery step.", e);
            }
        }
    }

    protected CoreDataSession openDatabase() throws CoreDatabaseException {
        return CoreDataSession.open(9);
    }
}

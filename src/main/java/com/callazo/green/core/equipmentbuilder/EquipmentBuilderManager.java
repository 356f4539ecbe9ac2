/*
 * Reference-counts users of the EquipmentBuilder. The first startUpEquipmentBuilder call starts
 * the delegate on a fixed port, and the call that brings the count back to zero stops it after
 * giving current discovery users time to finish. Both methods are synchronized, so counting never
 * interleaves with a start or stop. Failures are logged, not thrown.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.DiscoveryUsers;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.ui.UserSession;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EquipmentBuilderManager {
    private static final int EQUIPMENT_BUILDER_PORT = 7011;

    private static final CJTrace trace = new CJTrace(EquipmentBuilderManager.class);
    private static final EquipmentBuilderManager me = new EquipmentBuilderManager();
    public static final EquipmentBuilderManager instance() {
        return me;
    }

    private final AtomicInteger activeUserCount = new AtomicInteger(0);

    private EquipmentBuilderManager() {}

    public synchronized void startUpEquipmentBuilder() {
        // The count rises even if the start fails, so each start call must still be paired with a
        // shutdown call. For example, two starts give a count of 2, and only the second shutdown
        // reaches 0 and stops the server.
        if (activeUserCount.incrementAndGet() == 1) {
            try {
                if (trace.on) {
                    trace.info("Starting Equipment Builder.");
                }
                EquipmentBuilderDelegate.instance().startEquipmentBuilder(EQUIPMENT_BUILDER_PORT);
            } catch (CcnDiscoveryException e) {
                CJProduct.logFault("Failed to start Equipment Builder.", e);
            }
        }
    }

    public synchronized void shutdownEquipmentBuilder() {
        if (activeUserCount.decrementAndGet() == 0) {
            // work on a copy of the current users while iterating over them
            List<UserSession> currentUsers = DiscoveryUsers.copyCurrentUsers();

            // wait up to 10 seconds for each current user to be finished
            for (UserSession currentUser : currentUsers) {
                // Each user gets its own 10-second limit, polled every 100 ms, so the total wait
                // grows with the number of users. An interrupt is swallowed and polling continues.
                CJTimer timer = new CJTimer(10, TimeUnit.SECONDS);
                while (currentUser.isActive() && !timer.expired()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore it if we are interrupted
                    }
                }
            }

            // now shutdown Equipment Builder.
            if (trace.on) {
                trace.info("Shutting down Equipment Builder.");
            }
            try {
                EquipmentBuilderDelegate.instance().stopEquipmentBuilder();
            } catch (CcnDiscoveryException e) {
                CJProduct.logFault("Failed to stop Equipment Builder.", e);
            }
        }
    }
}

/*
 * Supplies ready-made private transfer executors. g5ReadProperty wraps a ptConsumer_20, built with
 * two null arguments, as a confirmed executor through PrivateTransferExecutorAdapter.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import com.callazo.green.addonsupport.bacnet.impl.privatetransfer.PrivateTransferExecutorAdapter;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_20;

import org.jetbrains.annotations.NotNull;

public class StandardPrivateTransferExecutors {

    @NotNull
    public ConfirmedPrivateTransferExecutor g5ReadProperty() {
        return PrivateTransferExecutorAdapter.confirmed(new ptConsumer_20(null, null));
    }
}

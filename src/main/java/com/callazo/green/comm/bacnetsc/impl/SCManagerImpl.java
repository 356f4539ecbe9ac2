/*
 * Gives support tools a small interface to one SCDatalink. Through it they can list connections,
 * start and stop direct connections to a VMAC, and start or stop packet capture. Every call is
 * forwarded to the datalink. When the datalink is null, each call does nothing, and getConnections
 * returns an empty list.
 */
package com.callazo.green.comm.bacnetsc.impl;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.connection.WiresharkStream;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.api.SCManager;
import com.callazo.green.comm.bacnetsc.datalink.SCDatalink;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * The SCManagerImpl object is a facade providing operational support for the SC Datalink and client objects. It
 * implements the {@link SCManager} api.
 *
 * Provides functionality for support applications
 */
public class SCManagerImpl implements SCManager {
    private final SCDatalink dataLink;

    /**
     * A null datalink is accepted here, and every other method checks for it.
     */
    public SCManagerImpl(SCDatalink dl) {
        dataLink = dl;
    }

    @Override
    public Collection<SCConnectionInfo> getConnections() {
        // A missing datalink reports no connections instead of throwing.
        if (dataLink == null) return Collections.emptyList();
        // Callers get a read-only view of the datalink's info list and cannot change it through
        // this method.
        return Collections.unmodifiableCollection(dataLink.getInfoList());
    }

    @Override
    public void directConnectStart(MACAddress vmac) {
        if (dataLink != null) dataLink.directConnectStart(vmac);
    }

    @Override
    public void directConnectStop(MACAddress vmac) {
        if (dataLink != null) dataLink.directConnectStop(vmac);
    }

    @Override
    public void startCapture(File capturePath) {
        // Capture to a file with only a path; buffer size, capture size and the state callback are
        // left to the datalink.
        if (dataLink != null) dataLink.startCapture(capturePath);
    }

    @Override
    public void startCapture(File capturePath,
                             int bufferSize,
                             long captureSize,
                             Consumer<Boolean> captureStateChange) {
        if (dataLink != null) dataLink.startCapture(capturePath, bufferSize, captureSize, captureStateChange);
    }

    @Override
    public void startCapture(WiresharkStream clientToServer,
                             WiresharkStream serverToClient,
                             int bufferSize,
                             long captureSize,
                             Consumer<Boolean> captureStateChange) {
        // Both streams, the sizes and the state callback are passed through unchanged.
        if (dataLink != null) dataLink.startCapture(clientToServer, serverToClient, bufferSize, captureSize, captureStateChange);
    }

    @Override
    public void stopCapture() {
        if (dataLink != null) dataLink.stopCapture();
    }
}

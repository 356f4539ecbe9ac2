/*
 * Holds the state of one websocket connection: its socket, remote address, the VMAC learned after
 * connect, the connect request details, the owning list, timestamps and, with TLS, the peer
 * certificate. refresh updates lastUsedTime on activity. isDead reads it under the object lock to
 * decide expiry, and getInfo builds a status snapshot for reporting.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.msg.SCMsgConnectRequest;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;

import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class SCConnection {
    /**
     * Millis of last activity, read and written under this object's lock.
     */
    long lastUsedTime;
    BSWebSocket socket;
    String remoteAddress;
    String uri;
    MACAddress vmac;
    SCMsgConnectRequest connectInfo;
    /**
     * findConnection in SCConnectionList returns this connection only when the asking list is this
     * owner.
     */
    @Nullable SCConnectionList ownerList;
    SCConnectionInfo.Type type;
    @Nullable X509Certificate peerCertificate;
    LocalDateTime activeTime;
    /**
     * Set when the owning list records the connection as dead.
     */
    @Nullable LocalDateTime inactiveTime;

    public SCConnection(BSWebSocket socket, @Nullable SCConnectionList ownerList, SCConnectionInfo.Type type)
    {
        this.socket = socket;
        this.ownerList = ownerList;
        this.type = type;
        // While vmac is null the owning list keeps the connection among its new connections.
        this.vmac  = null; // not known at connect time.
        this.connectInfo = SCMsgConnectRequest.forUnknownDevice();
        this.lastUsedTime = System.currentTimeMillis();
        activeTime = LocalDateTime.now();
        setRemoteAddress();
        recordPeerCertificate(socket);
    }

    public synchronized long getLastUsedTime() {
        return lastUsedTime;
    }

    private void setRemoteAddress() {
        SocketAddress remoteSocketAddress = socket.getRemoteAddress();
        if ( remoteSocketAddress != null ) {
            remoteAddress = remoteSocketAddress.toString();
        } else
            remoteAddress = "*unknown*";
    }

    private void recordPeerCertificate(BSWebSocket conn) {
        // The certificate is read only when TLS is enabled; element 0 of the peer chain is the
        // peer's own certificate. Any failure is logged and leaves peerCertificate null.
        if (TlsEnable.isEnabled)
            try {
                Certificate[] peerCertificates = conn.getSSLSession().getPeerCertificates();
                peerCertificate = (X509Certificate) peerCertificates[0];
            } catch ( Exception e ) {
                SCUtil.error("recordPeerCertificate failed", e, Optional.empty());
            }
    }


    synchronized void refresh(){
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * Return true if connection is dead.  A connection is dead if the referenced
     * websocket is closed, or if no VMAC has been seen within the first connect timeout or
     * if the allowed time since the last message has been exceeded.
     */
    boolean isDead(long firstConnectTimeout, long keepAliveInMillis) {
        // A closed socket is dead whatever the timers say.
        if ( !SCUtil.isWebSocketOpen(socket) )
            return true;

        long now = System.currentTimeMillis();
        synchronized (this) {
            // if we've not been given an id, give some leeway for the client to supply it, then it's dead.
            if (vmac == null && now - lastUsedTime > firstConnectTimeout)
                return true;

            return (now - lastUsedTime) > keepAliveInMillis;
        }
    }

    public synchronized SCConnectionInfo getInfo() {
        SCConnectionInfo info = new SCConnectionInfo();
        info.type = type;
        info.peerCertificate = peerCertificate;
        info.vmac = vmac == null ? null : MACAddressFactory.createVMACAddress(vmac.getBytes());
        info.remoteAddress = remoteAddress;
        info.activeTime = activeTime;
        info.inactiveTime = inactiveTime;
        // Until the connect request is active, the snapshot reports no uuid and -1 for both length
        // limits.
        if (connectInfo.isActive())  {
            info.uuid = connectInfo.uuid;
            info.maxBVLClength = connectInfo.getMaxBVLCLength();
            info.maxNPDUlength = connectInfo.getMaxNPDULength();
        } else {
            info.uuid = null;
            info.maxBVLClength = -1;
            info.maxNPDUlength = -1;
        }
        info.libraryName = socket.getLibraryName();
        return info;
    }
}

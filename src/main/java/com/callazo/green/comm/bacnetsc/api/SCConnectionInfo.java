package com.callazo.green.comm.bacnetsc.api;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Information about an active SC connection.
 */
public class SCConnectionInfo {
    /** The MAC address of the remote device */
    public MACAddress vmac;
    /** The connected address/URI */
    public String remoteAddress;
    /** The maximum BVLC length of the remote device */
    public int maxBVLClength;
    /** The maximum NPDU length of the remote device */
    public int maxNPDUlength;
    /** The UUID of the remote device */
    public UUID uuid;
    /** The type of this connection */
    public Type type;
    /** The TLS certificate of the remote device (if known) */
    public X509Certificate peerCertificate;
    /** The time since the last successful communication */
    public LocalDateTime activeTime;
    /** The time since the last communication */
    public LocalDateTime inactiveTime;
    /** The name of the library (if library information is received) */
    public String libraryName;

    /**
     * Hub, Client, Direct and DirectClient are the only connection kinds; toString prints them by
     * constant name.
     */
    public enum Type {Hub, Client, Direct, DirectClient}

    @Override
    public String toString() {
        // Only the serial number and subject are printed, which keeps the string short. A null
        // certificate shows as "NO TLS" and does not throw.
        String certInfo = peerCertificate == null ? "NO TLS"
                : peerCertificate.getSerialNumber() + "/" + peerCertificate.getSubjectX500Principal();
        // The vmac field goes through SCUtil.macToString, while every other field is joined by
        // plain string concatenation, so null fields print as "null".
        return "{vmac=" + SCUtil.macToString(vmac) + ", remoteAddress=" + remoteAddress +
               ", maxBVLClength=" + maxBVLClength + ", maxNPDUlength=" + maxNPDUlength + ", uuid=" + uuid +
               ", type=" + type + ", activeTime=" + activeTime + ", inactiveTime=" + inactiveTime +
               ", peerCertificate=" + certInfo + ", library=" + libraryName + "}";
    }
}

/*
 * Static helpers for the secure datalink: hex formatting of byte arrays and MAC addresses, logging
 * gated by trace flags, error reports that also mark an optional meter, and queries on a web
 * socket's state and peer certificate. Error reports go to the environment log and, when tracing
 * is on, to the trace as well.
 */
package com.callazo.green.comm.bacnetsc.common;

import com.codahale.metrics.Meter;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnetsc.datalink.TlsEnable;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.jetbrains.annotations.NotNull;

public class SCUtil
{
    private static final CJTrace trace = new CJTrace(SCUtil.class);
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private SCUtil() {
    }

    public static String macToString(MACAddress mac) {
        if (mac == null)
            return "null";
        // MAC bytes print in the same bracketed hex form as bytesToHex.
        return bytesToHex(mac.getBytes());
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, "null");
    }

    public static String bytesToHex(byte[] bytes, String nullString) {
        if (bytes == null)
            return nullString;
        if (bytes.length == 0) {
            return "[]";
        }
        // n bytes need 2n hex digits, n-1 spaces and two brackets, 3n+1 chars; the bytes 0x0A and
        // 0xFF give the 7 chars "[0A FF]".
        char[] hexChars = new char[bytes.length * 3 + 1];
        int pos = 0;
        hexChars[pos++] = '[';
        for ( int i = 0; i < bytes.length; i++ )
        {
            // Only the '[' is written before the first byte, so pos is 1 there and no space
            // precedes it.
            if (pos > 1) {
                hexChars[pos++] = ' ';
            }
            int v = bytes[i] & 0xFF;
            hexChars[pos++] = hexArray[v >>>4];
            hexChars[pos++] = hexArray[v & 0xF];
        }
        hexChars[pos++] = ']';
        return new String(hexChars);
    }

    public static void info(String msg) {
        if (trace.detail)
            trace.info(msg);
    }

    public static void debug(String msg) {
        if (trace.verbose)
            trace.info(msg);
    }

    public static boolean isDebug() {
        return trace.verbose;
    }

    public static void error(String msg) {
        // Concatenating with "" turns a null message into "null" instead of failing.
        CommEnvironment.logError(0, "" + msg);
        if (trace.on)
            trace.error(msg);
    }

    private static void error(int number, String msg) {
        CommEnvironment.logError(number, "" + msg);
        if (trace.on)
            trace.error(msg);
    }

    public static void logItem(String msg) {
        CommEnvironment.logInfo(0, msg);
        if (trace.on)
            trace.info(msg);
    }

    private static void error(String msg, Exception e) {
        CommEnvironment.logFault(msg, e);
        if (trace.on)
            trace.error(msg, e);
    }

    public static void error(String msg, Exception e, Optional<Meter> errorMeter) {
        error(msg, e);
        errorMeter.ifPresent(Meter::mark);
    }

    public static void error(String msg, Optional<Meter> errorMeter) {
        error(msg);
        errorMeter.ifPresent(Meter::mark);
    }

    public static void error(int number, String msg, Optional<Meter> errorMeter) {
        // Numbers are translated before logging, and any number not listed in the mapper is logged
        // as 0.
        int errorNumberToUse = errorNumberMapperForWebCTRL(number);
        error(errorNumberToUse, msg);
        errorMeter.ifPresent(Meter::mark);
    }

    private static int errorNumberMapperForWebCTRL(int number) {
        int errorNumberToUse = 0;
        // For example 179 becomes 10002, 183 becomes 10001, and an unlisted number such as 180
        // becomes 0.
        switch (number) {
            case 179:
                errorNumberToUse = 10002;
                break;
            case 181:
            case 183:
            case 185:
            case 188:
                errorNumberToUse = 10001;
                break;
            case 190:
                errorNumberToUse = 10003;
                break;
            case 193:
            case 194:
            case 197:
                errorNumberToUse = 10000;
                break;
        }
        return errorNumberToUse;
    }

    public static boolean isWebSocketOpen(BSWebSocket sock) {
        // A socket counts as open only when neither side has closed it.
        if (sock.isClosed())
            return false;
        if (sock.isClosedRemotely())
            return false;
        return true;
    }

    @NotNull
    public static String getCertInfo(BSWebSocket sock) {
        String certInfo = "";
        // Returns an empty string when TLS is off or no session exists, and "(no cert info)" when
        // the peer is unverified; otherwise the first peer certificate, the peer's own, gives its
        // serial and subject.
        if (TlsEnable.isEnabled) {
            try {
                SSLSession sslSession = sock.getSSLSession();
                if (sslSession != null) {
                    X509Certificate peerCertificate = (X509Certificate) sslSession.getPeerCertificates()[0];
                    certInfo = "ser=" + peerCertificate.getSerialNumber().toString() + " name=\"" + peerCertificate.getSubjectX500Principal().getName() + "\"";
                }
            } catch (IllegalArgumentException | SSLPeerUnverifiedException e) {
                certInfo = "(no cert info)";
            }
        }
        return certInfo;
    }

    public static boolean canSetCipherSuites(SSLContext sslContext) {
        // Cipher suites are not set when the provider is Conscrypt and TLSv1.3 is the only protocol in use.
        return !(("Conscrypt".equals(sslContext.getProvider().getName()) && BacnetSecureConstants.TLS_PROTOCOLS.length == 1 && com.callazo.green.comm.bacnetsc.common.BacnetSecureConstants.TLS_PROTOCOL_1_3.equals(BacnetSecureConstants.TLS_PROTOCOLS[0])));
    }
}

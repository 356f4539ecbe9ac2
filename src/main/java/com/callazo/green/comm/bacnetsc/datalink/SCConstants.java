/*
 * Fixed values for the BACnet secure-connect datalink: six-byte null and broadcast virtual MAC
 * addresses, header and NPDU/BVLC size limits, the two WebSocket subprotocol names, the default
 * port, and integer error codes. The size values build on each other, and SCDatalink uses
 * SC_MIN_NPDU and MAX_BVLC_MIN_VALUE as defaults and as lower bounds for its setters.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;

public class SCConstants {
    /**
     * Private so the class holds only static members and is never instantiated.
     */
    private SCConstants() {
    }

    static final byte[] NULL_ADDRESS = {0, 0, 0, 0, 0, 0};

    /**
     * Each -1 byte is 0xFF, so every one of the six bytes is all ones; SCDatalink compares
     * destinations against this array to detect broadcast.
     */
    static final byte[] BROADCAST_ADDRESS = {-1, -1, -1, -1, -1, -1};

    public static final MACAddress NULL_MAC = MACAddressFactory.createVMACAddress(NULL_ADDRESS);

    public static final MACAddress BROADCAST_MAC = MACAddressFactory.createVMACAddress(BROADCAST_ADDRESS);

    public static final int BVLL_MAC_LENGTH = 6;

    public static final int BVLL_MIN_HEADER_LENGTH = 4;

    public static final int BVLL_MAX_HEADER_LENGTH = 16;

    public static final int SC_MIN_NPDU = 1497;

    public static final int BACNET_NPDU_OVERHEAD = 24;

    /**
     * Evaluates to 4208 bytes of room added on top of the NPDU size.
     */
    public static final int SC_BVLC_MIN_EXTRA_BYTES = 2808 + 1400;

    /**
     * 1465 + 24 + 8 = 1497, the same value as SC_MIN_NPDU.
     */
    public static final int MAX_NPDU_DEFAULT = 1465 + BACNET_NPDU_OVERHEAD + 8;
    /**
     * 1497 + 4208 = 5705; SCDatalink ignores any requested maximum BVLC length below this.
     */
    public static final int MAX_BVLC_MIN_VALUE = MAX_NPDU_DEFAULT + SC_BVLC_MIN_EXTRA_BYTES;

    /**
     * Same expression as MAX_BVLC_MIN_VALUE, so the default and the minimum are both 5705.
     */
    public static final int MAX_BVLC_DEFAULT = MAX_NPDU_DEFAULT + SC_BVLC_MIN_EXTRA_BYTES;

    public final static String HUB_SUB_PROTOCOL= "hub.bsc.bacnet.org";
    public final static String DIRECT_CONNECT_SUB_PROTOCOL = "dc.bsc.bacnet.org";

    public final static String BACNET_URI_PATH = "/";

    public final static int BACNETSC_DEFAULT_PORT = 443;

    public final static int ERROR_INVALID_CONFIGURATION_DATA = 46;
    public final static int ERROR_OTHER = 0;
    public final static int PARAMETER_OUT_OF_RANGE = 80;
    public final static int ABORT_OUT_OF_RESOURCES = 125;

    public final static int BVLC_FUNCTION_UNKNOWN = 143;
    public final static int HEADER_ENCODING_ERROR = 145;
    public final static int HEADER_NOT_UNDERSTOOD = 146;
    public final static int MESSAGE_INCOMPLETE = 147;
    public final static int UNEXPECTED_DATA = 150;
    public final static int NODE_DUPLICATE_VMAC = 151;

    public final static int WEBSOCKET_OTHER_ERROR = 179;

    public final static int TLS_SERVER_CERTIFICATE_ERROR = 181;
    public final static int TLS_SERVER_CERTIFICATE_EXPIRED = 185;
    public final static int TLS_SERVER_AUTHENTICATION_FAILED = 183;
    public final static int TLS_OTHER_ERROR = 188;

    public final static int DNS_NAME_RESOLUTION_FAILED = 190;

    public final static int TCP_CONNECTION_TIMEOUT = 193;
    public final static int TCP_CONNECTION_REFUSED = 194;
    public final static int TCP_OTHER_ERROR = 197;

}

package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.Constant;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Class includes useful utility functions.
 */
public class CommUtility {


    /**
     * Protocol codes. PROTOCOL_UNKNOWN is -1 so it never clashes with a real protocol code.
     */
    public static final short PROTOCOL_UNKNOWN = -1;
    public static final short PROTOCOL_BACNET = 0;
    public static final short PROTOCOL_CMNET = 1;
    public static final short PROTOCOL_LON = 2;

    /**
     * Access to an Exec using the version greater than or equal to 3.x
     */

    public static final Constant ACCESS_TYPE_EXEC_3 = new Constant("exec3");

    /**
     * Access to an Exec using the version greater than or equal to 4.x
     */

    public static final Constant ACCESS_TYPE_EXEC_4 = new Constant("exec4");

    /**
     * Access to an Exec using the version greater than or equal to 5.x
     */

    public static final Constant ACCESS_TYPE_EXEC_5 = new Constant("exec5");

    /**
     * Access to an Exec using the version greater than or equal to 6.x
     */

    public static final Constant ACCESS_TYPE_EXEC_6 = new Constant("exec6");

    /**
     * Access to standard BACnet using Exec 5.x or greater
     */

    public static final Constant ACCESS_TYPE_BACNET = new Constant("bacnet");
    /**
     * Access to standard BACnet using Exec 5.x or greater
     */

    public static final Constant ACCESS_TYPE_BACNET_EX = new Constant("bacnet_ex");

    /**
     * Access to a device using Exec 5.x or greater
     */

    public static final Constant ACCESS_TYPE_MPX_1 = new Constant("mpx1");

    /**
     * Access to standard CCN using Exec 5.x or greater
     */

    public static final Constant ACCESS_TYPE_CCN = new Constant("ccn");

    /**
     * Access to standard Gen5
     */

    public static final Constant ACCESS_TYPE_GEN5 = new Constant("gen5");



    /**
     * The low 22 bits of an object id hold the instance. The all-ones value 0x3fffff (4194303)
     * marks the wildcard and doubles as the instance mask.
     */
    public static final int WILDCARD_INSTANCE = 0x3fffff;

    public static boolean isWildCardInstance(int instance) {
        // Accepts both the raw 22-bit wildcard and -1, the form getObjidInstance returns for it.
        if (instance == WILDCARD_INSTANCE || instance == -1)
            return true;
        else
            return false;
    }

    public static int makeObjid(int type, int instance) {
        // Packs the type into the upper 10 bits and the instance into the lower 22. Example: type
        // 8, instance 5 gives (8 << 22) | 5 = 33554437. An instance of -1 is masked to the
        // wildcard. Type bits above 10 are shifted out.
        return ((type << 22) | (WILDCARD_INSTANCE & instance));
    }

    public static String intRawToString(int type, int instance) {
        return intToString(makeObjid(type, instance));
    }

    public static int getObjidType(int objid) {
        // The mask undoes sign extension from the arithmetic shift, so types 512 to 1023 come back
        // positive.
        return (objid >> 22) & 0x3ff;
    }

    public static int getObjidInstance(int objid) {
        // A wildcard instance is reported as -1, so a caller never sees 0x3fffff here.
        int rval = objid & WILDCARD_INSTANCE;
        if (rval == WILDCARD_INSTANCE)
            return -1;
        else
            return rval;
    }

    /**
     * Method to return object instance from serialIdString
     *
     * @param objId serialized objectID string to parse
     * @return the object instance as a string
     */
    public static String getObjectIdInstanceToString(String objId) {
        // If there is no ':', indexOf gives -1 and the whole string is returned unchanged.
        int pos = objId.indexOf(":");
        objId = objId.substring(pos + 1);
        return objId;
    }

    /**
     * Method to generate a standard macAddressString.
     *
     * @param mac raw Mac Address
     * @return the mac address as a string
     */
    public static String createMacAddressString(byte[] mac) {
        try {
            // MediaType.UNKNOWN and 0 leave the format choice to CJCommUtility. A CJException
            // turns into a fixed text instead of propagating.
            return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 0);
        } catch (CJException e) {
            return "internal error!";
        }
    }

    /**
     * Formats an object id as "type:instance"
     *
     * @return string form of the object id
     */
    public static String intToString(int objid) {

        // Inverse of makeObjid. Example: 33554437 gives "8:5", and a wildcard instance gives
        // "8:-1".
        int type = getObjidType(objid);
        int instance = getObjidInstance(objid);
        if (instance == WILDCARD_INSTANCE) {
            instance = -1;
        }
        return type + ":" + instance;
    }


    /**
     * Converts a String representation of IP address and port
     * into a byte array holding the raw IP v4 address
     *
     * @param ipAddress String representing IP v4 Address and port
     * @return array of at most 4 bytes of the raw IP address
     * @throws CJException if passed string is bad
     */

    public static byte[] convertIpAddress(String ipAddress) throws CJException {

        // The parse result can carry a port after the address, so only the first 4 bytes are kept.
        byte[] port_ip = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 0);
        // A result shorter than 4 bytes is copied as is, not padded.
        int len = (port_ip.length > 4) ? 4 : port_ip.length;
        byte[] result = new byte[len];
        System.arraycopy(port_ip, 0, result, 0, len);
        return result;

    }

    /**
     * Converts an String representation of IP v6 address into a byte array
     *
     * @param ipAddress String representing IP v6 Address and port
     * @return array of at most 16 bytes of the raw IP address
     * @throws CJException if passed string is bad
     */

    public static byte[] convertIpv6Address(String ipAddress) throws CJException {

        byte[] port_ip = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IPV6, 0);
        // As in the IPv4 case, bytes past the 16-byte address are dropped and a shorter result is
        // not padded.
        int len = (port_ip.length > 16) ? 16 : port_ip.length;
        byte[] result = new byte[len];
        System.arraycopy(port_ip, 0, result, 0, len);
        return result;

    }


    /**
     * Converts a hex ipv4 address string, with optional port, to a real ip address string.
     *
     * @param inString String representing IP v4 Address.
     * @return Ip address
     * @throws CJException if passed string is bad.
     */
    public static String convertHexToIpAddress(String inString) throws CJException {
        try {
            // Each IPv4 octet is two hex characters.
            int BYTE_LENGTH = 2;
            // Only 8 characters (address) or 12 characters (address plus port) are accepted. Any
            // other length throws. A null input throws NullPointerException, not CJException.
            if (inString.length() == 8) {
                String ipAddressString = String.format("%d.%d.%d.%d",
                        Integer.parseInt(inString.substring(0, BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(BYTE_LENGTH, 2 * BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(2 * BYTE_LENGTH, 3 * BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(3 * BYTE_LENGTH, 4 * BYTE_LENGTH), 16));
                return ipAddressString;
            } else if (inString.length() == 12) {
                // The last 4 hex characters form a 16-bit port, for example "1f90" gives 8080.
                String ipAddressString = String.format("%d.%d.%d.%d:%d",
                        Integer.parseInt(inString.substring(0, BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(BYTE_LENGTH, 2 * BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(2 * BYTE_LENGTH, 3 * BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(3 * BYTE_LENGTH, 4 * BYTE_LENGTH), 16),
                        Integer.parseInt(inString.substring(4 * BYTE_LENGTH, 6 * BYTE_LENGTH), 16));
                return ipAddressString;
            } else {
                throw new CJException("Invalid hex address string: " + inString);
            }
        } catch (NumberFormatException e) {
            throw new CJException("Invalid hex address string: " + inString, e);
        }
    }


    /**
     * Converts a hex ipv6 address string, with optional port, to a real ip v6 address string.
     *
     * @param inString String representing IP v6 Address.
     * @return Ip v6 address
     * @throws CJException if passed string is bad.
     */
    public static String convertHexToIpv6Address(String inString) throws CJException {
        final int BYTE_LENGTH = 4;
        final int SECTIONS = 8;
        // Accepts 32 characters (eight 4-character groups) or 36 (those groups plus a 4-character
        // port group). This check runs before parsing.
        if (inString.length() != SECTIONS * BYTE_LENGTH && inString.length() != SECTIONS * BYTE_LENGTH + BYTE_LENGTH)
            throw new CJException("Invalid hex address string: " + inString);

        try {
            // Split by Byte length
            List<String> groups = new ArrayList<String>();
            // The input length is a multiple of 4 here, so every group has exactly 4 characters
            // and the Math.min never shortens one.
            for (int ctr = 0; ctr < inString.length(); ctr = ctr + BYTE_LENGTH) {
                groups.add(inString.substring(ctr, Math.min(ctr + BYTE_LENGTH, inString.length())));
            }

            final StringBuilder ipAddressString = new StringBuilder();
            // Only the first eight groups form the address. A ninth group is treated as the port
            // below.
            for (int ctr = 0; ctr < SECTIONS; ctr++) {
                ipAddressString.append(groups.get(ctr));
                if (ctr < SECTIONS - 1)
                    ipAddressString.append(":");
            }

            // With a port, the address is bracketed as "[addr]:port" so the port's ':' stays
            // separate from the address colons.
            if (groups.size() == 9) {
                ipAddressString.insert(0, "[");
                final byte[] portBytes = CJIO.stringToByteArray(groups.get(8));
                // The two port bytes are combined big-endian, high byte first, and masked so the
                // result stays in the range 0 to 65535.
                final int port = (portBytes[1] & 0xFF) | (portBytes[0] & 0xFF) << 8;
                ipAddressString.append("]:").append(port);
            }
            try {
                // Normalization gives a canonical form, such as compressed zero groups. Its format
                // exception is rethrown as CJException.
                return CJCommUtility.normalizeIPv6Address(ipAddressString.toString(), true);
            } catch (CJDataValueFormatException e) {
                throw new CJException("Invalid hex address string: " + inString, e);
            }
        } catch (NumberFormatException e) {
            throw new CJException("Invalid hex address string: " + inString, e);
        }
    }


    /**
     * Method for Determining if Access type is for an Exec
     */

    public static boolean isExecAccess(String accessType) {
        // Only the four Exec access types count. BACnet, MPX, CCN and Gen5 return false. A null
        // accessType throws NullPointerException.
        if (accessType.equals(ACCESS_TYPE_EXEC_3.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_4.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_5.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_6.toString()))
            return true;
        else
            return false;
    }

    /**
     * Method useful for debugging. Dumps a byte array as hex,
     * with offset (first byte offset equals parameter offset)
     *
     * @param buffer The data buffer to be dumped
     * @param offset The offset shown for the first byte
     * @return String containing the hex dump
     */
    public static String hexDump(byte[] buffer, int offset) {

        // StringBuffer grows as needed; 80 is only the initial capacity.
        StringBuffer paragraph = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);

        // One output line per 16 bytes; the last line may be partial. An empty buffer gives an
        // empty string.
        for (int i = 0; i * 16 < buffer.length; i++) {
            line.setLength(0);     // clear line
            // Each line starts with the displayed offset as 4 hex digits. It does not change the
            // indexing into the buffer.
            line.append(CJIO.toHex(offset + i * 16, 4)).append(": ");

            // write hex
            for (int j = 0; j < 16; j++) {
                // Short final lines are padded with spaces in the hex column so the ASCII column
                // lines up.
                if (i * 16 + j < buffer.length)
                    line.append(CJIO.toHex(buffer[i * 16 + j], 2)).append(" ");
                else
                    line.append("   ");
            }
            // write ascii
            for (int j = 0; j < 16; j++) {
                if (i * 16 + j < buffer.length) {
                    byte data = buffer[i * 16 + j];
                    // Bytes are signed, so values 0x80 and above are negative and print as '.'
                    // along with the control characters.
                    if (data >= ' ' && data <= '~')
                        line.append((char) data);
                    else
                        line.append('.');
                }
            }
            paragraph.append(line);
            paragraph.append("\r\n");
        }

        return paragraph.toString();
    }

    /**
     * Walks through the inet addresses on a nic and returns the first
     * address that is IPV4, AND is not a loopback address (127.*)
     *
     * @param ni the nic whose addresses will be walked
     * @return the inet address, or null if none found
     */
    public static InetAddress findFirstNonLoopbackIPv4Address(NetworkInterface ni) {
        for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements(); ) {
            InetAddress addr = e.nextElement();
            // IPv6 and loopback addresses are skipped; the first match in enumeration order is
            // returned.
            if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
                return addr;
        }
        return null;
    }

    /**
     * Private so the class is never instantiated.
     */
    private CommUtility() {
    }


    public static void main(String[] args) {
        // Exercises the round trip: a wildcard instance prints as "8:-1".
        int test = makeObjid(8, (WILDCARD_INSTANCE));

        System.out.println("Result: " + test + " " + intToString(test));

        String ipAddress = null;

        try {
            ipAddress = convertHexToIpAddress("c0a8010a");
            System.out.println(ipAddress);
        } catch (CJException e1) {

            e1.printStackTrace();
        }
        try {
            ipAddress = convertHexToIpAddress("c0a8010abac0");
            System.out.println(ipAddress);
        } catch (CJException e1) {

            e1.printStackTrace();
        }
        try {
            ipAddress = convertHexToIpv6Address("000a000b000c000d0001000200030004");
            System.out.println(ipAddress);
        } catch (CJException e1) {

            e1.printStackTrace();
        }
        try {
            ipAddress = convertHexToIpv6Address("000a000b000c000d0001000200030004bac0");
            System.out.println(ipAddress);
        } catch (CJException e1) {

            e1.printStackTrace();
        }

        try {
            ipAddress = convertHexToIpv6Address("00000000000000000000000000000004bac0");
            System.out.println(ipAddress);
        } catch (CJException e1) {

            e1.printStackTrace();
        }
    }

}

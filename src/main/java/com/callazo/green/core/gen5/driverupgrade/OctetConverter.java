/*
 * Converts IPv4 addresses between four decimal octet strings and an eight-digit hex string, and
 * treats the all-zero address in either form as unused. For example, ("192","168","1","5") gives
 * "c0a80105", and converting that back gives {192,168,1,5}.
 */
package com.callazo.green.core.gen5.driverupgrade;

class OctetConverter
{
    private static final int OCTETS_IN_IP_ADDRESS = 4;
    private static final String NOT_USED_HEX_IP_STRING = "00000000";
    private static final String NOT_USED_IP_STRING = "0.0.0.0";

    String octetsToHexIP(String octet1, String octet2, String octet3, String octet4)
    {
        return octetStringToHexIpString(octet1) +
                octetStringToHexIpString(octet2) +
                octetStringToHexIpString(octet3) +
                octetStringToHexIpString(octet4);
    }

    private String octetStringToHexIpString(String octet)
    {
        final int octetAsInt = Integer.parseInt(octet);
        String octetAsHexString = Integer.toHexString(octetAsInt);

        // Pads single digits, so 5 becomes "05". Only octets from 0 to 255 yield exactly two hex
        // digits.
        if (octetAsHexString.length() == 1)
        {
            octetAsHexString = "0" + octetAsHexString;
        }

        return octetAsHexString;
    }

    int[] hexIpStringToOctets(String hexIp)
    {
        final int[] bytes = new int[OCTETS_IN_IP_ADDRESS];

        for (int index = 0; index < OCTETS_IN_IP_ADDRESS; index++)
        {
            final int stringIndex = index * 2;
            // Reads two characters per octet, so the input needs at least eight hex characters, or
            // substring throws.
            final String octet = hexIp.substring(stringIndex, stringIndex + 2);
            bytes[index] = Integer.parseInt(octet, 16);
        }

        return bytes;
    }

    boolean isIPUsed(String ip)
    {
        return !NOT_USED_IP_STRING.equals(ip) && !NOT_USED_HEX_IP_STRING.equals(ip);
    }
}

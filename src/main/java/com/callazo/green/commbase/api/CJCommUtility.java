package com.callazo.green.commbase.api;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;

/**
 * Conversions between MAC addresses as stored by the stacks (raw bytes) and as shown to users
 * (strings), for each network media type, plus validation of IP address strings.
 * <p>
 * Raw forms: BACnet/IP is 4 address bytes followed by 2 port bytes (high byte first); BACnet/IPv6
 * is 16 address bytes followed by 2 port bytes; MS/TP and ARCNET are one byte; Ethernet is six
 * bytes. Text forms: "192.168.1.10:47808", "[fe80::1]:47808", "25", "00:0a:0b:0c:0d:0e".
 */
public class CJCommUtility
{
    public static final int IPV4_LENGTH = 4;
    /**
     * These lengths include the two port bytes, 4+2 and 16+2.
     */
    public static final int IPV4_PORT_LENGTH = 6;
    public static final int IPV6_LENGTH = 16;
    public static final int IPV6_PORT_LENGTH = 18;

    private CJCommUtility()
    {
    }

    // ------------------------------------------------------------------ raw -> text

    /**
     * Text form of a raw MAC address. The port of an IP address is left out when it equals
     * defaultPort (pass 0 to always show it). With MediaType.UNKNOWN the form is chosen from the
     * length: 6 bytes as IPv4, 18 as IPv6, 1 as a number, anything else as hex.
     *
     * @throws CJException if the address does not fit the media type
     */
    public static String createMacAddressString(byte[] mac, MediaType mediaType, int defaultPort) throws CJException
    {
        if (mac == null)
            throw new CJException("No MAC address");
        // With UNKNOWN, only the lengths 6, 18 and 1 are recognized. A 4 or 16 byte address
        // without a port is therefore shown as plain hex.
        MediaType type = effectiveType(mac, mediaType);

        if (type == MediaType.BACNET_IP || type == MediaType.SERVICE_PORT_IP)
        {
            if (mac.length != IPV4_LENGTH && mac.length != IPV4_PORT_LENGTH)
                throw new CJException("Invalid IPv4 MAC address length " + mac.length);
            String ip = createIPAddressString(mac);
            if (mac.length == IPV4_PORT_LENGTH)
            {
                // With defaultPort 0 the port always shows, unless the stored port is itself 0.
                int port = getPortFromIPAddress(mac, defaultPort);
                if (port != defaultPort)
                    return ip + ":" + port;
            }
            return ip;
        }
        if (type == MediaType.BACNET_IPV6)
        {
            if (mac.length != IPV6_LENGTH && mac.length != IPV6_PORT_LENGTH)
                throw new CJException("Invalid IPv6 MAC address length " + mac.length);
            String ip = createIPAddressString(mac);
            if (mac.length == IPV6_PORT_LENGTH)
            {
                int port = getPortFromIPAddress(mac, defaultPort);
                if (port != defaultPort)
                    return "[" + ip + "]:" + port;
            }
            return ip;
        }
        if (type == MediaType.MS_TP || type == MediaType.ARCNET)
        {
            if (mac.length != 1)
                throw new CJException("Invalid " + type + " MAC address length " + mac.length);
            // The mask gives 0 to 255 instead of a negative number for bytes above 127.
            return Integer.toString(mac[0] & 0xFF);
        }
        if (type == MediaType.ETHERNET)
            return toHex(mac, ":");
        return toHex(mac, "");
    }

    /**
     * Like createMacAddressString but an IP address never shows its port.
     */
    public static String createSimpleMacAddressString(byte[] mac, MediaType mediaType) throws CJException
    {
        if (mac == null)
            throw new CJException("No MAC address");
        MediaType type = effectiveType(mac, mediaType);
        if (type == MediaType.BACNET_IP || type == MediaType.SERVICE_PORT_IP || type == MediaType.BACNET_IPV6)
            return createIPAddressString(mac);
        // The resolved type is passed on. defaultPort only matters for the IP types, which are
        // handled above.
        return createMacAddressString(mac, type, 0);
    }

    /**
     * Dotted (IPv4, from the first 4 bytes) or compressed colon (IPv6, from the first 16 bytes)
     * form of a raw address; port bytes are ignored.
     */
    public static String createIPAddressString(byte[] address)
    {
        if (address == null)
            return "";
        // A 16 or 18 byte array is read as IPv6. Anything shorter, the 6 byte IPv4 form included,
        // uses at most its first 4 bytes.
        if (address.length >= IPV6_LENGTH)
        {
            int[] groups = new int[8];
            for (int i = 0; i < 8; i++)
                groups[i] = ((address[2 * i] & 0xFF) << 8) | (address[2 * i + 1] & 0xFF);
            return formatIPv6(groups);
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Math.min(IPV4_LENGTH, address.length); i++)
        {
            if (i > 0) s.append('.');
            s.append(address[i] & 0xFF);
        }
        return s.toString();
    }

    /**
     * Twelve lower-case hex digits, no separators, e.g. "000a0b0c0d0e".
     */
    public static String createEthernetAddressRawString(byte[] hwAddress)
    {
        if (hwAddress == null)
            return "";
        return toHex(hwAddress, "");
    }

    /**
     * @return the port held in the last two bytes of a 6 byte IPv4 or 18 byte IPv6 MAC address,
     * else defaultPort
     */
    public static int getPortFromIPAddress(byte[] mac, int defaultPort)
    {
        if (mac != null && (mac.length == IPV4_PORT_LENGTH || mac.length == IPV6_PORT_LENGTH))
            return ((mac[mac.length - 2] & 0xFF) << 8) | (mac[mac.length - 1] & 0xFF);
        return defaultPort;
    }

    /**
     * @return the first 4 bytes of ipAddress followed by the port, high byte first
     */
    public static byte[] addPortToIPAddress(byte[] ipAddress, int port)
    {
        return addPort(ipAddress, IPV4_LENGTH, port);
    }

    /**
     * @return the first 16 bytes of ipAddress followed by the port, high byte first; an empty
     * address for no address (IPv6Connection's empty multicast address, which the IPv6 data link
     * replaces by the default group)
     */
    public static byte[] addPortToIPv6Address(byte[] ipAddress, int port)
    {
        if (ipAddress == null || ipAddress.length == 0)
            return new byte[0];
        return addPort(ipAddress, IPV6_LENGTH, port);
    }

    /**
     * Text form with the port set: "10.0.0.5" or "10.0.0.5:47808" with port 47809 gives
     * "10.0.0.5:47809"; an IPv6 address gives "[address]:port".
     */
    public static String addPortToIPAddress(String address, int port)
    {
        String host = address == null ? "" : address.trim();
        if (host.startsWith("["))
        {
            // A bracketed form loses any old port. Without a ']', everything after the '[' is
            // taken as the address.
            int close = host.indexOf(']');
            host = close < 0 ? host.substring(1) : host.substring(1, close);
            return "[" + host + "]:" + port;
        }
        int colon = host.indexOf(':');
        // Two or more colons mean a bare IPv6 address, which needs brackets before a port can
        // follow.
        if (colon >= 0 && host.indexOf(':', colon + 1) >= 0)
            return "[" + host + "]:" + port;
        if (colon >= 0)
            host = host.substring(0, colon);
        return host + ":" + port;
    }

    /**
     * @return the port of "address:port" or "[IPv6 address]:port", else defaultPort
     */
    public static int getPortFromIPAddress(String address, int defaultPort)
    {
        if (address == null)
            return defaultPort;
        String s = address.trim();
        String port = null;
        if (s.startsWith("["))
        {
            // Searches for "]:" so that "[address]" without a port gives defaultPort.
            int close = s.indexOf("]:");
            if (close >= 0) port = s.substring(close + 2);
        }
        else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':'))
            port = s.substring(s.indexOf(':') + 1);
        // Unlike parsePort, no 1 to 65535 range check is made here, so "0" gives 0.
        if (port == null || !port.matches("\\d{1,5}"))
            return defaultPort;
        return Integer.parseInt(port);
    }

    private static byte[] addPort(byte[] ipAddress, int length, int port)
    {
        // Bytes beyond length, such as an existing port, are dropped.
        if (ipAddress == null || ipAddress.length < length)
            throw new IllegalArgumentException("IP address needs " + length + " bytes");
        byte[] result = new byte[length + 2];
        System.arraycopy(ipAddress, 0, result, 0, length);
        // Only the low 16 bits of port are stored: 47808 gives 0xBA, 0xC0.
        result[length] = (byte) ((port >> 8) & 0xFF);
        result[length + 1] = (byte) (port & 0xFF);
        return result;
    }

    public static boolean isPortOutOfRange(int port)
    {
        // Port 0 counts as out of range.
        return port < 1 || port > 65535;
    }

    // ------------------------------------------------------------------ text -> raw

    /**
     * Raw MAC address from its text form. For IP media the port is added: the one in the text,
     * else defaultPort; with no port in the text and a negative defaultPort only the address
     * bytes are returned.
     *
     * @throws CJException if the text is not a valid address for the media type
     */
    public static byte[] parseMacAddressString(String str, MediaType mediaType, int defaultPort) throws CJException
    {
        if (str == null)
            throw new CJDataValueFormatException("No address given");
        str = str.trim();
        if (mediaType == null || mediaType == MediaType.UNKNOWN)
            mediaType = guessType(str);

        if (mediaType == MediaType.BACNET_IP || mediaType == MediaType.SERVICE_PORT_IP)
        {
            int colon = str.indexOf(':');
            String host = colon < 0 ? str : str.substring(0, colon);
            byte[] ip = parseIPv4(host);
            int port = colon < 0 ? defaultPort : parsePort(str.substring(colon + 1), str);
            // A negative defaultPort with no port in the text returns the 4 address bytes alone.
            return port < 0 ? ip : addPortToIPAddress(ip, port);
        }
        if (mediaType == MediaType.BACNET_IPV6)
        {
            String host = str;
            // A bare IPv6 address cannot carry a port, so it always takes defaultPort.
            int port = defaultPort;
            if (str.startsWith("["))
            {
                int close = str.indexOf(']');
                if (close < 0)
                    throw new CJDataValueFormatException("Missing ']' in IPv6 address: " + str);
                host = str.substring(1, close);
                String rest = str.substring(close + 1);
                if (rest.startsWith(":"))
                    port = parsePort(rest.substring(1), str);
                else if (!rest.isEmpty())
                    throw new CJDataValueFormatException("Invalid IPv6 address: " + str);
            }
            byte[] ip = groupsToBytes(parseIPv6(host));
            // ip always has 16 bytes here, so the empty-address case of addPortToIPv6Address does
            // not arise.
            return port < 0 ? ip : addPortToIPv6Address(ip, port);
        }
        if (mediaType == MediaType.MS_TP || mediaType == MediaType.ARCNET)
        {
            // parseNumber does not trim; str was trimmed above.
            int value = parseNumber(str, 0, 255);
            return new byte[] { (byte) value };
        }
        // Ethernet and every other type are read as hex, with ':', '-', '.' and spaces ignored.
        return parseHex(str);
    }

    // ------------------------------------------------------------------ validation

    /**
     * Accepts an IPv4 or an IPv6 address.
     * @throws CJDataValueFormatException with the reason if neither fits
     */
    public static void validateIpAddress(String address, boolean allowsPort) throws CJDataValueFormatException
    {
        try
        {
            validateIPv4Address(address, allowsPort);
        }
        catch (CJDataValueFormatException e)
        {
            // Only text with a dot and no colon is surely meant as IPv4, so its error is kept.
            // Otherwise the IPv6 check decides and reports its own error. The && binds before the
            // ||.
            if (address == null || address.indexOf('.') >= 0 && address.indexOf(':') < 0)
                throw e;
            validateIPv6Address(address, allowsPort);
        }
    }

    /**
     * "a.b.c.d", or "a.b.c.d:port" when allowsPort.
     */
    public static void validateIPv4Address(String address, boolean allowsPort) throws CJDataValueFormatException
    {
        if (address == null)
            throw new CJDataValueFormatException("No IP address given");
        String host = address.trim();
        int colon = host.indexOf(':');
        if (colon >= 0)
        {
            if (!allowsPort)
                throw new CJDataValueFormatException("A port is not allowed in " + address);
            // The port is checked before the host, so text that is wrong in both reports the port.
            parsePort(host.substring(colon + 1), address);
            host = host.substring(0, colon);
        }
        parseIPv4(host);
    }

    /**
     * An IPv6 address, or "[address]:port" when allowsPort.
     */
    public static void validateIPv6Address(String address, boolean allowsPort) throws CJDataValueFormatException
    {
        normalizeIPv6Address(address, allowsPort);
    }

    /**
     * A whole number from min to max, both included.
     */
    public static void validateNonIpAddress(String value, int min, int max) throws CJDataValueFormatException
    {
        // A null value reaches Integer.parseInt and is reported as not a number.
        parseNumber(value == null ? null : value.trim(), min, max);
    }

    /**
     * Checks an address string against the form its media type needs.
     */
    public static void validateAddressForMediaType(MediaType mediaType, String address, boolean allowsPort) throws CJDataValueFormatException
    {
        if (mediaType == MediaType.BACNET_IP || mediaType == MediaType.SERVICE_PORT_IP)
            validateIPv4Address(address, allowsPort);
        else if (mediaType == MediaType.BACNET_IPV6)
            validateIPv6Address(address, allowsPort);
        else if (mediaType == MediaType.MS_TP || mediaType == MediaType.ARCNET)
            validateNonIpAddress(address, 0, 255);
        else
        {
            try
            {
                // -1 means no port is added when the type guessed from the text is an IP one. Only
                // whether parsing succeeds matters here.
                parseMacAddressString(address, mediaType, -1);
            }
            catch (CJDataValueFormatException e)
            {
                throw e;
            }
            catch (CJException e)
            {
                throw new CJDataValueFormatException(e.getMessage(), e);
            }
        }
    }

    // ------------------------------------------------------------------ normalizing

    /**
     * Canonical text of an IPv4 ("010.001.2.3" gives "10.1.2.3") or IPv6 address; a port is kept.
     */
    public static String normalizeIPAddress(String address, boolean allowsPort) throws CJDataValueFormatException
    {
        if (address != null && address.indexOf('.') >= 0 && address.indexOf(':') == address.lastIndexOf(':')
            && !address.startsWith("["))
        {
            String host = address.trim();
            String port = null;
            int colon = host.indexOf(':');
            if (colon >= 0)
            {
                if (!allowsPort)
                    throw new CJDataValueFormatException("A port is not allowed in " + address);
                port = Integer.toString(parsePort(host.substring(colon + 1), address));
                host = host.substring(0, colon);
            }
            // Parsing and printing again drops leading zeros, since each part is read as a decimal
            // number.
            String ip = createIPAddressString(parseIPv4(host));
            return port == null ? ip : ip + ":" + port;
        }
        return normalizeIPv6Address(address, allowsPort);
    }

    /**
     * Canonical (RFC 5952) text of an IPv6 address: lower case, no leading zeros, the longest run
     * of zero groups shortened to "::". "[address]:port" keeps its port when allowsPort.
     */
    public static String normalizeIPv6Address(String address, boolean allowsPort) throws CJDataValueFormatException
    {
        if (address == null)
            throw new CJDataValueFormatException("No IPv6 address given");
        String host = address.trim();
        Integer port = null;
        if (host.startsWith("["))
        {
            int close = host.indexOf(']');
            if (close < 0)
                throw new CJDataValueFormatException("Missing ']' in IPv6 address: " + address);
            String rest = host.substring(close + 1);
            host = host.substring(1, close);
            if (!rest.isEmpty())
            {
                if (!rest.startsWith(":"))
                    throw new CJDataValueFormatException("Invalid IPv6 address: " + address);
                if (!allowsPort)
                    throw new CJDataValueFormatException("A port is not allowed in " + address);
                // The port is kept as the parsed number, so ":08080" comes out as ":8080".
                port = parsePort(rest.substring(1), address);
            }
        }
        // Only bracketed text may carry a port; without brackets every colon belongs to the
        // address.
        String text = formatIPv6(parseIPv6(host));
        return port == null ? text : "[" + text + "]:" + port;
    }

    // ------------------------------------------------------------------ helpers

    private static MediaType effectiveType(byte[] mac, MediaType mediaType)
    {
        if (mediaType != null && mediaType != MediaType.UNKNOWN)
            return mediaType;
        switch (mac.length)
        {
            case IPV4_PORT_LENGTH: return MediaType.BACNET_IP;
            case IPV6_PORT_LENGTH: return MediaType.BACNET_IPV6;
            case 1: return MediaType.MS_TP;
            default: return MediaType.UNKNOWN;
        }
    }

    private static MediaType guessType(String str)
    {
        // indexOf differs from lastIndexOf only when there are two or more colons.
        if (str.startsWith("[") || str.indexOf(':') != str.lastIndexOf(':'))
            return MediaType.BACNET_IPV6;
        if (str.indexOf('.') >= 0)
            return MediaType.BACNET_IP;
        // Up to three digits are accepted here; values above 255 are still rejected later by
        // parseNumber.
        if (str.matches("\\d{1,3}"))
            return MediaType.MS_TP;
        return MediaType.UNKNOWN;
    }

    private static String toHex(byte[] bytes, String separator)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0) s.append(separator);
            // forDigit gives lower-case letters. The shift sign-extends negative bytes, and & 0xF
            // keeps only the wanted nibble.
            s.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            s.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return s.toString();
    }

    private static byte[] parseHex(String str) throws CJDataValueFormatException
    {
        // Separators are removed wherever they appear, so "00-0a:0b" reads the same as "000a0b".
        String digits = str.replaceAll("[:\\-. ]", "");
        if (digits.isEmpty() || digits.length() % 2 != 0)
            throw new CJDataValueFormatException("Invalid hex address: " + str);
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new CJDataValueFormatException("Invalid hex address: " + str);
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    private static int parseNumber(String value, int min, int max) throws CJDataValueFormatException
    {
        try
        {
            // parseInt accepts a leading sign, so "+5" passes when 5 is in range.
            int n = Integer.parseInt(value);
            if (n < min || n > max)
                throw new CJDataValueFormatException(value + " is not between " + min + " and " + max);
            return n;
        }
        catch (NumberFormatException e)
        {
            throw new CJDataValueFormatException("Not a number: " + value, e);
        }
    }

    private static int parsePort(String port, String whole) throws CJDataValueFormatException
    {
        // The digit pattern rejects signs and spaces before parseInt runs, and five digits cannot
        // overflow an int.
        if (port == null || !port.matches("\\d{1,5}"))
            throw new CJDataValueFormatException("Invalid port in " + whole);
        int value = Integer.parseInt(port);
        if (isPortOutOfRange(value))
            throw new CJDataValueFormatException("Port out of range (1-65535) in " + whole);
        return value;
    }

    private static byte[] parseIPv4(String host) throws CJDataValueFormatException
    {
        // Limit -1 keeps empty trailing parts. "1.2.3.4." then gives five parts and fails, where
        // the default split would give four and pass.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4)
            throw new CJDataValueFormatException("Invalid IPv4 address \"" + host + "\": four numbers separated by '.' expected");
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            // One to three digits, so "001" is accepted as 1.
            if (!parts[i].matches("\\d{1,3}"))
                throw new CJDataValueFormatException("Invalid IPv4 address \"" + host + "\"");
            int n = Integer.parseInt(parts[i]);
            if (n > 255)
                throw new CJDataValueFormatException("Invalid IPv4 address \"" + host + "\": " + n + " is above 255");
            result[i] = (byte) n;
        }
        return result;
    }

    private static int[] parseIPv6(String host) throws CJDataValueFormatException
    {
        String invalid = "Invalid IPv6 address \"" + host + "\"";
        // Zone ids such as "%eth0" are not accepted.
        if (host.isEmpty() || host.indexOf('%') >= 0)
            throw new CJDataValueFormatException(invalid);
        int doubleColon = host.indexOf("::");
        if (doubleColon >= 0 && host.indexOf("::", doubleColon + 1) >= 0)
            throw new CJDataValueFormatException(invalid + ": '::' may appear once");

        java.util.List<Integer> front = new java.util.ArrayList<Integer>();
        java.util.List<Integer> back = new java.util.ArrayList<Integer>();
        if (doubleColon >= 0)
        {
            parseGroups(host.substring(0, doubleColon), front, invalid);
            parseGroups(host.substring(doubleColon + 2), back, invalid);
            // "::" stands for at least one zero group, so at most seven groups may sit around it.
            if (front.size() + back.size() > 7)
                throw new CJDataValueFormatException(invalid);
        }
        else
        {
            parseGroups(host, front, invalid);
            if (front.size() != 8)
                throw new CJDataValueFormatException(invalid + ": eight groups expected");
        }
        int[] groups = new int[8];
        for (int i = 0; i < front.size(); i++)
            groups[i] = front.get(i);
        for (int i = 0; i < back.size(); i++)
            groups[8 - back.size() + i] = back.get(i);
        return groups;
    }

    private static void parseGroups(String part, java.util.List<Integer> groups, String invalid) throws CJDataValueFormatException
    {
        if (part.isEmpty())
            return;
        // Limit -1 keeps empty fields, so "1:2:" yields an empty last field that fails the hex
        // check.
        String[] fields = part.split(":", -1);
        for (int i = 0; i < fields.length; i++)
        {
            String field = fields[i];
            if (i == fields.length - 1 && field.indexOf('.') >= 0)
            {
                byte[] v4 = parseIPv4(field);
                groups.add(((v4[0] & 0xFF) << 8) | (v4[1] & 0xFF));
                groups.add(((v4[2] & 0xFF) << 8) | (v4[3] & 0xFF));
            }
            else
            {
                if (!field.matches("[0-9a-fA-F]{1,4}"))
                    throw new CJDataValueFormatException(invalid);
                groups.add(Integer.parseInt(field, 16));
            }
        }
    }

    private static byte[] groupsToBytes(int[] groups)
    {
        byte[] result = new byte[16];
        for (int i = 0; i < 8; i++)
        {
            // The byte casts keep the low 8 bits of each half.
            result[2 * i] = (byte) (groups[i] >> 8);
            result[2 * i + 1] = (byte) groups[i];
        }
        return result;
    }

    private static String formatIPv6(int[] groups)
    {
        // longest run of two or more zero groups, the first one on a tie
        int bestStart = -1, bestLen = 0;
        for (int i = 0; i < 8; )
        {
            if (groups[i] != 0) { i++; continue; }
            int j = i;
            while (j < 8 && groups[j] == 0) j++;
            // A run of a single zero group is written as "0", not "::".
            if (j - i > bestLen && j - i >= 2) { bestStart = i; bestLen = j - i; }
            i = j;
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            if (i == bestStart)
            {
                s.append("::");
                // Skips the rest of the run; the loop's i++ then moves past its last group.
                i += bestLen - 1;
                continue;
            }
            // A colon is added only when the text does not already end in one, so the group after
            // "::" gets none. Example: 2001, db8, 0, 0, 0, 0, 0, 1 gives "2001:db8::1", and all
            // zeros give "::".
            if (s.length() > 0 && s.charAt(s.length() - 1) != ':') s.append(':');
            s.append(Integer.toHexString(groups[i]));
        }
        return s.toString();
    }
}

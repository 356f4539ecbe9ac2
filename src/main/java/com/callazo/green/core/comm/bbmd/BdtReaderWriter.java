/*
 * Converts a broadcast distribution table between text and a list of BdtEntry objects, in two text
 * forms: comma-separated (type, address, port, optional mask) and space-separated user form
 * (address with optional port, optional mask). Reading goes line by line: parseLine sends each
 * trimmed line to the CSV or user-format parser, validateAddress checks the result against an
 * expected length, and good entries are collected. Bad lines go to the caller's consumer and
 * reading continues. write and writeUserFormat emit one line per entry in each form. No instance
 * state is kept, so calls need no order.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes a Bacnet Broadcast Distribution Table from a CSV file
 * <p>
 * The format of the CSV file is as follows:
 * Type, Address, Port, Mask
 * <p>
 * Where
 * - Type is an integer. 1 = IP address, 2 = Host Name
 * - Address is a string. If type = 1 then the IP address (hex digits or dotted). If type = 2 then the hostname is the argument
 * - Port is an integer
 * - Mask is the broadcast mask, or omitted for none
 * <p>
 * Lines with a single field are read in the user format, lines starting with '#' are ignored.
 */


public class BdtReaderWriter
{
    public BdtReaderWriter()
    {
    }

    private static final String DELIMITER = ",";
    /**
     * Port used when user-format text gives none; 47808 is the standard BACnet/IP UDP port.
     */
    private final static int DEFAULT_PORT = 47808;
    private final static String TYPE_IP_ADDRESS = "1";
    private final static String TYPE_NAME = "2";

    /**
     * Fails at once when the file is missing; otherwise delegates with expectedLength -1, which
     * turns off address length checks.
     */
    public List<BdtEntry> read(File file, Consumer<BdtError> errorConsumer) throws ParsingException
    {
        if (!file.exists())
            throw new ParsingException("File '" + file.getAbsolutePath() + "' does not exist.");
        try (FileReader fileReader = new FileReader(file))
        {
            return read(fileReader, -1, errorConsumer);
        } catch (ParsingException pe)
        {
            // Rethrown as is so the catch-all below does not rewrap it as "Unexpected error".
            throw pe;
        } catch (Exception e)
        {
            throw new ParsingException("Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Returns every entry that parsed, in file order; a bad line is reported to errorConsumer and
     * skipped. When expectedLength is above zero, each IP entry must have that many address bytes.
     * The reader is closed on return.
     */
    public List<BdtEntry> read(Reader reader, int expectedLength, Consumer<BdtError> errorConsumer) throws ParsingException
    {
        List<BdtEntry> addresses = new ArrayList<>();

        // Numbers are 1-based and count every line, blank and comment lines included, so reported
        // numbers match the file.
        int lineIndex = 1;

        try (BufferedReader csvReader = new BufferedReader(reader))
        {
            String line;
            while ((line = csvReader.readLine()) != null)
            {
                try
                {
                    // parseLine returns null for blank and '#' lines, which are skipped without
                    // any error.
                    BdtEntry entry = parseLine(line.trim());
                    if (entry != null)
                    {
                        validateAddress(entry, expectedLength);
                        addresses.add(entry);
                    }
                } catch (InternalParsingException e)
                {
                    errorConsumer.accept(new BdtError(lineIndex, e.getMessage() + " on line " + lineIndex + ": '" + line + "'"));
                }
                lineIndex++;
            }
        } catch (Exception ioe)
        {
            // A read failure ends the whole call and the entries gathered so far are not returned.
            throw new ParsingException("Unexpected error: " + ioe.getMessage());
        }

        return addresses;
    }

    /**
     * For example, expectedLength 4 accepts IPv4 entries but throws for a 16-byte IPv6 entry.
     */
    private void validateAddress(BdtEntry entry, int expectedLength) throws InternalParsingException
    {
        if (expectedLength <= 0)
            return;

        // Host-name entries carry a zero-length address, so there is no length to compare.
        if (entry.hasHostName())
            // Can't verify host name address
            return;

        if (entry.getAddress().length != expectedLength)
            throw new InternalParsingException("Wrong address type");
    }

    /**
     * A line with no comma becomes one part and is read in user format; any comma selects the CSV
     * form.
     */
    private BdtEntry parseLine(String line) throws InternalParsingException
    {
        String[] parts = line.split(DELIMITER);

        // A line of only commas splits to an empty array, and an empty line to one empty string;
        // both are skipped.
        if (parts.length == 0 || "".equals(line.trim()))
            return null;

        if (parts[0].startsWith("#"))
            // Allow comments
            return null;

        if (parts.length == 1)
            return readFullAddressFromUserFormat(line);

        return readFullAddressFromCSVFormat(parts);
    }

    /**
     * The first token is the address and the optional second is the mask; further tokens are
     * ignored. A leading quote marks a host name.
     */
    private BdtEntry readFullAddressFromUserFormat(String line) throws InternalParsingException
    {
        String[] parts = splitLine(line);
        String address = parts[0];
        String mask = (parts.length > 1) ? parts[1] : null;

        if (address.startsWith("\""))
            return readHostNameAddressFromUserFormat(address, mask);
        else
            return readIpAddressFromUserFormat(address, mask);
    }

    /**
     * Split the line using blank as the delimiter. If there are any blank strings, they are removed so the resulting
     * array has no empty strings.
     * @param line the line to split
     * @return the split line
     */
    private String[] splitLine(String line)
    {
        // Consecutive spaces leave empty strings, which are filtered, so "a  b" gives ["a","b"].
        // Only the space character separates; tabs do not.
        String[] parts = line.split(" ");
        return Arrays.stream(parts).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /**
     * The BACnet/IP MAC parser is tried first: the first four bytes become the address and bytes
     * 4-5 the port. If it throws CJException, the text is retried as a bracketed IPv6 or plain
     * hex, dotted or colon address.
     */
    private BdtEntry readIpAddressFromUserFormat(String address, String maskText) throws InternalParsingException
    {
        try
        {
            byte[] mac = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, DEFAULT_PORT);
            int port = extractPortFromAddress(mac);
            byte[] finalAddress = Arrays.copyOfRange(mac, 0, 4);
            byte[] mask;
            if (maskText != null)
            {
                mask = getBroadcastMask(maskText);
            }
            else
            {
                // Without mask text, BACnet/IP entries get the BBMDHelper.bbmdMask default.
                mask = BBMDHelper.bbmdMask;
            }
            return new BdtEntry(port, "", finalAddress, mask);
        }
        catch (CJException e)
        {
            AddressAndPort addressAndPort = extractIpV6AddressAndPort(address);
            BACnetHostAddress newHostData = getBACnetHostAddress(addressAndPort.address);
            if (newHostData == null)
                throw new InternalParsingException("Error parsing IP address", e);
            // Entries from this fallback are built with a null mask.
            return new BdtEntry(addressAndPort.port, "", newHostData.getHostIpAddress().getValue(), null);
        }
    }

    /**
     * Holds the address text and port split out by extractIpV6AddressAndPort.
     */
    private class AddressAndPort
    {
        private final String address;
        private final int port;

        public AddressAndPort(String address, int port)
        {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Text not starting with '[' comes back whole with the default port. For example,
     * "[fe80::1]:47809" gives address "fe80::1" and port 47809.
     */
    private AddressAndPort extractIpV6AddressAndPort(String address)
            throws InternalParsingException
    {
        if (!address.startsWith("["))
            return new AddressAndPort(address, DEFAULT_PORT);

        int indexOfClose = address.indexOf("]");
        if (indexOfClose == -1)
            throw new InternalParsingException("Failed to close bracket");

        String bracketedAddress = address.substring(1, indexOfClose);
        // Nothing after ']', as in "[fe80::1]", keeps the default port.
        if (address.length() < (indexOfClose + 2))
            return new AddressAndPort(bracketedAddress, DEFAULT_PORT);

        // For example, "[::1]x" throws here.
        if (address.charAt(indexOfClose + 1) != ':')
            throw new InternalParsingException("Expected ':' after ']'");

        String portText = address.substring(indexOfClose + 2);
        int port;
        try
        {
            port = Integer.parseInt(portText);
        }
        catch (NumberFormatException e)
        {
            throw new InternalParsingException("Unable to parse port '" + portText + "'");
        }
        return new AddressAndPort(bracketedAddress, port);
    }

    /**
     * Reads "\"name\"" or "\"name\":port". For example, "\"bbmd.local\":47809" gives name
     * bbmd.local and port 47809. No lookup of the name is done.
     */
    private BdtEntry readHostNameAddressFromUserFormat(String address, String maskText) throws InternalParsingException
    {
        int indexOfEndQuote = address.indexOf('"', 1);
        if (indexOfEndQuote == -1)
            throw new InternalParsingException("Missing end quote for host name");

        int port = DEFAULT_PORT;
        String hostName = address.substring(1, indexOfEndQuote);
        // The port is read only when at least two characters follow the closing quote, so
        // "\"name\":" keeps the default port without error.
        if (address.length() > indexOfEndQuote + 2)
        {
            if (address.charAt(indexOfEndQuote + 1) != ':')
                throw new InternalParsingException("Expected ':' after closing '\"'");
            String portText = address.substring(indexOfEndQuote + 2);
            try
            {
                port = Integer.parseInt(portText);
            }
            catch (NumberFormatException e)
            {
                throw new InternalParsingException("Unable to parse port '" + portText + "'");
            }
        }
        byte[] mask = null;
        if (maskText != null)
            mask = getBroadcastMask(maskText);

        return new BdtEntry(port, hostName, new byte[0], mask);
    }

    /**
     * The port is bytes 4 and 5, big-endian. For example, 0xBA, 0xC0 gives 186 * 256 + 192 =
     * 47808. Arrays of any other length than 6 give the default port.
     */
    private int extractPortFromAddress(byte[] address)
    {
        if (address.length != 6)
            return DEFAULT_PORT;
        // Masking turns the signed byte into 0-255, so 0xC0 counts as 192 and not -64.
        int bit5 = (address[4] & 0xff);
        int bit6 = (address[5] & 0xff);
        int port = bit5 << 8;
        port += bit6;
        return port;
    }

    /**
     * Picks a form from the counts of '.' and ':' parts: 8 or 32 characters with neither gives hex
     * (4 or 16 bytes), four dotted parts gives IPv4, and more than two colon parts with no dot
     * gives IPv6. Any other text returns null, which callers report as an error.
     */
    private BACnetHostAddress getBACnetHostAddress(String data) throws InternalParsingException
    {
        try
        {
            BACnetHostAddress hostAddress = null;
            String[] ipv4Address = data.split("\\.");
            String[] ipv6Address = data.split(":");

            if ((data.length() == 8 || data.length() == 32) && ipv4Address.length == 1 && ipv6Address.length == 1)
            {
                // Address as hex digits
                BACnetOctetString octetString = new BACnetOctetString(CJIO.stringToByteArray(data));
                hostAddress = new BACnetHostAddress(octetString);
            } else if (ipv4Address.length == 4 && ipv6Address.length == 1)
            {
                byte[] mac = CommUtility.convertIpAddress(data);
                BACnetOctetString octetString = new BACnetOctetString(CJIO.stringToByteArray(CJIO.byteArrayToString(mac)));
                hostAddress = new BACnetHostAddress(octetString);
            } else if (ipv4Address.length == 1 && ipv6Address.length > 2)
            {
                byte[] mac = CommUtility.convertIpv6Address(data);
                BACnetOctetString octetString = new BACnetOctetString(CJIO.stringToByteArray(CJIO.byteArrayToString(mac)));
                hostAddress = new BACnetHostAddress(octetString);
            }

            return hostAddress;
        } catch (CJException | NumberFormatException e)
        {
            throw new InternalParsingException("Failed to parse IP address '" + data + "'", e);
        }
    }

    /**
     * Public failure of a whole read. Message-only exceptions report an empty error-line list; the
     * constructor taking a cause leaves it null.
     */
    public static class ParsingException extends Exception
    {
        private List<Integer> errorLines;

        public ParsingException(String message)
        {
            super(message);
            errorLines = List.of();
        }

        public ParsingException(String message, List<Integer> errorLines)
        {
            super(message);
            this.errorLines = errorLines;
        }

        public ParsingException(String message, Exception e)
        {
            super(message, e);
        }

        public List<Integer> getErrorLines()
        {
            return errorLines;
        }
    }

    /**
     * Failure of one line. read catches it and reports it to the consumer, so it never leaves this
     * class.
     */
    private static class InternalParsingException extends Exception
    {
        public InternalParsingException(String message)
        {
            super(message);
        }

        public InternalParsingException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Given a mask as either 8 hex digits or a dotted IPv4 address, return the byte representation,
     * or null if it is neither.
     */
    private byte[] getBroadcastMask(String data) throws InternalParsingException
    {
        BACnetOctetString broadcastMask = null;
        String [] mask = data.split("\\.");

        // Text that is neither 8 characters nor four dotted parts gives null with no error, so the
        // entry ends up without a mask.
        if (data.length() == 8 && mask.length == 1)
        {
            // Hex digits
            try
            {
                broadcastMask = new BACnetOctetString(CJIO.stringToByteArray(data));
            }
            catch (NumberFormatException e)
            {
                // Reached for 8 characters that are not hex digits.
                throw new InternalParsingException("Failed to parse mask");
            }
        }
        else if (mask.length == 4)
        {
            // IP address
            try
            {
                byte[] mac = CommUtility.convertIpAddress(data);
                broadcastMask = new BACnetOctetString(CJIO.stringToByteArray(CJIO.byteArrayToString(mac)));
            }
            catch (CJException e)
            {
                throw new InternalParsingException("Failed to parse mask");
            }
        }

        if (broadcastMask != null)
            return broadcastMask.getValue();

        return null;
    }

    @NotNull
    private BdtEntry readFullAddressFromCSVFormat(String [] parts) throws InternalParsingException
    {
        if (parts.length >= 3)
        {
            // The port is parsed before the type is checked, so a line with both errors reports
            // the port.
            int port = 0;
            try
            {
                port = Integer.parseInt(parts[2]);
            }
            catch (Exception e)
            {
                throw new InternalParsingException("Unable to parse port '" + parts[2] + "'");
            }
            byte[] broadcastMask = null;
            if (parts.length == 4)
                broadcastMask = getBroadcastMask(parts[3]);

            String type = parts[0];
            switch (type)
            {
                case TYPE_IP_ADDRESS:
                    BACnetHostAddress newHostData = getBACnetHostAddress(parts[1]);
                    if (newHostData == null)
                        throw new InternalParsingException("Illegal address '" + parts[1] + "'");
                    return new BdtEntry(port, "", newHostData.getHostIpAddress().getValue(), broadcastMask);

                case TYPE_NAME:
                    String name = parts[1];
                    // The name is stored as given and the address is left empty.
                    return new BdtEntry(port, name, new byte[0], broadcastMask);

                default:
                    throw new InternalParsingException("Unknown type '" + type + "'");
            }
        }

        throw new InternalParsingException("Unexpected error");
    }

    /** Write a BDT table in CSV format
     *
     * @throws IOException
     */
    public void write(File storedBDTFile, List<BdtEntry> entries) throws IOException
    {
        if( storedBDTFile.exists() )
        {
            storedBDTFile.delete();
        }

        try(FileWriter writer = new FileWriter(storedBDTFile))
        {
            write(writer, entries);
        }
    }

    /**
     * Each line is "type,address,port," plus the mask when present. With no mask the line ends in
     * a comma, which split drops on reading, so it reads back as a three-field line. Host-name
     * entries use type 2 with the name; others use type 1 with the address bytes as digits that
     * getBACnetHostAddress parses back.
     */
    public void write(Writer csvWriter, List<BdtEntry> entries) throws IOException
    {
        for( BdtEntry entry : entries )
        {
            // Stays 0 for host-name entries, so their mask is written whole.
            int sizeofHostAddress = 0;
            if( !"".equals(entry.getHostName()) )
            {
                csvWriter.append(TYPE_NAME + DELIMITER);
                csvWriter.append(entry.getHostName() + DELIMITER);
            }
            else
            {
                csvWriter.append(TYPE_IP_ADDRESS + DELIMITER);
                byte[] address = entry.getAddress();
                sizeofHostAddress = address.length;
                csvWriter.append(CJIO.byteArrayToString(address) + "");
                csvWriter.append(DELIMITER);
            }

           csvWriter.append(entry.getPort() + DELIMITER);
            if (entry.getMask() != null)
            {
                byte[] tmpbroadcastMask = entry.getMask();
                byte[] broadcastMask = entry.getMask();
                // For 4- or 6-byte addresses, only the first four mask bytes are written.
                if( (sizeofHostAddress == 4) || (sizeofHostAddress == 6) )
                {
                    broadcastMask = new byte[4];
                    System.arraycopy(tmpbroadcastMask, 0, broadcastMask, 0, 4);
                }
                csvWriter.append(CJIO.byteArrayToString(broadcastMask));
            }

            csvWriter.append( "\n" );
        }
    }

    /**
     * Matches the user form that read accepts: "\"name\":port", "addr:port" for 4-byte addresses,
     * or "[addr]:port" otherwise, then a space and the mask when present. The mask's form is
     * chosen from its own length.
     */
    public void writeUserFormat(Writer writer, List<BdtEntry> entries) throws Exception
    {
        for( BdtEntry entry : entries )
        {
            String port = Integer.toString(entry.getPort());
            if (entry.hasHostName())
            {
                writer.append("\"").append(entry.getHostName()).append("\":");
                writer.append(port);
            }
            else
            {
                byte[] addressBytes = entry.getAddress();
                MediaType mediaType = getMediaTypeForAddress(addressBytes);
                String address = CJCommUtility.createSimpleMacAddressString(addressBytes, mediaType);
                if (mediaType == MediaType.BACNET_IP)
                    writer.append(address).append(":").append(port);
                else if (mediaType == MediaType.BACNET_IPV6)
                    writer.append("[").append(address).append("]").append(":").append(port);
            }
            byte[] mask = entry.getMask();
            if (mask != null)
            {
                writer.append(" ");
                writer.append(CJCommUtility.createSimpleMacAddressString(mask, getMediaTypeForAddress(mask)));
            }

            writer.append( "\n" );
        }
    }

    /**
     * Any length other than 4, including 0 or 16, is treated as IPv6.
     */
    private MediaType getMediaTypeForAddress(byte[] address)
    {
        if (address.length == 4)
            return MediaType.BACNET_IP;
        else
            return MediaType.BACNET_IPV6;
    }
}

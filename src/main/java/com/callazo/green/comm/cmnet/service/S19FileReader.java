package com.callazo.green.comm.cmnet.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a Motorola S-record (.s19) file one record at a time: "S", the type digit, the byte count
 * (address + data + checksum) as two hex digits, the address (2, 3 or 4 bytes for S1/S2/S3 and
 * the S9/S8/S7 end records), the data and a checksum that is the ones' complement of the low byte
 * of the sum of count, address and data bytes. Blank lines are skipped.
 */
public class S19FileReader
{
    private final BufferedReader reader;
    /**
     * Blank lines are counted too, so error messages name the line as it stands in the file.
     */
    private int lineNumber = 0;

    public S19FileReader(File file) throws FileNotFoundException
    {
        reader = new BufferedReader(new FileReader(file));
    }

    /**
     * @return the next record, or null at the end of the file (the file is then closed)
     * @throws IOException when the file cannot be read or a line is not a valid S-record
     */
    public S19Record readRecord() throws IOException
    {
        String line;
        do
        {
            line = reader.readLine();
            lineNumber++;
            if (line == null)
            {
                // The reader closes itself at the end of the file. A later close() has no further
                // effect.
                reader.close();
                return null;
            }
            // Trimming drops surrounding white space, so a line holding only spaces is skipped as
            // blank.
            line = line.trim();
        } while (line.length() == 0);
        return parse(line, lineNumber);
    }

    public void close() throws IOException
    {
        reader.close();
    }

    static S19Record parse(String line, int lineNumber) throws IOException
    {
        // "S", the type digit and each byte take two characters, so a valid line has an even
        // length. For example, "S1" plus 3 bytes gives 8 characters.
        if (line.length() < 4 || (line.charAt(0) != 'S' && line.charAt(0) != 's') || (line.length() % 2) != 0)
            throw new IOException("Line " + lineNumber + " is not an S-record: " + line);
        // Character.digit gives -1 for a non-digit, which lands in the default case.
        int type = Character.digit(line.charAt(1), 10);
        int addressSize;
        switch (type)
        {
            case 0: case 1: case 5: case 9: addressSize = 2; break;
            case 2: case 6: case 8: addressSize = 3; break;
            case 3: case 7: addressSize = 4; break;
            default: throw new IOException("Line " + lineNumber + " has an unknown record type S" + line.charAt(1));
        }
        // bytes[0] is the count and the last byte is the checksum.
        byte[] bytes = new byte[(line.length() - 2) / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int hi = Character.digit(line.charAt(2 + 2 * i), 16);
            int lo = Character.digit(line.charAt(3 + 2 * i), 16);
            if (hi < 0 || lo < 0)
                throw new IOException("Line " + lineNumber + " holds a character that is not a hex digit: " + line);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        int count = bytes[0] & 0xFF;
        // The count must match the bytes present and leave room for at least the address and
        // checksum, so the data may be empty but never negative in length.
        if (count != bytes.length - 1 || count < addressSize + 1)
            throw new IOException("Line " + lineNumber + " has a byte count of " + count + " but holds " + (bytes.length - 1) + " bytes");
        int sum = 0;
        for (int i = 0; i < bytes.length - 1; i++)
            sum += bytes[i] & 0xFF;
        // For example, "S9030000FC": the bytes 03 00 00 sum to 0x03, and ~0x03 & 0xFF gives 0xFC.
        if (((~sum) & 0xFF) != (bytes[bytes.length - 1] & 0xFF))
            throw new IOException("Line " + lineNumber + " has a bad checksum");
        int address = 0;
        for (int i = 0; i < addressSize; i++)
            address = (address << 8) | (bytes[1 + i] & 0xFF);
        // The data length is the count minus the address and checksum bytes. For example, count
        // 0x13 with a 2-byte address leaves 16 data bytes.
        byte[] data = new byte[count - addressSize - 1];
        System.arraycopy(bytes, 1 + addressSize, data, 0, data.length);
        return new S19Record(type, address, data);
    }

    /**
     * One S-record: its type (0 header, 1-3 data, 5/6 count, 7-9 end), address and data bytes.
     */
    public static class S19Record
    {
        private final int type;
        private final int address;
        private final byte[] data;

        public S19Record(int type, int address, byte[] data)
        {
            this.type = type;
            this.address = address;
            // The array is stored as passed, and getData returns that same array.
            this.data = data;
        }

        public int getType() { return type; }

        public int getAddress() { return address; }

        public byte[] getData() { return data; }

        /** True for the S1, S2 and S3 records, which carry memory contents. */
        public boolean isData() { return type >= 1 && type <= 3; }

        /** True for the S7, S8 and S9 records, which end the file and give the start address. */
        public boolean isEnd() { return type >= 7; }

        public String toString()
        {
            return "S" + type + " address=0x" + Integer.toHexString(address) + " length=" + data.length;
        }
    }
}

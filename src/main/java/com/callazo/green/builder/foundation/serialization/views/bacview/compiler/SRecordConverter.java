/*
 * Turns compiled screen bytes into text S-records, one hex line per chunk of input. Each public
 * method resets the shared static streams, address and end flag, then writes a header record. It
 * loops over getBytes and writeSRecord until a short read, writes a fixed end record and returns
 * the text. S37 output uses 32-byte data records; KPD output uses 16-byte records, each with a
 * line number, and a header that carries the first four data bytes. Both methods share the same
 * static fields, so one conversion must finish before another starts.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Class that takes a compiled BACview screen and converts it into either an S37 format file
 * or a KPD format file.
 *
 */
public class SRecordConverter {
    /**
     * Written as the checksum field of every record, including the header and end records.
     */
    private static final String checksum = "xx";

    private static final byte _16bit_ADDRESS_CODE = 1;
    private static final byte _32bit_ADDRESS_CODE = 3;
    private static final int S37_FILE = 0;
    /**
     * These give the type digit after 'S', so S37 data records are S3 and KPD data records are S1.
     */
    private static final byte S37_ADDRESS_SIZE_CODE = _32bit_ADDRESS_CODE;
    private static final int S37_DATA_SIZE = 32;
    private static final int KPD_FILE = 1;
    private static final byte KPD_ADDRESS_SIZE_CODE = _16bit_ADDRESS_CODE;
    private static final int KPD_DATA_SIZE = 16;

    private static DataInputStream screenDataInputStream;
    private static DataOutputStream screenData;
    private static int address;
    private static boolean endOfFile;
    /**
     * KPD line number, written as two hex digits; only createKPDByteArray resets it.
     */
    private static byte lineNumber = 0;

    /*
     * Converts an ByteArray to S37 Format
     * param data - Byte data stored in ByteArray
     * return byte[] - return a byte array containing the S37 format
     */
    public static byte[] createS37ByteArray(byte[] data) throws IOException {
        try
        {
            ByteArrayInputStream screenDataInput;

            // connect to input
            screenDataInput = new ByteArrayInputStream(data);

            screenDataInputStream = new DataInputStream(screenDataInput);

            // setup output
            ByteArrayOutputStream screenDataOutputStream = new ByteArrayOutputStream();
            screenData = new DataOutputStream(screenDataOutputStream);

            String formattedString;

            address = 0;
            endOfFile = false;

            byte[] oneLine;
            formattedString = String.format("S0030000%s%n", checksum);
            screenData.writeBytes(formattedString);

            while (!endOfFile) {

                oneLine = getBytes(S37_DATA_SIZE);

                writeSRecord(S37_FILE, oneLine);
            }

            formattedString = String.format("S70500000000%s%n", checksum);
            screenData.writeBytes(formattedString);

            return screenDataOutputStream.toByteArray();
        }
        finally
        {
            IOUtils.closeQuietly(screenDataInputStream);
            IOUtils.closeQuietly(screenData);
        }
    }

    /*
    * Converts an ByteArray to KPD Format
    */
    public static byte[] createKPDByteArray(byte[] data)
            throws IOException {
        lineNumber = 0;
        try
        {
            ByteArrayInputStream screenDataInput;

            // connect to input
            screenDataInput = new ByteArrayInputStream(data);

            screenDataInputStream = new DataInputStream(screenDataInput);

            // setup output
            ByteArrayOutputStream screenDataOutputStream = new ByteArrayOutputStream();
            screenData = new DataOutputStream(screenDataOutputStream);

            String formattedString;

            address = 0;
            endOfFile = false;

            byte[] oneLine;
            byte[] fileSize = new byte[4];

            // Reads the first four bytes so the header can carry them; if there are fewer than
            // four bytes of data, an IOException is thrown.
            int bytesRead = screenDataInputStream.read(fileSize);
            if (bytesRead != fileSize.length) {
                throw new IOException();
            }
            // ByteArrayInputStream's mark starts at the beginning, so this rewinds the stream and
            // the same four bytes are also sent in the first data record.
            screenDataInputStream.reset();

            // The header record carries the first 4 bytes of the data
            formattedString = String.format("S109FF03534D%02X%02X%02X%02X%s%n", fileSize[0],
                                            fileSize[1], fileSize[2], fileSize[3], checksum);
            screenData.writeBytes(formattedString);

            while (!endOfFile) {

                oneLine = getBytes(KPD_DATA_SIZE);

                writeSRecord(KPD_FILE, oneLine);

                // Each data record gets the next line number
                lineNumber++;
                // Skip line number 0 when the counter wraps around
                if (lineNumber == 0) {
                    lineNumber++;
                }
            }

            formattedString = String.format("S106FF04010000%s%n", checksum);
            screenData.writeBytes(formattedString);

            return screenDataOutputStream.toByteArray();
        }
        finally
        {
            IOUtils.closeQuietly(screenDataInputStream);
            IOUtils.closeQuietly(screenData);
        }
    }

    /**
     * Reads up to dataSize bytes. A read shorter than dataSize sets endOfFile, which ends the
     * caller's loop once this record is written.
     */
    private static byte[] getBytes(int dataSize) throws IOException {

        byte[] oneLine = new byte[dataSize];
        int bytesRead;
        try {
            bytesRead = screenDataInputStream.read( oneLine );
        }
        catch(IOException ioe){
            throw ioe;
        }

        if (bytesRead != dataSize) {
            endOfFile = true;
        }

        if (endOfFile) {
            // A partial read of n bytes returns n + 1 bytes, the last being a zero of oneLine that
            // was never read into. When the data length is an exact multiple of dataSize, the
            // final read returns -1 and an empty array comes back, which is still written as a
            // record.
            byte[] lastLine = new byte[bytesRead+1]; // one extra for checksum

            System.arraycopy(oneLine, 0, lastLine, 0, lastLine.length);
            return lastLine;
        }

        return oneLine;
    }

    /**
     * Writes one record as ASCII text in this order: 'S', the type digit, the byte count and, for
     * KPD only, FF02 with the line number. Then come an 8-digit hex address, two hex digits per
     * data byte, the checksum field and a line separator.
     */
    private static void writeSRecord(int sRecordType, byte[] lineData) throws IOException {

        if (lineData == null) {
            return;
        }

        screenData.writeByte('S');

        String formattedString;

        if (sRecordType == S37_FILE) {
            formattedString = String.format("%01X", S37_ADDRESS_SIZE_CODE);
        } else {
            formattedString = String.format("%01X", KPD_ADDRESS_SIZE_CODE);
        }

        screenData.writeBytes(formattedString);

        // Record byte count: address bytes (plus the FF02 line number prefix for KPD), data and checksum
        if (sRecordType == S37_FILE) {
            // A full S37 record counts 4 + 32 + 1 = 37, written as 25; a full KPD record counts 7
            // + 16 + 1 = 24, written as 18.
            formattedString = String.format("%02X", 4 + lineData.length + 1);
        } else {
            formattedString = String.format("%02X", 7 + lineData.length + 1);
        }
        screenData.writeBytes(formattedString);

        if (sRecordType == KPD_FILE) {
            formattedString = String.format("FF02%02X", lineNumber);
            screenData.writeBytes(formattedString);
        }

        // The address is eight hex digits for KPD records too. It counts the data bytes already
        // written, so the second S37 record starts at 00000020.
        formattedString = String.format("%08X", address);
        screenData.writeBytes(formattedString);

        for (byte element : lineData) {
            // %02X on a byte prints its unsigned value, so -1 becomes FF.
            formattedString = String.format("%02X", element);
            screenData.writeBytes(formattedString);
        }
        screenData.writeBytes(checksum);
        formattedString = String.format("%n");
        
        screenData.writeBytes(formattedString);

        address += lineData.length;
    }
}

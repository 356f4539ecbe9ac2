/*
 * Reads a binary .cwx file as a series of fixed-length byte blocks, skipping some and printing
 * others as hex and as characters. convertToCcnBackup opens one buffered stream and passes it to
 * readHeader and then readTables, so each step reads from where the previous one stopped. The
 * order and lengths of the block reads therefore decide which bytes get printed.
 */
package com.callazo.green.ccn.backup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CwxConverter
{
    String header;
    List<Table> table;

    /**
     * Runs the conversion on two fixed files from one directory, each with a new converter.
     */
    public static void main(String[] args)
    {
        try
        {
            File dir = new File("C:\\Documents and Settings\\user1\\My Documents\\Functional Specs\\WebCTRL 6.5\\Multi CCN\\CCN Specs");
            File file1 = new File(dir, "B000C016.cwx");
            File file16 = new File(dir, "B000C001.cwx");
            new CwxConverter().convertToCcnBackup(file1);
            new CwxConverter().convertToCcnBackup(file16);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The header must be consumed before readTables, since both share the stream position.
     */
    public void convertToCcnBackup(File file) throws IOException
    {
        System.out.println("Processing " + file.getName());
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        readHeader(in);
        readTables(in);

    }

    // skips fixed-size header sections, then dumps the remaining ones
    private void readHeader(InputStream in) throws IOException
    {
        readBytes(2120, in);
        readBytes(5, in);
        readBytes(393, in);
        readBytes(5, in);
        readBytes(48, in);
        readBytes(5, in);

        readBytes(9, in);

        readBytes(18, in);
        readBytesAndPrint(5, in);

        readBytesAndPrint(48, in);
        readBytesAndPrint(5, in);
        readBytesAndPrint(48, in);
    }

    private void readTables(InputStream in) throws IOException
    {
        readBytesAndPrint(5, in);
        readBytesAndPrint(48, in);
    }

    /**
     * Reads into a scratch array that is then dropped, so the only effect is moving the stream
     * forward.
     */
    private void readBytes(int count, InputStream in) throws IOException
    {
        byte[] timeHead = new byte[count];
        in.read(timeHead);
    }

    private void readBytesAndPrint(int count, InputStream in) throws IOException
    {
        byte[] timeHead = new byte[count];
        in.read(timeHead);
        asSpacedString(timeHead);
    }

    /**
     * Each byte takes three columns on both lines, so a character sits under its hex code.
     */
    private void asSpacedString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes)
        {
            // Masking maps a negative byte to 0..255, e.g. (byte) -1 becomes 255 and prints as
            // "ff".
            int intValue = b & 0xff;
            // Single-digit hex gets a leading space, e.g. 0x0A prints as " a ", matching the width
            // of "41 ".
            if (intValue < 0x10)
            {
                System.out.print(" ");
            }
            System.out.print(Integer.toHexString(intValue) + " ");
            builder.append(" ");
            builder.append((char) b);
            builder.append(" ");
        }
        System.out.println("");
        System.out.println(builder.toString());
    }

    private static class Table
    {
        int index;
        int type;
        String name;
        List<Data> data = new ArrayList<Data>();

    }

    private static class Data
    {
        int index;
        String name;
        String data;
    }

}

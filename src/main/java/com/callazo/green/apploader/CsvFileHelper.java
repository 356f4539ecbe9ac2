/*
 * Reads comma-separated text line by line and passes each data line to the subclass's parseData.
 * Lines starting with # are skipped, and trailing commas are stripped before splitting. The reader
 * is closed once input ends.
 */
package com.callazo.green.apploader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public abstract class CsvFileHelper
{
    public void loadCsvData(Reader ioStream) throws IOException
    {
        if (ioStream == null)
            return;

        BufferedReader reader = new BufferedReader(ioStream);

        while (true)
        {
            String line = reader.readLine();
            if (line == null)
                break;
            if (line.startsWith("#"))
                continue;
            // Trailing commas are removed, so "a,b,,," yields the parts "a" and "b".
            line = line.replaceAll(",+$", "");
            String[] parts = line.split(",");
            if (parts.length == 0)
                continue;
            parseData(line, parts);
        }
        reader.close();
    }

    abstract void parseData(String line, String[] parts);
}

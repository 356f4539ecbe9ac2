/*
 * Collects every comma-separated value of one file into a single list of device strings.
 * readDeviceFile opens the file and lets the inherited loader call parseData for each line, then
 * returns the list. On an I/O error it prints the stack trace and returns whatever was gathered.
 */
package com.callazo.green.apploader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class DeviceFileHelper extends CsvFileHelper
{
    File csvFile;
    /**
     * A field that is never cleared, so calling readDeviceFile twice appends the file's values a
     * second time.
     */
    List<String> deviceList = new ArrayList<String>();

    public DeviceFileHelper(File file)
    {
        csvFile = file;
    }

    public List<String> readDeviceFile()
    {
        Reader ioStream = null;
        try
        {
            ioStream = new FileReader(csvFile);
            loadCsvData(ioStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return deviceList;
    }

    void parseData(String line, String[] parts) {
        // all columns/lines represent devices

        for (String device : parts)
            deviceList.add(device);
    }
}

package com.callazo.green.comm.bacnet.service;

/**
 * How many file segment requests may be outstanding at once when uploading (reading) and when
 * downloading (writing) a file of a device.
 */
public class BACnetFileConcurrencyContainer
{
    private final int fileUploadConcurrency;
    private final int fileDownloadConcurrency;

    public BACnetFileConcurrencyContainer(int fileUploadConcurrency, int fileDownloadConcurrency)
    {
        // Values below 1 become 1, so at least one segment request may always be outstanding in
        // each direction.
        this.fileUploadConcurrency = Math.max(1, fileUploadConcurrency);
        this.fileDownloadConcurrency = Math.max(1, fileDownloadConcurrency);
    }

    public int getFileUploadConcurrency()
    {
        return fileUploadConcurrency;
    }

    public int getFileDownloadConcurrency()
    {
        return fileDownloadConcurrency;
    }
}

package com.callazo.green.discovery.bacnet.progress;

/**
 * One difference between the database and a module, with a database side and a module side per
 * field.
 */
public interface MismatchDetails
{
    MismatchType getType();

    MismatchPair getReferenceName();

    MismatchPair getFileName();

    MismatchPair getDownloadSignature();

    MismatchPair getModificationDate();

    int getProgramNumber();

    MismatchPair getSerialNumber();

    MismatchPair getDeviceType();

    MismatchPair getMemoryDownloadTime();

    /**
     * Appends details to sb and returns the same builder.
     */
    StringBuilder buildDetailInfo(String s, String title1, StringBuilder sb);
}

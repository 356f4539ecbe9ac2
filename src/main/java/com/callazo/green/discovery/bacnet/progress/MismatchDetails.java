/*
 * Records how the database and the module differ for one item of a given MismatchType. Each
 * compared attribute is kept as a MismatchPair of database and module values, set through setters
 * that take the two sides separately, next to a plain program number; buildDetailInfo renders the
 * differences as text into a StringBuilder.
 */
package com.callazo.green.discovery.bacnet.progress;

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

    StringBuilder buildDetailInfo(String s, String title1, StringBuilder sb);

    void setReferenceName(String dbValue, String moduleValue);

    void setFileName(String dbName, String moduleName);

    void setDownloadSignature(String dbSignature, String moduleSignature);

    void setModificationDate(java.util.Date dbDate, java.util.Date moduleDate);

    void setProgramNumber(int programNumber);

    void setSerialNumber(String dbValue, String moduleValue);

    void setDeviceType(String dbType, String moduleType);

    void setMemoryDownloadTime(String dbValue, String moduleValue);
}

/*
 * Collects, for one mismatch of a given MismatchType, pairs of database versus module values,
 * along with a program number. Each setter replaces its pair with a new MismatchPair, and a pair
 * that was never set stays null. buildDetailInfo then writes only the pairs that are present into
 * a shared StringBuilder, each under a label at the tab indent, with the pair itself one shift
 * deeper.
 */
package com.callazo.green.discovery.bacnet.progress;

import java.util.Date;

public class MismatchDetailsImpl implements MismatchDetails {

    private MismatchType type;
    private MismatchPair fileName;
    private MismatchPair downloadSignature;
    private MismatchPair modificationDate;
    private MismatchPair serialNumber;
    private MismatchPair deviceType;
    private MismatchPair memoryDownload;
    
    private MismatchPair referenceName;
    /**
     * Stays 0 unless setProgramNumber is called; it is only printed for LOGIC mismatches.
     */
    private int programNumber = 0;

    public MismatchDetailsImpl(MismatchType type) {
        this.type = type;
    }

    @Override
    public MismatchType getType() {
        return type;
    }

    @Override
    public void setReferenceName(String dbValue, String moduleValue) {
        referenceName = new MismatchPair(dbValue, moduleValue);
    }

    @Override
    public void setFileName(String dbName, String moduleName) {
        fileName = new MismatchPair(dbName, moduleName);
    }

    @Override
    public void setDownloadSignature(String dbSignature, String moduleSignature) {
        downloadSignature = new MismatchPair(dbSignature, moduleSignature);
    }

    @Override
    public void setModificationDate(Date dbDate, Date moduleDate) {
        modificationDate = new MismatchPair(dbDate, moduleDate);
    }

    @Override
    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
    }

    @Override
    public void setSerialNumber(String dbValue, String moduleValue) {
        serialNumber = new MismatchPair(dbValue, moduleValue);
    }

    @Override
    public void setDeviceType(String dbType, String moduleType) {
        this.deviceType = new MismatchPair(dbType,  moduleType);
    }

    @Override
    public void setMemoryDownloadTime(String dbValue, String moduleValue) {
        this.memoryDownload = new MismatchPair(dbValue, moduleValue);
    }

    public MismatchPair getReferenceName() {
        return referenceName;
    }

    public MismatchPair getFileName() {
        return fileName;
    }

    public MismatchPair getDownloadSignature() {
        return downloadSignature;
    }

    public MismatchPair getModificationDate() {
        return modificationDate;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public MismatchPair getSerialNumber() {
        return serialNumber;
    }

    @Override
    public MismatchPair getDeviceType() {
        return deviceType;
    }

    @Override
    public MismatchPair getMemoryDownloadTime() {
        return memoryDownload;
    }

    /**
     * Writes the type header and then each present pair in a fixed order, returning the builder so
     * callers can chain calls or nest it inside larger reports. For example, with tab "  " and
     * shift "  ", a label goes in at two spaces and its pair lines at four.
     */
    public StringBuilder buildDetailInfo(String tab, String shift, StringBuilder sb) {
        sb.append(tab).append(type.toString()).append("\n");
        // The program number line appears only for LOGIC mismatches, whatever value was set.
        if(type == MismatchType.LOGIC) {
            sb.append(tab).append("Program Number ").append(programNumber).append("\n");
        }
        if(referenceName != null) {
            sb.append(tab).append("Reference Name: ").append("\n");
            // The builder returned by the pair is kept, so later appends go to whatever
            // buildStringInfo handed back.
            sb = referenceName.buildStringInfo(tab + shift, sb);
        }
        if(fileName != null) {
            sb.append(tab).append("File Name: ").append("\n");
            sb = fileName.buildStringInfo(tab + shift, sb);
        }
        // A download signature is left out for DRIVER mismatches even when it was set.
        if(downloadSignature != null && type != MismatchType.DRIVER) {
            sb.append(tab).append("Download Signature: ").append("\n");
            sb = downloadSignature.buildStringInfo(tab + shift, sb);
        }

        if(modificationDate != null) {
            sb.append(tab).append("Modification Date: ").append("\n");
            // The modification date holds Date values, so it is rendered with buildDateInfo rather
            // than buildStringInfo.
            sb = modificationDate.buildDateInfo(tab + shift, sb);
        }

        if(serialNumber != null) {
            sb.append(tab).append("Device Serial Number: ").append("\n");
            sb = serialNumber.buildStringInfo(tab + shift, sb);
        }

        if(deviceType != null) {
            sb.append(tab).append("Device Type: ").append("\n");
            sb = deviceType.buildStringInfo(tab + shift, sb);
        }

        if(memoryDownload != null) {
            sb.append(tab).append("Memory Download Time: ").append("\n");
            sb = memoryDownload.buildStringInfo(tab + shift, sb);
        }

        return sb;
    }
}

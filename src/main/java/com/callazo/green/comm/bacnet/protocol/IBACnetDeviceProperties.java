/*
 * Declares the setters and getters that device properties go through. These cover identity strings
 * such as vendor, model, serial number and revisions, APDU timeout, retry and segmentation
 * settings, and the arrays of required, optional and restart property ids. Max APDU values are
 * carried as short, while segment counts are int.
 */
package com.callazo.green.comm.bacnet.protocol;

public interface IBACnetDeviceProperties {
   	void setDesc(String desc);
   	void setVendorName(String vname);
   	void setModelName(String mname);
   	void setSoftwareVersion(String ver);
   	void setFirmwareRevision(String revision);
   	void setDatabaseRevision(int rev);
   	void setApduTimeout(int timeout);
   	void setNumberOfApduRetries(int num);
   	void setApduSegmentTimeout(int timeout);
   	void setSegmentationSupported(int segmentation);
   	void setMaxAPDU(short max_apdu);
   	void setMaxSegments(int max_segments);
   	void setSerialNumber(String num);
   	void setDeviceStatus(int num);
   	void setProtocolRevision(int protocol_revision);
   	
   	int[] getRequiredPropidArray();
   	int[] getOptionalPropidArray();
   	int[] getRestartPropertiesArray();
   	
   	int getLocale();
   	int getInstance();
   	int getPublicVendorIdentifier();
   	int getPrivateVendorIdentifier();
   	short getMaxApdu();
   	int getSegmentationSupported();
   	int getMaxSegments();
   	int getApduTimeout();
   	int getApduSegmentTimeout();
   	int getNumberOfApduRetries();
   	int getProtocolRevision();
   	String getSerialNumber();
   	String getModelName();
   	String getDescription();
   	String getVendorName();
   	int getDeviceStatus();
    String getSoftwareVersion();
   	String getFirmwareRevision();
   	/**
   	 * Protocol version has only a getter here, while protocol revision has both a setter and a
   	 * getter.
   	 */
   	int getProtocolVersion();
   	int getDatabaseRevision();
   	String getObjectName();
   	void setObjectName(String name);

    /**
     * This pair is separate from setMaxAPDU and setMaxSegments; this setter takes int while its
     * getter returns short.
     */
    void setMaxApduLengthAccepted(int max_apdu);
    void setMaxSegmentsAccepted(int max_segments);
    short getMaxApduLengthAccepted();
    int getMaxSegmentsAccepted();

    //vendor specific properties
    void setALCSerialNumber(String num);
}

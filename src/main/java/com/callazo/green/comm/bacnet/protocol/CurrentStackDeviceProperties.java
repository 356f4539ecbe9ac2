/*
 * Holds a copy of six device settings (APDU timeout, segment timeout, retries, segmentation, max
 * segments and max APDU) read from a BACnetDevice when constructed. The package-private setters
 * change only this copy, not the device, and the no-arg constructor leaves every value at zero.
 */
package com.callazo.green.comm.bacnet.protocol;

public class CurrentStackDeviceProperties {
	private int apduTimeout;
	private int apduSegmentTimeout;
	private int numberOfApduRetries;
	private int segmentationSupported;
	private int maxSegments;
	private int maxApdu;
	
	CurrentStackDeviceProperties(){
	}
	
	public CurrentStackDeviceProperties (BACnetDevice device){
		updateProperties(device);
	}
	/**
	 * Each value is read once, so later changes on the device are not reflected here.
	 */
	private void updateProperties (BACnetDevice device){
		apduSegmentTimeout = device.getApduSegmentTimeout();
		apduTimeout = device.getApduTimeout();
		numberOfApduRetries = device.getNumberOfApduRetries();
		segmentationSupported = device.getSegmentationSupported();
		maxSegments = device.getMaxSegments();
		maxApdu = device.getMaxApdu();
	}
	public int getNumberOfApduRetries() {
		return numberOfApduRetries;
	}
	public int getSegmentationSupported() {
		return segmentationSupported;
	}
	public int getMaxSegments() {
		return maxSegments;
	}
	public int getMaxApdu() {
		return maxApdu;
	}
	/**
	 * The two timeout getters and all setters are package-private, unlike the other getters.
	 */
	int getApduTimeout() {
		return apduTimeout;
	}
	int getApduSegmentTimeout() {
		return apduSegmentTimeout;
	}
	void setApduTimeout(int value) {
		this.apduTimeout = value;
	}

	void setApduSegmentTimeout(int apduSegmentTimeout) {
		this.apduSegmentTimeout = apduSegmentTimeout;
	}

	void setNumberOfApduRetries(int numberOfApduRetries) {
		this.numberOfApduRetries = numberOfApduRetries;
	}

	void setSegmentationSupported(int segmentationSupported) {
		this.segmentationSupported = segmentationSupported;
	}

	void setMaxSegments(int maxSegments) {
		this.maxSegments = maxSegments;
	}

	void setMaxApdu(int maxApdu) {
		this.maxApdu = maxApdu;
	}
} // class CurrentStackDeviceProperties

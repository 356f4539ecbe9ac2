package com.callazo.green.ccn.discovery;

/**
 * Describes the state of a {@link com.callazo.green.ccn.discovery.CcnDiscoveredDevice}.
 */
public enum CcnDiscoveredState
{
	/**
	 * The comments on these constants describe the meaning the scan gives each state.
	 */
	NEW,                   //new device found
	EXISTING,              //device already configured on network
	NO_COMM,               //never seen before but there is no communication with device
	MISMATCH,              //stored device in database does not have same device class; will not be updated if force scan is used
	EQ_DEF_MISMATCH,       //stored device's equipment definition does not match that found on the field controller
	UNKNOWN,               //discovered equipment definition is unknown
	TYPE_MISMATCH,         //communicating protocol does not match database equipment
	RESCAN_REQUIRED        //scan required for device

}

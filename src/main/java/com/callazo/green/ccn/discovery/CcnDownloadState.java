package com.callazo.green.ccn.discovery;

public enum CcnDownloadState
{
	/**
	 * The state of copying the device data into the database, kept apart from CcnDiscoveredState.
	 */
	DOWNLOADING,            //download to database is in progress
	DOWNLOAD_COMPLETE,      //download complete
	DOWNLOAD_FAILED,        //download failed
	DOWNLOAD_REQUIRED,      //download required
	/**
	 * Used when no download state applies.
	 */
	DEFAULT                 //default location

}

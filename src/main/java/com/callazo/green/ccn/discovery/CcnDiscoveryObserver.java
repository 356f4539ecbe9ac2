package com.callazo.green.ccn.discovery;

import com.callazo.green.comm.ccn.CcnAddress;

import org.jetbrains.annotations.Nullable;

/**
 * This interface is used to receive the events from the discovery scan.
 * Use {@link com.callazo.green.ccn.discovery.CcnDiscoveryManager} to perform a CCN discovery scan.
 */
public interface CcnDiscoveryObserver
{
	/**
	 * This is called when the scan first starts
	 */
	public void start();

	/**
	 * This event is never generated, use<code>update()</code> instead.
	 * @param address the CcnAddress of the device just found
	 */
    public void attempt(CcnAddress address);

    /**
     * This event is never generated, use<code>update()</code> instead.
     * @param address the CcnAddress of the device just found
     */
    public void skipped(CcnAddress address);

    /**
     * Called when a device is discovered or when updated information is available about a discovered device
     * @param device a {@link CcnDiscoveredDevice}
     */
    public void update(CcnDiscoveredDevice device);

    /**
     * Called when a failure occurs in the attempt to scan.
     * @param address the address of the equipment for which the scan failed
     * @param errorMsg the error that occurred
     * @param args the arguments that will be used to localize the error message
     */
    public void failure(CcnAddress address, String errorMsg, @Nullable String[] args);

    /**
     * Called when the scan completes
     * @param forceScan true if forced
     */
    public void complete(boolean forceScan);

    /**
     * The Long id may be null, so implementations must allow for it.
     */
    public void delete(final Long dbid);

    /**
     * The message parts are plain Objects, and the flag decides whether a stack trace is shown to
     * the user.
     */
    public void notifyUser(String localeStr, Object[] messageStrings, boolean showStackTrace);

    /**
     * Notify the user of the specified error. This is done automatically for any errors reported via
     * {@link #failure(CcnAddress, String, String[])}. This function is intended to notify the user
     * of errors outside of the main discovery process.
     * @param errMsg the error message
     * @param args the arguments needed to localize the error message
     */
    public void notifyUserOfError(String errMsg, @Nullable String[] args);

    /**
     * Report discovery progress. This function is provided for observers that wish to perform
     * some action (update a progress indicator, for example) when the discovery progress changes.
     * @param discoveredEquipmentCount the number of equipment discovered so far
     * @param totalEquipmentCount the total number of equipment to discover
     */
    public void reportProgress(final int discoveredEquipmentCount, final int totalEquipmentCount);

}

package com.callazo.green.core.gcp;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.ServiceUtility;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommandTask;
import com.callazo.green.serviceframework.Service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.TimeZone;

/**
 * Generic / Standard features of a BACnet Device
 * 
 */
public class BACnetDeviceCommunications
{
	private static final CJTrace trace = new CJTrace(BACnetDeviceCommunications.class);

// <editor-fold defaultstate="collapsed" desc="------ Default Value Constants ------">
	private static final TuningProperty generalTimeout = TuningProperty.createTimeout("bacnetutil.general.timeout", 30000); // 30s
//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="------ Private Properties ------">
    private Service commService;
    private TuningParameter doSyncTimeout;
//</editor-fold>

	/** Header bytes of a stream access request that are not available for file data. */
	public static final int STREAMACCESS_HEADER = 22;

	public BACnetDeviceCommunications(Connection conn)
	{
        commService = conn.getClientService();
        doSyncTimeout = conn.getTuningParameter(TuningParameter.DOSYNC);
	}

	// <editor-fold defaultstate="collapsed" desc="------ Public Reinitialize Device Support ------">
	public TuningProperty getGeneralTimeout()
	{
		return generalTimeout;
	}

	/**
	 * Send a reinitialization command to the module
	 * @param dev the device to reinitialize
	 * @param why why the module is being reinitialized
	 * @param delay wait this long after the request before returning
	 * @param password send the password of the request
	 * @throws CJException -  a CJException if there is communication problem.
	 */
	public void reinitModule(String dev, int why, int delay, String password)
	        throws CJException
	{
		// The delay starts only after the request has completed; an interrupt ends the sleep early
		// and is otherwise ignored.
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_REINITIALIZE_DEVICE, 20, new BACnetRemoteDeviceMgtContainer(dev, why, password), null);
		commService.doSyncRequest(request, doSyncTimeout);
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
            // don't care
		}
	}

	/**
	 * Send a reinitialization command to the module
	 * @param dev the device to reinitialize
	 * @param why why the module is being reinitialized
	 * @throws CJException a CJException if there is communication problem.
	 */
	public void reinitModule(String dev, int why, String password) throws CJException
	{
        reinitModule(dev, why, 0, password);
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="----- Wait Methods -----">
	/**
	 * Waits on the status of the module to be operational.
	 * @throw MpxInterimException if mpx network errors etc.
	 * @param dev module to wait on
	 */
	private void waitOnModule(String dev) throws MpxInterimException
	{
        // poll the system status property of the device object
        waitOnModule(dev, "8:-1", 112, getGeneralTimeout());
	}

	/**
	 * Waits on the status of the module to be operational by polling the passed in object for the passed in property for the passed in time.
	 * @throw MpxInterimException if mpx network errors etc.
	 * @param devid module to wait on
	 * @param objid
	 * @param propid
	 * @param type
	 */
	public void waitOnModule(String devid, String objid, int propid, TuningProperty type) throws MpxInterimException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR, 20, container, null);

        if (trace.general)
            trace.info("Waiting on module");
        // The polling budget is the timeout divided by 7000 ms, e.g. 30000 ms gives 4 attempts;
        // any timeout under 7000 ms gives 0, so it falls back to 2 attempts.
        int totalTrys = type.getValue() / 7000; //external value expressed in ms
		// Extra check, just in case value sent is invalid.
		if (totalTrys  <=0) {
			totalTrys = 2;
		}
        int mytrys = 0;
		while (mytrys++ < totalTrys)
        {
			try {
				commService.doSyncRequest(request, doSyncTimeout);
				return;
			} catch (CommNoResponseException crf) {
				// The stored failure is reset and the dead list is cleared before the same request
				// object is sent again, so the device can be contacted once more after a
				// no-response.
				request.setResultFailure(null);
				clearDead();
				// Then wait for it to reappear in the undead pool
				try {	// This should promote the Undead device back into the request list
					Thread.sleep(2000);
				} catch (InterruptedException e) {}
			} catch (CJException ex) {
				 NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(ex);
				  throw new MpxInterimException(failureDetail, ex);
			}
		}
		// Reached only when every attempt got no response.
		throw new MpxInterimException(NetworkFailureDetail.ControllerFailedToRespond, type.getName());
	}

	/**
	 * Waits for the module to be in a ready state.  For now used during driver
	 * file downloading.
	 *
	 * @param device the device to check
	 * @param count number of time around throw where download in progress allowed.
	 * @param timeout the amount of time to wait between polling device.
	 * @throws MpxInterimException on CommException
	 */
	public void waitOnReadyState(CoreHWDevice device, int count, int timeout) throws MpxInterimException
	{
		 waitOnReadyState(getDeviceId(device), count, timeout);
	}

	/**
	 * Waits for the module to be in a ready state.  For now used during driver
	 * file downloading.
	 *
	 * @param deviceId the ID of the device to check
	 * @param count number of time around throw where download in progress allowed.
	 * @param timeout the amount of time to wait between polling device.
	 * @throws MpxInterimException on CommException
	 */
   private void waitOnReadyState(String deviceId, int count, int timeout) throws MpxInterimException
	{
		int status;
		// Must have previously cleared the dead device.
		if (timeout == -1)
		{
            waitOnModule(deviceId);
			status = checkSystemStatus(deviceId, true);

			// The loop also stops early on status 4 (abort); the check after the loop then throws
			// because 4 is not a ready status.
			for (int reTry = 0; !isReady(status, count) && !isAbort(status)
					&& reTry < (getGeneralTimeout().getValue() / 1000); reTry++)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				status = checkSystemStatus(deviceId, true);
                if (trace.verbose)
                    trace.info("Wait status: " + status + " Retry #:" + reTry);
			}
			if (!isReady(status, count))
			{
				throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperationalTimeout, getGeneralTimeout().getName());
			}
		}
		else
		{
			CJTimer pollTimer = new CJTimer(timeout);
			// Timed mode: status 64 (initializing) is the only non-ready status that keeps
			// polling; any other non-zero status throws at once, and no-response or dead errors
			// clear the dead list and poll again.
			while(!pollTimer.expired())
			{
				try
				{
					status = checkSystemStatusWithNoCommException(deviceId, true);
                    if (trace.verbose)
                        trace.info("Wait status: " + status + " poll time remaining:" + pollTimer.remaining());
					// Only status 0 counts as ready here, even when count is 0, while isReady also
					// accepts 2 for that case.
					if (status == 0) {
						return; //All is well and done here
					} else if (status != 64) {
						throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperational);
					}
				}
				catch (CommDeadException | CommNoResponseException e)
				{
                    if (trace.verbose)
                        trace.info("Clearing dead list due to: " + e.getMessage());
					clearDead();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			// One final status read after the timer expires; unlike the polls inside the loop, a
			// communication error here is thrown as an MpxInterimException.
			status = checkSystemStatus(deviceId, true); // do last check if outside grace but OK otherwise
			if (!isReady(status, count))
			{
				throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperational);
			}
		}
	}

	/**
	 * Waits for the module to be in a non-busy state (i.e. not downloading, backing up or initializing).
	 *
	 * @param deviceId the ID of the device to check
	 * @param count number of time around throw where download in progress allowed.
	 * @param timeout the amount of time to wait between polling device.
	 * @throws MpxInterimException on CommException
	 */
	private void waitOnNonBusyState(String deviceId, int count, int timeout) throws MpxInterimException
	{
		int status;
		// Must have previously cleared the dead device.
		if (timeout == -1)
		{
            waitOnModule(deviceId);
			status = checkSystemStatus(deviceId, true);

			for (int reTry = 0; isBusy(status) && reTry < (getGeneralTimeout().getValue() / 1000); reTry++)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				status = checkSystemStatus(deviceId, true);
                if (trace.verbose)
                    trace.info("Wait status: " + status + " Retry #:" + reTry);
			}
			if (isBusy(status))
			{
				throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperationalTimeout, getGeneralTimeout().getName());
			}
		}
		else
		{
			CJTimer pollTimer = new CJTimer(timeout);
			while(!pollTimer.expired())
			{
				try
				{
					// Same polling as waitOnReadyState, except that any non-busy status, not only
					// 0, ends the wait successfully.
					status = checkSystemStatusWithNoCommException(deviceId, true);
                    if (trace.verbose)
                        trace.info("Wait status: " + status + " poll time remaining:" + pollTimer.remaining());
					if (!isBusy(status)) {
						return; //All is well and done here
					} else if (status != 64) {
						throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperational);
					}
				}
				catch (CommDeadException | CommNoResponseException e)
				{
                    if (trace.verbose)
                        trace.info("Clearing dead list due to: " + e.getMessage());
					clearDead();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			status = checkSystemStatus(deviceId, true); // do last check if outside grace otherwise OK
			if (isBusy(status))
			{
				throw new MpxInterimException(NetworkFailureDetail.ControllerStatusNotOperational);
			}
		}
	}

	/**
	 * Clear this devices host out of the dead list.  For now only the stuff layer, but we could
	 * put logic in here to handle only the client layers
	 */
	public void clearDead()
	{
		// Only a BACnet client request processor has a dead list to clear; with any other
		// processor this only traces an error, so callers' retry loops continue without clearing
		// it.
		if(commService.getRequestProcessor() instanceof BACnetClientRequestProcessor)
			((BACnetClientRequestProcessor)commService.getRequestProcessor()).clearAllDead();
		else if(trace.general)
			  trace.error("Can't clear Undead list for WaitOnModule.  What to do??");
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="----- BACnet Driver property methods -----">
	/**
	 * Get the file size for the object, using the property on the object.
	 * @param devid device identifier (object id)
	 * @param objid
	 * @return int file size.  0 - not set
	 */
	public int getFileSize(String devid, String objid) throws CJException
	{
		return getDriverUnsignedProperty(devid, objid, 42); // file size property
	}

	private String getBACnetStringPropertyNoLogError(String devid, String objid, int propid) throws CJException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR, 20, container, null);
		try
		{
			this.getCommService().doSyncRequest(request, doSyncTimeout);
			ASNBuffer buffer = (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
			String versionString = buffer.decodeCharacterString(-1);
			// It's possible that the version string can have trailing spaces.  Trim them off to avoid problems.
			return versionString.trim();
		}
		catch (CJException e)
		{
			throw e;
		}
	}

	/**
	 * Get the application version of the module
	 * @param devid the device of interest
	 * @param objid the object of interest
	 * @return String application version from module
	 * @throws CJException
	 */
	public String getBACnetApplicationVersion(String devid, String objid) throws CJException
	{
		return getBACnetStringPropertyNoLogError(devid, objid, 12); // application software version property
	}

	/**
	 * Get the firmware version of the module
	 * @param devid the device of interest
	 * @param objid the object of interest
	 * @return String firmware version from module
	 * @throws CJException
	 */
	public String getBACnetFirmwareRevision(String devid, String objid) throws CJException
	{
		return getBACnetStringPropertyNoLogError(devid, objid, 44); // firmware revision property
	}

	/**
	 * Get an unsigned integer value from the device object identified.
	 *
	 * @param devid device identifier (object id)
	 * @param objid
	 * @param property BACnet property to read
	 * @return int value read from the device
	 * @throws CJException - Communication error, etc.
	 */
	public int getDriverUnsignedProperty(String devid, String objid, int property) throws CJException
	{
		return getDriverUnsignedProperty_internal( devid, objid, property, true);
	}

	/**
	 * Get an unsigned integer value from the device object identified - without
	 * logging out any errors to the message log.
	 *
	 * @param devid device identifier (object id)
	 * @param objid
	 * @param property BACnet property to read
	 * @return int value read from the device
	 * @throws CJException - Communication error, etc.
	 */
	public int getDriverUnsignedPropertyNoLogErrors(String devid, String objid, int property) throws CJException
	{
		return getDriverUnsignedProperty_internal( devid, objid, property, false);
	}

	/**
	 * Get an unsigned integer value from the device object identified.
	 *
	 * @param devid device identifier (object id)
	 * @param objid device identifier (object id)
	 * @param property BACnet property to read
	 * @return int value read from the device
	 * @throws CJException - Communication error, etc.
	 */
	private int getDriverUnsignedProperty_internal(String devid, String objid, int property, boolean logerrors) throws CJException
	{
		// When this first start up may get no response exception.
		ASNBuffer buffer = BACnetServiceUtility.readProperty(commService, doSyncTimeout, devid, objid, property, -1, logerrors);
		int nvalue = buffer.decodeUnsigned(-1);
		return nvalue;
	}

	/**
	 * Set a character string value to the device object identified - primarily for setting DB version.
	 *
	 * @param devid device identifier (object id)
	 * @param objid object identifier (object id)
	 * @param property BACnet property to set
	 * @param dbVersion new date version to set
	 * @throws CommException       - Communication error, set will fail.
	 */
	public void setDriverProperty(String devid, String objid, int property, String dbVersion)
	        throws CommException, MpxInterimException
	{
        // The capacity is the string length plus 5 bytes of headroom for the encoding tag and
        // length.
        ASNBuffer dbVersionBuf = new ASNBuffer(dbVersion.length()+5);
        // The byte count is taken from the string's char count, which matches getBytes only when
        // every character encodes to one byte in the platform charset.
        dbVersionBuf.encodeOctetString(-1, dbVersion.getBytes(), dbVersion.length());

		setDriverProperty(devid, objid, property, dbVersionBuf);
	}

	/**
	 * Set a value to the device object identified.
	 *
	 * @param devid device identifier (object id)
	 * @param objid object identifier (object id)
	 * @param property BACnet property to set
	 * @param buffer asn data to set.
	 * @throws MpxInterimException on failure
	 */
	public void setDriverProperty(String devid, String objid, int property, ASNBuffer buffer) throws MpxInterimException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, property, -1, -1);
        container.setBuffer(buffer);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
		try
		{
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			e.addInfo("Cannot write driver property " +  property +" from object " + objid);
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
			throw new MpxInterimException(failureDetail, e);
		}
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="----- Module Status Methods -----">
	/**
	 * Checks the system status of the targeted module.
	 * @param devid - device id
	 * @param ignoreDeviceId if true, the wildcard device object is queried instead of devid
	 * @throws MpxInterimException
	 */
   public int checkSystemStatus(String devid, boolean ignoreDeviceId) throws MpxInterimException
	{
		try
		{
			// With ignoreDeviceId, the request still goes to devid, but the object read is the
			// wildcard device object "8:-1" instead of the device's own object.
			String useObjid = ignoreDeviceId ? "8:-1" : devid;
			return ServiceUtility.checkSystemStatus(this.commService, devid, useObjid, this.doSyncTimeout);
		}
		catch(CJException e)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
			throw new MpxInterimException(failureDetail, e);
		}
	}

	private int checkSystemStatusWithNoCommException(String devid, boolean ignoreDeviceId) throws MpxInterimException, CommNoResponseException, CommDeadException
	{
		try
		{
			String useObjid = ignoreDeviceId ? "8:-1" : devid;
			return ServiceUtility.checkSystemStatus(this.commService, devid, useObjid, this.doSyncTimeout);
		}
		catch (CommNoResponseException | CommDeadException ce)
		{
			throw ce;
		}
		catch(CJException e)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
			throw new MpxInterimException(failureDetail, e);
		}
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="-----Utility ---------------------------------------------">

	/***
	 * Force the node to update the field value specified.
	 * @param node node to make fresh
	 * @return Mpx String value from the device
	 * @throws CJException
	 */
	public String getFieldValue(CoreNode node) throws CJException
	{
		try
		{
			// makeFresh returning false is treated as a failure and turned into a CJException, so
			// this method never returns a stale value.
			if (!node.makeFresh(3))
			{
				if(trace.general)
					trace.error("Node: " +node+ " could not be made fresh. So validation of driver file exiting. ");
				throw new CJException("Failed to make " +node+ " fresh.");
			}
			return node.getValueString();

		}
		catch (CJException e)
		{
			if(trace.general)
				trace.error("Node: " +node+ " could not be made fresh. Validation of driver file exiting. ", e);
			throw e;
		}
	}

	protected static String getDeviceId(CoreNode device)
	{
		return ((CoreHWDevice)device).getDeviceId(false);
	}

	/**
	 * With count 0, status 2 is also accepted as ready; with any other count, only 0 is.
	 */
	private boolean isReady(int status, int count)
	{
		if (count == 0)
			return status == 0 || status == 2;
		else
			return status == 0;
	}

	private boolean isAbort(int status)
	{
		return status == 4;
	}

	private boolean isBusy(int status)
	{
		return isDownloading(status) || isBackingUp(status) || isInitializing(status);
	}

	private boolean isDownloading(int status)
	{
		return status == 3;
	}

	private boolean isBackingUp(int status)
	{
		return status == 5;
	}

	private boolean isInitializing(int status)
	{
		return status == 64;
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="----- Set Device Utility Methods -----">
	/**
	 * Set the time of the physical modules.
	 * @param deviceId module to set time on
	 * @param timezone the timezone of the module
	 * @param usesDaylightSavings use or not using daylight savings time
	 */
	public void setTime(String deviceId, TimeZone timezone, boolean usesDaylightSavings)
	{
		BACnetTimeSyncContainer container = new BACnetTimeSyncContainer(deviceId, timezone, usesDaylightSavings);
		try
		{
			commService.doSyncRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, 20, container, null), doSyncTimeout);
		}
		catch (CJException e)
		{
			if(trace.general)
				trace.error("Could not set time on module: " + deviceId, e);
			CJProduct.logFault("Could not set time on module " + deviceId, e);
		}
	}

	/**
	 * Get the serial number of the module.
	 * @param deviceID  the current device
	 * @param propid the property holding the serial number
	 * @return serial number string
	 */
	public String getModuleSerialNumber(String deviceID, int propid) throws CJException
	{
		return getBACnetStringPropertyNoLogError(deviceID, "8:-1", propid);
	}

	/**
	 * Write the device instance to the module's device object.
	 * @param deviceID  the current device
	 * @throws CJException
	 */
	public void writeDeviceInstance(String deviceID) throws CJException
	{
		try
		{
            // object identifier property of the device object
            BACnetPropertyContainer container = new BACnetPropertyContainer(deviceID, "8:-1", BACnet.PROPID_OBJECT_IDENTIFIER, -1, -1);
            ASNBuffer objidBuffer = new ASNBuffer(10);
            // The device object's identifier property (75) is set to the instance parsed from
            // deviceID, while the request is still addressed through the wildcard object.
            objidBuffer.encodeObjectId(-1, BACnet.stringToInt(deviceID));
            container.setBuffer(objidBuffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownload, e);
		}
	}

	public String getBACnetModelName(String deviceID) throws CJException
	{
		return getBACnetStringPropertyNoLogError(deviceID, "8:-1", 70); // model name property
	}

	public int getBACnetProductType(String deviceID) throws CJException
	{
		return getDriverUnsignedPropertyNoLogErrors(deviceID, "8:-1", 661);
	}

	public int getBACnetRamSize(String deviceID) throws CJException
	{
		return getDriverUnsignedPropertyNoLogErrors(deviceID, "8:-1", 662);
	}


	/**
	 *Ask the Client service to refresh its binding info by reading from the local mpx DB based on the deviceid
	 *knowing that tuning parameters/database changes may have been made during download process.
	 * @param deviceID  the current device
	 * @throws CJException
	 */
	public void updateBindingInformationAfterDownload(String deviceID) throws CJException
	{
		if(commService.getRequestProcessor() instanceof BACnetClientRequestProcessor)
		{
			BACnetClientRequestProcessor myservice = (BACnetClientRequestProcessor)commService.getRequestProcessor();
			myservice.getClientHelper().updateBindingInfo(deviceID);
		}
	}

	/**
	 * Prepares a flash file for download by clearing the file and then waiting on module is required.
	 * @param devid Device Object Reference
	 * @param objid Program Object reference
	 * @param timeoutObject The Tuning Parameter Reference for Timeout
	 * @throws MpxInterimException Any problem that occurs during command execution.
	 */
	public void prepareFileForDownload(String devid, String objid, TuningProperty timeoutObject) throws MpxInterimException
	{
		try
		{
			// The file size is written to 0 and the same property is polled until the device
			// answers; the size is then read back, and any non-zero value means the file was not
			// cleared.
			writeFileSize(devid, objid, 0);
			waitOnModule(devid, objid, 42, timeoutObject); // poll the file size property
			int result = getFileSize(devid, objid);
			if (result != 0)
			{
				throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownloadFlash);
			}
		}
		catch (MpxInterimException e)
		{
			throw e;
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownload, e);
		}
	}

	/**
	 * Writes the file size property for the specified object
	 *
	 * @param devid DeviceReference of Object
	 * @param objid DeviceObjectReference of Object
	 * @param filesize new size of Program
	 * @throws MpxInterimException if anything goes wrong.
	 */
	public void writeFileSize(String devid, String objid, int filesize) throws MpxInterimException
	{
		try
		{
            BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, BACnet.PROPID_FILE_SIZE, -1, -1);
            ASNBuffer fileSizeBuffer = new ASNBuffer(10);
            fileSizeBuffer.encodeUnsigned(-1, filesize);
            container.setBuffer(fileSizeBuffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownload, e);
		}
	}

	/**
	 * Writes the modification date for the specified object
	 *
	 * @param devid DeviceReference of Object
	 * @param objid DeviceObjectReference of Object
	 * @param ts    Modification time to use
	 * @throws MpxInterimException if anything goes wrong.
	 */
	public void writeModificationDate(String devid, String objid, CJTimeStamp ts) throws MpxInterimException
	{
		try
		{
            BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, BACnet.PROPID_MODIFICATION_DATE, -1, -1);
            ASNBuffer modDateBuffer = new ASNBuffer(10);
			modDateBuffer.encodeDateTime(-1, ts);
            container.setBuffer(modDateBuffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownload, e);
		}

   }

	/**
	 * Re-writes the object name for the specified object
	 *
	 * @param devid DeviceReference of Object
	 * @param objid DeviceObjectReference of Object
	 * @param objname    Object.getName();
	 * @throws MpxInterimException if anything goes wrong.
	 */
	 public void writeObjectName(String devid, String objid, String objname) throws MpxInterimException
	{
		try
		{
            BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, BACnet.PROPID_OBJECT_NAME, -1, -1);
            ASNBuffer nameBuffer = new ASNBuffer(10);
            // The initial 10-byte capacity is only a starting size and does not depend on the
            // name's length.
            nameBuffer.encodeCharacterString(-1, objname, (byte) 0);
            container.setBuffer(nameBuffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToPrepareControllerForDownload, e);
		}
   }
//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="-----Write File To File Object-------------------------------">
  	/**
	 * Creates a new file object on the module.
	 *
	 * @param device the device to create the file object on
	 * @param objid the id of the file object
	 * @param name name of file object
	 * @param size size of the file object
	 * @param fileTime the file creation date/time
	 * @throws CJException if anything goes wrong.
	 */
	public void createFileObject(CoreHWDevice device, String objid, String name, int size, CJTimeStamp fileTime) throws CJException
	{
		try
		{
            BACnetFileContainer container = new BACnetFileContainer(getDeviceId(device), objid, 0, size);
            container.setName(name);
            container.setFileTime(fileTime);
			BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_CREATE_FILE_OBJECT, 20, container, null);
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch (CJException e)
		{
			throw e;
		}
	}

    /**
     * Writes a file object to the module.  The file object must already exist on the module.
     * @param contents the contents of the downloaded data
     * @param device a handle to the hosting device
     * @param objid the id of the hosting object
     */
    public void writeFileObject(byte[] contents, CoreHWDevice device, String objid, int maxSegs, DownloadProgressReporter progress)
	        throws MpxException
	{
        writeFileObject(new ByteArrayInputStream(contents), contents.length, device, objid, maxSegs, progress);
	}

    /**
     * Writes a file object to the module.
     * @param contents an input stream to the content stream
     * @param size the total number of bytes
     * @param device a handle to the hosting device
     * @param objid the id of the hosting object
     */
    public void writeFileObject(InputStream contents, int size, CoreHWDevice device, String objid, int maxSegs, DownloadProgressReporter progress) throws MpxException
	{
		progress.setTotalSteps(size);
		try
		{
			FileSegmentDownloader segmentDownloader = createFileDownloader(device, objid, maxSegs);
			segmentDownloader.writeFileContent(contents, 0, progress::updateSteps);
		}
		catch (IOException ioe)
		{
			throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, ioe);
		}
		catch (ConnectionException e)
		{
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid, e);
		}
        catch (CommException e)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, e);
        }
    }

    public FileSegmentDownloaderImpl createFileDownloader(CoreHWDevice device, String objId, int maxSegs)
	        throws ConnectionException
	{
		return new FileSegmentDownloaderImpl(device, objId, maxSegs, commService, doSyncTimeout);
	}

//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="----- Getter / Setters ----------------------------------">
	Service getCommService()
	{
		return commService;
	}
//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="-----Service Request method helpers-------------------------------">
public DeviceInfo getDeviceInformation( int devid )
{
	// The cast assumes a BACnet client request processor; any other processor throws
	// ClassCastException here, unlike the other methods that check with instanceof first.
	BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) commService.getRequestProcessor( );
	DeviceInfo myDeviceInfo = rp.getClientHelper().determinePathMaxAPDU(devid, false);
	return myDeviceInfo;
}

	/**
	 * Determines the maximum APDU (max transfer size) for a write properties service for 4 byte
	 * data writes.  This includes the header information in the APDU, which is accounted for in
	 * {@link #STREAMACCESS_HEADER}.  If this module is using segmentation, the maximum
	 * transfer size is bounded by the maximum number of segments multiplied by the max APDU due to the
	 * nature of subsequential segments not having headers.  The initial max segment request would have
	 * the header information.
	 *
	 * @param deviceId the device id where the transfers will be made
	 * @param filesize the size of the file
	 * @return the maximum number of bytes to transfer in one request.
	 */
	public int getMaxRequestSizeForFileAccess(int deviceId, int filesize)
	{
		DeviceInfo deviceInfo = getDeviceInformation(deviceId);
		// The stream access header bytes are taken off each APDU to leave room for file data, e.g.
		// a max APDU of 480 allows 458 bytes.
		int maxAPDUAllowed = deviceInfo.getMaxAPDU() - STREAMACCESS_HEADER;
		int maxSegs = deviceInfo.getMaxSegmentsAccepted();
		boolean segSupported = deviceInfo.isSegmentationSupported();

		// With segmentation, the limit is the per-segment payload times the segment count, capped
		// at the file size, e.g. 458 * 4 = 1832 bytes, or the file size if that is smaller.
		// Without segmentation, the file size is not applied.
		if (segSupported)
		{
			int calcMaxDueToSegmentRestrictions = maxAPDUAllowed * maxSegs;
			int maxSegmentSize = Math.min(calcMaxDueToSegmentRestrictions, filesize);
			if (trace.detail) {
				trace.info( "MaxRequestSize = " + maxSegmentSize);
			}
			return maxSegmentSize;
		}
		return maxAPDUAllowed;
	}

  /**
	 * Read the source file tank size from the driver.
	 * @param devidstr the devid string
	 * @return int the tank size property value
	 * @throws CJException if there's a problem.
	 */
	public int readSourceFileTankSize(String devidstr) throws CJException
	{
		ASNBuffer buf;
		int size = 0;
		// A null buffer is reported as no response, while an exception from readProperty is passed
		// straight to the caller.
		buf = BACnetServiceUtility.readProperty(getCommService(), doSyncTimeout, devidstr, devidstr, BACnet.PROPID_SOURCE_FILE_TANK_SIZE, -1 );
		if (buf != null)
		{
			size = buf.decodeUnsigned(-1);
		}
		else
		{
			throw new CommNoResponseException("Module did not respond to request for tank size.");
		}
		return size;
	}
//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="-----Read methods -----">

    /**
     * Read a file and return it's contents as a byte array.
     */
    public byte[] readFile(String deviceid, String objid) throws CJException
    {
		return readFile(deviceid, objid, 1);
    }

    /**
     * Read a file and return it's contents as a byte array.
     */
    public byte[] readFile(String deviceid, String objid, int numberOfTries) throws CJException
    {
        BACnetFileContainer container = new BACnetFileContainer(deviceid, objid, 0, -1);
		container.setNumberOfTries(numberOfTries);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
        getCommService().doSyncRequest(request, doSyncTimeout);
		Buffer buff = container.getBuffer();
		// A file with no data comes back as an empty array, not null.
		if (buff !=null)
		{
			return container.getBuffer().getData();
		}
		else
		{
			return new byte[]{}; //Zero Sized Array
		}
    }

    /**
     * Read a file and return it's contents as a InputStream.
     */
    public InputStream readFileAsStream(String deviceid, String objid, int numberOfTries) throws CJException, IOException
    {
		// Waits with timeout -1, which polls the device until it is no longer downloading, backing
		// up or initializing before the file read is started.
		waitOnNonBusyState(deviceid, numberOfTries, -1);
		// The pipe connects the asynchronous file read, which writes through addBuffer, to the
		// caller, which reads the returned stream; the write side must be closed on both end of
		// file and failure, or the reader blocks waiting for more data.
		final PipedOutputStream writePipe = new PipedOutputStream();
		final ExceptionPassingPipedInputStream readPipe = new ExceptionPassingPipedInputStream(writePipe);
        BACnetFileContainer container = new BACnetFileContainer(deviceid, objid, 0, -1)
        {
            @Override
            public void addBuffer(ASNBuffer buffer, int size, boolean endOfFile, int start) throws CommException
            {
                try
                {
					if (trace.verbose)
						trace.info("reading " + size + " bytes from " + start + " eof? " + endOfFile + " buffersize=" + buffer.getData().length);
					// Only the first size bytes of the buffer are passed on, not the whole buffer.
					byte[] data = buffer.readBytes(size);
					writePipe.write(data);
					if(endOfFile)
					{
						if (trace.verbose)
							trace.info("add buffer for streaming request for device " + deviceid + " reached end of file and is complete.");
						writePipe.close();
					}
                }
                catch (IOException e)
                {
					// The exception is recorded before the pipe is closed, so a reader woken by
					// the close already sees it and does not mistake the failure for a normal end
					// of file.
					readPipe.setException(e);
					if (trace.verbose)
						trace.info("add buffer for streaming request for device " + deviceid + " failed.", e);
                    try
                    {
                        writePipe.close();
                    }
                    catch (IOException e1)
                    {
                        //ignore
                    }
                    // Rethrown as a CommException so the request itself is also failed.
                    throw new CommException(101, e.getMessage());
                }
            }
        };
		container.setNumberOfTries(numberOfTries);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null)
        {
            @Override
            public void setResultFailure(CJException e)
            {
				// Same order as in addBuffer: the exception is stored before the pipe is closed,
				// so the reader gets an error rather than a clean end of stream.
				readPipe.setException(e);
				super.setResultFailure(e);
				if (trace.verbose)
					trace.info("result failure for streaming request for device " + deviceid + " failed.", e);
				try
				{
					writePipe.close();
				}
				catch (IOException e1)
				{
					//ignore
				}
			}
        };

		if (trace.verbose)
			trace.info("streaming request for device log archive for device " + deviceid + " launched.");
		// The request runs asynchronously, so this method returns the stream before any file data
		// has arrived; the reader blocks until addBuffer writes into the pipe.
		getCommService().putAsyncRequest(request);

		// use readPipe to stream the contents back.
        return readPipe;
    }

    public String checkUpgradeStatus(CoreHWDevice device) throws ConnectionException
    {
        try
		{
            return (getUpgradeStatusFromDevice(device));
        }
        catch (CJException e)
		{
			CoreNode connectionPoint = getConnectionPoint(device);
			Connection connection = ConnectionManager.getConnection(connectionPoint);
			// Only a BACnet/IP service port connection gets the reconnect-and-retry path; all
			// other connections just clear the dead list and return empty.
			if (connection instanceof BACnetIPServicePortConnection)
			{
				BACnetIPServicePortConnection servicePortConnection = (BACnetIPServicePortConnection) connection;
				if (trace.detail)
					trace.info("Check UpgradeStatus had error.  May not be an error if we are waiting for the device to restart. ", e);
				if (servicePortConnection.isServicePortConnectionCommunicating())
				{//try again
					return getUpgradeStatusFromDeviceOnUSBServicePort(servicePortConnection, connectionPoint, device);
				}
				else
					trace.error("Could not reestablish the service port after module reboot. Timed out. Cannot return upgrade status.");
			}
			else
			{
				if (trace.detail)
					trace.info("Check UpgradeStatus had error, clearing dead list.  May not be an error if we are waiting for the device to restart. ", e);
				clearDead();
			}
		}
		// An empty string means the status could not be read; because the device may be
		// restarting, callers are expected to poll again rather than treat it as final.
		return "";
    }

	private CoreNode getConnectionPoint(CoreHWDevice device) throws ConnectionException
	{
		CoreNode connectionPoint = null;
		try
		{
			connectionPoint = device.findMyConnectionPoint();
		}
		catch (CoreNotFoundException coreNotFoundException)
		{
			throw new ConnectionException("Error finding connection point for device " + device.getDeviceId());
		}
		return connectionPoint;
	}

	private String getUpgradeStatusFromDevice(CoreHWDevice device) throws CJException
	{
		// A NullPointerException is converted to a CJException so that checkUpgradeStatus's catch
		// of CJException takes its recovery path.
		try // a NullPointerException here is reported as a CJException
		{
			// The wait time comes from the request processor's sync timeout, or 10000 ms if the
			// processor is not a BACnet client processor.
			TuningParameter waitTime = new TuningParameter("upgrade_status_wait", getSyncTimeout());
			ASNBuffer buffer = BACnetServiceUtility.readProperty(this.commService, waitTime, device.getDeviceId(), "8:-1", BACnet.PROPID_UPGRADE_STATUS, -1, false);
			return buffer.decodeCharacterString(-1);
		}
		catch(NullPointerException npe)
		{
			if (trace.verbose)
				trace.info("In getUpgradeStatusFromDevice - Got a NPE trying to getSyncTimeOut. Throw as CJException.");
			throw new CJException("NPE trying to getSyncTimeOut - throwing as CJException");
		}
	}

	private String getUpgradeStatusFromDeviceOnUSBServicePort(BACnetIPServicePortConnection servicePortConnection, CoreNode connectionPoint, CoreHWDevice device)
	{
		try
		{
			// This replaces the instance's comm service for every later call on this object, not
			// just for this status read.
			commService = servicePortConnection.getClientService();
			// make sure that the service port connection has reestablished
			if (commService.getRequestProcessor().getDiagnosticInfo() == null)
				return "";

			if (trace.verbose)
				trace.info("Service port communications are reestablished. Connect any saved user sessions.");
			servicePortConnection.connectSavedUserSessions(connectionPoint);

/*
 * When communications restart on the service port, the device id may be the default wildcard,
 * so a static binding is added before reading the last upgrade status from the module.
 */
			if (trace.verbose)
				trace.info("Service port communications are reestablished. Have to add a static binding as the device id may be the wildcard default.");
			try
			{
				// The static binding has to be added and the dead list cleared before the status
				// read, otherwise the read may go to the wildcard device id or be dropped as dead.
				StaticBindingUtility.addBindingIfNecessary(servicePortConnection, device, Feature.EstablishBindingsOnStartup.isSupported());
				clearDead();
				return getUpgradeStatusFromDevice(device);
			}
			catch(CJException cje)
			{
				if (trace.verbose)
					trace.info("Tried to add a static binding as the device id may be the wildcard default; however, the module wasn't ready to talk yet. Continue waiting.");
				return "";
			}
		}
		catch(Exception e)
		{
			if (trace.verbose)
				trace.info("Could not reestablish the service port yet or had problem accessing the service port's commservice. Will continue to wait. " + e.getMessage());
			//call to force the service port to try and reconnect its communications to the module
			servicePortConnection.forceServicePortToCheckCommunicationsToModule();
			return "";
		}
	}

	public int getSyncTimeout()
	{
		// 10000 ms is used when the processor is not a BACnet client processor.
		if(this.commService.getRequestProcessor() instanceof BACnetClientRequestProcessor) {
            BACnetClientRequestProcessor myservice = (BACnetClientRequestProcessor) this.commService.getRequestProcessor();
            return myservice.getSyncTimeout();
        }
		return 10000; //default
    }


    /**
     * Sends command string to the module.
     * @param devid the devref
     * @param val the command to send
     * @param requestStr - A string representing the command be sent to the module.
     * @throws MpxInterimException a MpxInterimException if there is communication problem.
     */
	public void sendFWExCommand(String devid, FWEXUpgradeCommand val, String requestStr) throws MpxInterimException
	{
		FWEXUpgradeCommandTask task = new FWEXUpgradeCommandTask(devid, val, requestStr);

        try
		{
			task.execute(this.commService);
        }
		catch (CommException e)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            // Only the message of the comm exception is kept here, while
            // sendFWExCommandWithResponse passes the exception itself as the cause.
            throw new MpxInterimException(failureDetail, e.getMessage());
        }
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.UnexpectedError, e.getMessage());
		}
    }

	/**
	 * Sends command string to the module and gets the response.
	 * @param devid the devref
	 * @param val the command to send
	 * @param requestStr - A string representing the command be sent to the module.
	 * @throws MpxInterimException a MpxInterimException if there is communication problem.
	 */
	public String sendFWExCommandWithResponse(String devid, FWEXUpgradeCommand val, String requestStr) throws MpxInterimException
	{
		FWEXUpgradeCommandTask task = new FWEXUpgradeCommandTask(devid, val, requestStr);

		try
		{
			task.execute(this.commService); //uses timeout settings of CommService / Connection.
			ASNBuffer response = task.getResponse();
			String responseStr = "";
			// skip a leading enumerated value
			if (response.isTagType((byte) 9))
			{
				response.decodeEnumerated(-1);
			}
			responseStr = responseStr + response.decodeCharacterString(-1);
			return responseStr;
		}
		catch (CommException ex)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(ex);
			throw new MpxInterimException(failureDetail, ex);
		}
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.UnexpectedError, e.getMessage());
		}
	}

    public MediaType getPortTypeStatus(CoreNode portType) throws MpxInterimException
    {
        int nPortType = -1; //Default --UNKNOWN--
        // The temporary session is opened only to refresh the port-type node; try-with-resources
        // closes it even when the refresh fails.
        try (CoreDataSession tmpSession = CoreDataSession.open(8))
		{
            CoreNode tmpPortType = tmpSession.getCorrespondingCoreNode(portType);
			// If the node cannot be made fresh, the value stays -1 and the result is UNKNOWN
			// instead of an error.
			if (tmpPortType.makeFresh(17))
			{
				nPortType = tmpPortType.asUnsigned().getValue();
			}
        }
		catch (CJException e)
		{
			throw new MpxInterimException(NetworkFailureDetail.FailedToOpenDatabase, e.getMessage());
        }

        MediaType result = MediaType.UNKNOWN;
        // Only 2 and 3 map to a known media type; any other value, including -1, is UNKNOWN.
        switch (nPortType) {
            case (2): result = MediaType.ARCNET;
                break;
            case (3): result = MediaType.MS_TP;
                break;
            default: result = MediaType.UNKNOWN;
        }
        return result;
    }


// </editor-fold>

	public class ExceptionPassingPipedInputStream extends PipedInputStream
	{
		public ExceptionPassingPipedInputStream(PipedOutputStream src) throws IOException
		{
			super(src);
		}

		/**
		 * Set by the producer side (the file container's addBuffer or the request's
		 * setResultFailure) and checked after every read, so a failed transfer surfaces to the
		 * reader as an IOException instead of a silent end of stream; volatile because it is
		 * written and read on different threads.
		 */
		private volatile Throwable exception;

		void setException(Throwable exception)
		{
			this.exception = exception;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			// The check runs after the underlying read returns, so data already in the pipe is
			// delivered first and the stored exception is raised on the next read that follows the
			// failure.
			int read = super.read(b);

			verifyException();

			return read;
		}

		@Override
		public synchronized int read() throws IOException
		{
			int read = super.read();

			verifyException();

			return read;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			int read = super.read(b, off, len);

			verifyException();

			return read;
		}

		/**
		 * Once set, the exception is never cleared, so every later read on this stream throws.
		 */
		private void verifyException() throws IOException
		{
			if(exception != null)
			{
				throw new IOException(exception.getMessage(), exception);
			}
		}
	}

}

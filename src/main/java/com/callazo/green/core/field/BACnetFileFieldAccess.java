package com.callazo.green.core.field;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration"})
public class BACnetFileFieldAccess extends BACnetFieldAccess {

	private static final CJTrace trace = new CJTrace(BACnetFileFieldAccess.class);

	public BACnetFileFieldAccess(FieldDataSession fds) {
		super(fds);
	}

	/******************************* Methods to download a point *******************************/

	/*
	 * Builds a BACnet write request for the given access and queues it
	 * asynchronously on the connection's client service.
	 * 
	 * throws {@link CJException}
	 */
	@Override
	public void download(AccessSpecifier accSpec, int priorityLevel) throws CJException {
		CoreNode node = accSpec.getOwner();
		ConnectionSession cs = ConnectionManager.connectTo(node);
		Service client = cs.getConnection().getClientService();
		Boolean updatesSyncParStamp;
		try {
			updatesSyncParStamp = shouldUpdateSyncParStamp(node);
		} catch (CJException cje) {
			// A null leaves the sync-stamp decision to the write request factory rather than
			// failing the download.
			updatesSyncParStamp = null; // leave decision to writer.
		}
		BACnetServiceRequest request = BACnetWriteRequestFactory.createBACnetWriteRequest(fds, accSpec, priorityLevel, node, cs, updatesSyncParStamp);
		client.putAsyncRequest(request);
	}

	/******************************* Methods to upload a file *******************************/

	/*
	 * Uploads the deferred access group, using ReadFileMultiple when it is
	 * enabled and supported by the device, otherwise a single AtomicReadFile.
	 * 
	 * throws CJException
	 */

	public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priorityLevel)
			throws CJException {

		// Every access in a deferred group shares owner, device and file object, so the first one
		// stands for all.
		AccessSpecifier acc = accessGroup.first();  // any accessspecifier in the group will do
		CoreNode currentDevice = acc.getOwner();

		boolean useReadFileMultiple = currentDevice.getSession().getFieldDataSession().getUseReadFileMultiple();
		boolean useReadFileMultipleOSpace = currentDevice.getSession().getFieldDataSession().getUseReadFileMultipleOSpace();
		boolean isOSpace = (acc.getTypeAsEnum() == AccessType.ACCESS_TYPE_ISPC || acc.getTypeAsEnum() == AccessType.ACCESS_TYPE_OSPC);
		// Multi-file reads need the session setting and device support; for ISPC/OSPC accesses the
		// separate OSpace setting must also be on, while other access types ignore it.
		if (useReadFileMultiple && supportMultiFile(currentDevice) && ((useReadFileMultipleOSpace && isOSpace) || !isOSpace)) {
			uploadMultiFileDeferred(accessGroup, waitForReturn, monitor, priorityLevel, getMaxTransmitSegments(currentDevice));
		} else {
			uploadFileDeferredOld(accessGroup, waitForReturn, monitor, priorityLevel);
		}
	}

	/*
	 * Determine if this BACnet device supports ReadFileMultiple service
	 */
	private boolean supportMultiFile(CoreNode currentDevice) {
		try {
			CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) currentDevice.findMyDevice();
			return myDevice.supportsMultiFileReads();
		} catch (CJException e) {
			if (trace.on)
				trace.error("Could not find device or protocol node or value for 'supports_readfilemultiple' is invalid. ", e);
			// Any lookup failure is treated as no multi-file support, which routes uploads to the
			// single-read path.
			return false;
		}
	}

	private int getMaxTransmitSegments(CoreNode currentDevice) {
		try {
			CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) currentDevice.findMyDevice();
			return myDevice.getMaxTransmitSegments();
		} catch (CJException e) {
			if (trace.on)
				trace.error("Could not find device node for 'max_tx_segments'. Using default value of 1.", e);
			// Falls back to one segment so multi-file sub-lists stay within a single transmission.
			return 1;
		}
	}

	/*
	 * Reads the whole extent covered by all accesses in the group with a
	 * single AtomicReadFile request.
	 * 
	 * @throws CJException
	 */
	private void uploadFileDeferredOld(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priorityLevel)
			throws CJException {
		AccessSpecifier acc = accessGroup.first();
		CoreNode currentDevice = acc.getOwner();
		List<AccessSpecifier> accessList = accessGroup.getAccessSpecifierList();

		// get offset and length from accessGroup. Find the max extent and use it
		// for the read.
		int min = Integer.MAX_VALUE;
		int max = 0;

		for (AccessSpecifier access : accessList) {
			int start = access.getOffset();
			// Offset plus size is assumed not to overflow int.
			int end = start + access.getSize();
			if (start < min)
				min = start;
			if (end > max)
				max = end;
		}
		int offset = min;
		int size = max - min;

		// devid and objid will be the same for those in list
		ConnectionSession cs = ConnectionManager.connectTo(currentDevice);
		if (trace.detail)
			trace.info("getting " + accessList.size() + " deferred nodes for " + acc.getDevice() + " " + acc.getObject() + " from " + offset + " to "
					+ (offset + size));
		// DeviceID, ObjectID, offset, count
		BACnetFileContainer bc = new BACnetFileContainer(acc.getDevice(), acc.getObject(), offset, size);
		bc.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(acc.getOwner().findMyDevice(), cs.getConnection(), acc.getObject()));

		BACnetServiceRequest bsr = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, priorityLevel, bc, new UploadDeferredFileCallback(
				currentDevice.getSession(), accessList));
		bsr.setGroupId(currentDevice.getSession().getSessionId());
		bsr.setRequester(fds);
		// An explicit monitor wins; otherwise the field data session's monitor tracks the request.
		if (monitor != null) {
			bsr.setRequestMonitor(monitor);
		} else {
			bsr.setRequestMonitor(fds.getRequestMonitor());
		}
		commandHelper(cs.getConnection(), bsr, waitForReturn);
	}

	/*
	 * Reads the access's offset and size from its file object with a single
	 * AtomicReadFile request.
	 */

	public void upload(AccessSpecifier acc, boolean waitForReturn, CJServiceRequestMonitor monitor, int priorityLevel) throws CJException {
		CoreNode currentDevice = acc.getOwner();

		ConnectionSession cs = ConnectionManager.connectTo(currentDevice);
		String deviceId = acc.getDevice();
		String objectId = acc.getObject();

		if (trace.verbose)
			trace.info("not deferring " + deviceId + " " + objectId);

		// DeviceID, ObjectID, offset, count
		BACnetFileContainer bc = new BACnetFileContainer(deviceId, objectId, acc.getOffset(), acc.getSize());
		BACnetServiceRequest bsr = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, priorityLevel, bc, new UploadFileCallback(fds,
				currentDevice));
		bsr.setGroupId(fds.getSession().getSessionId());
		bsr.setRequester(fds);
		if (monitor != null) {
			bsr.setRequestMonitor(monitor);
		} else {
			bsr.setRequestMonitor(fds.getRequestMonitor());
		}
		commandHelper(cs.getConnection(), bsr, waitForReturn);
	}

	/********************************************
	 * utility routines
	 ********************************************/

	private String displayLists(List listOfLists) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object listOfList : listOfLists) {
			i++;
			List myList = (List) listOfList;
			sb.append("List ").append(i);
			sb.append("\r\n");
			for (int j = 0; j < myList.size(); j++) {
				AccessSpecifier access = (AccessSpecifier) myList.get(j);
				sb.append("   Device=").append(access.getDevice()).append(" Object=").append(access.getObject());
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Breaks the group's accesses into sub-lists sized for the device and sends
	 * each as a ReadFileMultiple request, or as a plain read if it holds one access.
	 */

	private void uploadMultiFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priorityLevel,
			int maxTxSegments) throws CJException {
		AccessSpecifier acc = accessGroup.first(); // any accessspecifier in the group will do
		CoreNode currentDevice = acc.getOwner();

		if (trace.detail)
			trace.info("Upload Deferred Multi-File for " + currentDevice + " wait=" + waitForReturn);

		if (trace.verbose)
			trace.info("Monitor on deferred multi access=" + fds.getRequestMonitor());

		ConnectionSession cs = ConnectionManager.connectTo(currentDevice);
		String deviceId = acc.getDevice();
		int serviceNumber = 13;
		DeviceInfo myDeviceInfo = getDeviceInformation(cs.getConnection(), BACnet.stringToInt(deviceId));
		/* Split into sub-lists that fit the device's APDU and segment limits */
		List<List<AccessSpecifier>> listOfLists = makeMultiFileSubLists(accessGroup.getAccessSpecifierList(), myDeviceInfo, maxTxSegments);
		for (List myList : listOfLists) {
			// decide whether to do multi packet or not here.
			// if there is only one request, then wimp out and do a read.
			if (myList.size() == 1) {
				AccessSpecifier acc0 = (AccessSpecifier) myList.get(0);
				upload(acc0, waitForReturn, monitor, priorityLevel);
				continue;
			}
			MultiFileCoder coder = MultiFileCoder.getCoder();
			// build argument
			ASNBuffer buffer = coder.encode(myList);

			// DeviceID, Service Number, Encoded Msg
			BACnetPTContainer bc = new BACnetPTContainer(deviceId, serviceNumber, buffer);

			BACnetServiceRequest bsr = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priorityLevel, bc,
					new UploadDeferredMultiFileCallback(currentDevice.getSession(), myList));
			bsr.setGroupId(currentDevice.getSession().getSessionId());
			bsr.setRequester(fds);
			if (monitor != null) {
				bsr.setRequestMonitor(monitor);
			} else {
				bsr.setRequestMonitor(fds.getRequestMonitor());
			}
			commandHelper(cs.getConnection(), bsr, waitForReturn);
		}

	}

	int time = 0;

	private void provideFakeData(BACnetPTContainer bc, BACnetServiceRequest bsr) {
		String data = "";
		switch (time) {
		case 0:
			data = "1E6200006200006203786200001F2F";
			break;
		case 1:
			data = "1E61AC6110610B61DC61FF61FF61006100610061006100610062BAC0650600E0C900684864000000286400000028640000092164000000046400000000640"
					+ "0000000640000000064000000E01F2F";
			break;
		case 2:
			data = "0E91" + CJIO.toHex(BACnetErrorException.ERROR_OBJECT.getValue(), 2) + "91"
					+ CJIO.toHex(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), 2) + "0F";
			break;

		}
		time++;
		byte[] test = CJIO.stringToByteArray(data);
		ASNBuffer buf = new ASNBuffer(test);
		bc.setBuffer(buf);
		bsr.doCallback();
	}

	/*
	 * Returns the updated request size after considering this new service request in the multi-file group
	 */
	protected int calcRequestSize(int curReqSize, int size, int offset) {
		int sizeLength = calcEncodedByteCount(size);
		int offsetLength = calcEncodedByteCount(offset);

		return curReqSize + sizeLength + offsetLength;
	}

	// Counts the significant bytes of value taken as unsigned, from 1 to 4; zero still counts as 1
	// byte. E.g. 0x1234 gives 2, 0x010000 gives 3, and any negative value gives 4 because its top
	// byte is set.
	private int calcEncodedByteCount(int value) {
		int numBytes = 1;
		if ((value & 0xFF000000L) != 0)
			numBytes = 4;
		else if ((value & 0x00FF0000L) != 0)
			numBytes = 3;
		else if ((value & 0x0000FF00L) != 0)
			numBytes = 2;

		return numBytes;
	}

	/*
	 * Break them down to <= maxTxSegments*maxAPDUSize
	 * 
	 * @param accessList
	 * 
	 * @param myDeviceInfo
	 * 
	 * @param maxTxSegments
	 * @return list of lists of AccessSpecifiers with max of maxTxSegments*maxAPDUSize per multi-file sub-list
	 */

	private List<List<AccessSpecifier>> makeMultiFileSubLists(List<AccessSpecifier> accessList, DeviceInfo myDeviceInfo, int maxTxSegments) {
		List<List<AccessSpecifier>> listOfLists = new ArrayList<>();
		MultiFileCoder coder = MultiFileCoder.getCoder();
		// The per-segment budget comes from the device's max APDU; without segmentation every
		// sub-list must fit in one APDU.
		int sizeOfSubLists = coder.getMaxListSize(myDeviceInfo.getMaxAPDU());
		int maxSize = sizeOfSubLists;
		if (myDeviceInfo.isSegmentationSupported()) {
			// The segment count is bounded by the device's accepted segments, the configured
			// transmit segments and the client-wide cap, so maxSize = segments * per-APDU size,
			// e.g. 4 segments of 400 gives 1600.
			int maxDeviceSegs = Math.min(myDeviceInfo.getMaxSegmentsAccepted(), maxTxSegments);
			int maxSegs = Math.min(maxDeviceSegs, BACnetClientHelper.MAX_SEGMENTS_ALLOWED);
			maxSize = maxSegs * sizeOfSubLists;
		}
		int curReqSize = 0;
		int curRespSize = 0;
		int start = 0;
		int stop = 0;
		for (int i = 0; i < accessList.size(); i++) {
			AccessSpecifier acc = accessList.get(i);
			int myReqSize = coder.getEncodedRequestSize(acc);
			int myRespSize = coder.getEncodedResponseSize(acc);
			// A new sub-list starts only when adding this access would reach or pass maxSize in
			// either request or response size; "start != stop" keeps the current sub-list from
			// being empty, so a single access larger than maxSize still goes out alone rather than
			// looping or being dropped.
			if ((maxSize <= curReqSize + myReqSize || maxSize <= curRespSize + myRespSize) && start != stop) {
				// subList is a view backed by accessList, so the source list must not be
				// structurally changed while these sub-lists are in use.
				List<AccessSpecifier> subList = accessList.subList(start, stop);
				start = stop;
				curReqSize = 0;
				curRespSize = 0;
				listOfLists.add(subList);
			}
			stop++;
			curReqSize += myReqSize;
			curRespSize += myRespSize;
		}
		// Flushes the tail; an empty accessList leaves stop at 0 and returns an empty list.
		if (stop > start) {
			List<AccessSpecifier> subList = accessList.subList(start, stop);
			listOfLists.add(subList);
		}

		if (trace.verbose)
			trace.info(displayLists(listOfLists));

		return listOfLists;
	}

	/**
	 * helper class to store value and timestamp
	 */
	static class CurrentModificationDateValue {
		private final int stale_timeout = 2000;
		private CJTimeStamp currentValue;
		private CJException ex;  // if we could not complete request
		private Date timeTaken;

		public CurrentModificationDateValue(CJTimeStamp value) {
			currentValue = value;
			timeTaken = new Date();
		}

		public CurrentModificationDateValue(CJException ex) {
			currentValue = null;
			this.ex = ex;
			timeTaken = new Date();
		}

		public boolean isStale() {
			// Stale once more than 2000 ms have passed since the value or error was recorded.
			return timeTaken.getTime() + stale_timeout < new Date().getTime();
		}

		/*
		 * return the current value, or throw the exception that we
		 * got when we tried to get it.
		 */
		public CJTimeStamp getCurrentValue() throws CJException {
			// A null value means the read failed, so the stored exception is rethrown to every
			// caller within the stale window.
			if (currentValue == null)
				throw ex;
			return currentValue;
		}
	}

	// Keyed by device id and object id, so each file object on a device has its own cached date;
	// access goes through the synchronized method below.
	private static Map<String, CurrentModificationDateValue> modDateMap = new HashMap<>();

	// Synchronized on the class so concurrent callers share one cache lookup and at most one read
	// per device and object per window.
	static synchronized CJTimeStamp getModificationDateProperty(CoreHWDevice device, String objectID) throws CJException {
		String deviceId = device.getDeviceId(false);
		String key = deviceId + "|" + objectID;

		if (modDateMap.containsKey(key)) {
			CurrentModificationDateValue value = modDateMap.get(key);
			if (!value.isStale()) {
				return value.getCurrentValue();
			} else {
				// Stale entries are removed and re-read here; entries for devices never asked
				// again stay in the map.
				modDateMap.remove(key);
			}
		}

		// add it
		CurrentModificationDateValue newValue;
		try {
			// Errors from this read are not logged, since failures are cached and rethrown to
			// callers.
			ASNBuffer buff = getPropertyHelper(device, objectID, 71, false);
			CJTimeStamp value = buff.decodeDateTime(-1);  // packed.
			newValue = new CurrentModificationDateValue(value);
		} catch (CJException ex) {
			// Failures are cached too, so a device that errors is not queried again until the
			// entry goes stale.
			newValue = new CurrentModificationDateValue(ex);
		}

		modDateMap.put(key, newValue);

		return newValue.getCurrentValue();
	}

	static int getFileSizeProperty(CoreHWDevice device, String objectID) throws CJException {
		ASNBuffer buff = getPropertyHelper(device, objectID, 42);
		return buff.decodeUnsigned(-1);
	}

	public static ASNBuffer getPropertyHelper(CoreHWDevice device, String objectID, int propertyId) throws CJException {
		return getPropertyHelper(device, objectID, propertyId, true);
	}

	/*
	 * logError controls whether errors from the read are logged.
	 */
	public static ASNBuffer getPropertyHelper(CoreHWDevice device, String objectID, int propertyId, boolean logError) throws CJException {
		// An index of -1 reads the whole property rather than one array element.
		return getPropertyHelper_internal(device, objectID, propertyId, -1, logError);
	}

	public static ASNBuffer getArrayPropertyHelper(CoreHWDevice device, String objectID, int propertyId, int index, boolean logError) throws CJException {
		return getPropertyHelper_internal(device, objectID, propertyId, index, logError);
	}

	private static ASNBuffer getPropertyHelper_internal(CoreHWDevice device, String objectId, int propertyId, int index, boolean logError)
			throws CJException {

		String deviceID = device.getDeviceId(false);

		ConnectionSession cs = ConnectionManager.connectTo(device);
		Connection conn = cs.getConnection();

		return RPUtility.readProperty(conn, deviceID, objectId, propertyId, index, logError);
	}

	/**
	 * Helper to upload file from BACnet device. This method finds its own connections and will not use the FDS.
	 * 
	 * @param device
	 *           - The BACnet device from which to upload a file.
	 * @param instanceNumber
	 *           - The instance number of the file object of the device.
	 * @param offset
	 *           - The file offset - 0 based
	 * @param size
	 *           - The number of bytes to read. Or -1 for entire file.
	 * @param progress
	 *           - An object that can be queried for progress.
	 * @param cancelMechanism
	 *           - Checked during the upload to cancel the request.
	 * @return file contents as a byte array.
	 * @throws CJException
	 *            - If an error occurs, or if this operation is cancelled via the cancel mechanism.
	 */
	private static byte[] uploadFileHelper(CoreHWDevice device, int instanceNumber, int offset, int size, SourceFileUploadProgress progress,
			CancelMechanism cancelMechanism) throws CJException {
		String deviceID = device.getDeviceId(false);
		String objID = "File:" + instanceNumber;

		ConnectionSession cs = ConnectionManager.connectTo(device);
		Connection conn = cs.getConnection();
		Service clientService = conn.getClientService();
		TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

		// DeviceID, ObjectID, offset, count
		BACnetFileContainer container = new BACnetFileContainer(deviceID, objID, offset, size);
		container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(device, cs.getConnection(), objID));

		// No callback is attached; the result is read back from the container after the
		// synchronous request returns.
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);

		UploadProgressThread progressThread = null;
		// Progress is reported relative to what the progress object already held, so several
		// uploads can accumulate into one total.
		int initialProgressBytes = 0;
		if (progress != null) {
			initialProgressBytes = progress.getBytesUploaded();
			// Start thread to monitor progress
			progressThread = new UploadProgressThread(container, request, progress, cancelMechanism);
			progressThread.start();
		}

		long sTime = 0;   // for performance measurement;
		if (trace.on)
			sTime = System.currentTimeMillis();
		try {
			clientService.doSyncRequest(request, waitTime);
		} finally {
			// Runs even when the request throws, so the monitor thread is always stopped and the
			// final byte count still recorded.
			if (progress != null) {
				progressThread.stopProgress();
				try {
					// Waits at most 2000 ms for the monitor, which sleeps in 1-second steps,
					// before taking the final count.
					progressThread.join(2000);
				} catch (InterruptedException ignore) {
				}
				int bytesRead = container.getBytesRead();
				// Sets the total from the container's own count so increments the thread may have
				// missed are not lost.
				progress.setBytesUploaded(initialProgressBytes + bytesRead);
			}
		}

		Buffer buff = container.getBuffer();
		byte[] returnData = null;
		// A null buffer yields a null result rather than an exception.
		if (buff != null) {
			returnData = container.getBuffer().getData();
			if (trace.on) {
				long uploadTime = System.currentTimeMillis() - sTime;
				long uploadRate = 0;
				if (uploadTime != 0)
					uploadRate = (returnData.length * 8 * 1000L) / (uploadTime * 1024);
				trace.info("Time to upload file object (" + objID + ") from device (" + deviceID + "): " + (System.currentTimeMillis() - sTime)
						+ " msecs. Uploaded file size: " + returnData.length + " bytes, upload rate: " + uploadRate + " Kbps");
			}
		}

		return returnData;
	}

	/**
	 * Helper to upload file from BACnet device. This method finds its own connections and will not use the FDS.
	 * 
	 * @param device
	 *           - The BACnet device from which to upload a file.
	 * @param instanceNumber
	 *           - The instance number of the file object of the device.
	 * @param progress
	 *           - An object that can be queried for progress.
	 * @param cancelMechanism
	 *           - Checked during the upload to cancel the request.
	 * @return file contents as a byte array.
	 * @throws CJException
	 *            - If an error occurs, or if this operation is cancelled via the cancel mechanism.
	 */
	public static byte[] uploadFileHelper(CoreHWDevice device, int instanceNumber, SourceFileUploadProgress progress, CancelMechanism cancelMechanism)
			throws CJException {

		// Offset 0 and size -1 read the whole file.
		return uploadFileHelper(device, instanceNumber, 0, -1, progress, cancelMechanism);
	}

	/*
	 * Background thread for monitoring progress of a file upload.
	 */
	private static class UploadProgressThread extends Thread {
		/* set to true by clients to stop progress thread */
		volatile boolean stopProgress;
		BACnetFileContainer container;
		SourceFileUploadProgress progress;
		CancelMechanism cancelMechanism;
		CJServiceRequest request;

		public UploadProgressThread(BACnetFileContainer container, CJServiceRequest req, SourceFileUploadProgress progress, CancelMechanism cancelMechanism) {
			super("UploadProgressThread");
			this.container = container;
			this.progress = progress;
			this.cancelMechanism = cancelMechanism;
			this.request = req;
		}

		void stopProgress() {
			stopProgress = true;
		}

		// Thread method
		public void run() {
			if (trace.general)
				trace.info("Starting upload for Device Id: " + BACnet.intToDisplayString(container.getDevid()) + ", Object Id: "
						+ BACnet.intToDisplayString(container.getObjid()));

			int origBytesRead = 0;
			// The stop flag is checked after each poll, so one more poll always runs after
			// stopProgress is called.
			for (;;) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
				if (cancelMechanism != null && cancelMechanism.hasCancelled()) {
					// Cancelling does not end the loop; the thread keeps running until the caller
					// stops it.
					request.cancelRequest();
				} else {
					int bytesRead = container.getBytesRead();
					// Only positive growth is reported, so progress never receives a negative
					// increment.
					if (bytesRead > origBytesRead) {
						int incrementalBytesRead = bytesRead - origBytesRead;
						progress.incrementBytesUploaded(incrementalBytesRead);
						origBytesRead = bytesRead;
					}
				}
				if (stopProgress)
					break;
			}

			if (trace.general)
				trace.info("Completed upload for Device Id: " + BACnet.intToDisplayString(container.getDevid()) + ", Object Id: "
						+ BACnet.intToDisplayString(container.getObjid()));
		}
	}
}

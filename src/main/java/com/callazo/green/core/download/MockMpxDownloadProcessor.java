/*
 * Stands in for a field download: the processor's device steps and a communications subclass
 * record each call as a text line in one shared list and sleep instead of talking to a controller,
 * so a run can be checked by the calls it made. The processor hands its single
 * MockDeviceCommunications to every MpxDeviceUtilities it builds, so utility traffic also reaches
 * the fake. The fake keeps mutable state that later calls read back: boot, main and serial values
 * that the file downloader rewrites, and a call counter that walks a scripted list of
 * upgrade-status strings. Setting noDelay turns off every sleep.
 */
package com.callazo.green.core.download;

import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.FileSegmentDownloaderImpl;
import com.callazo.green.core.gcp.MpxDeviceCommunications;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.MpxInterimException;
import com.callazo.green.core.gcp.SRecordManager;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DriverInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MockMpxDownloadProcessor extends MpxDownloadProcessor
{
	/**
	 * The one fake that every override below records into; createMpxUtility reads it on each call.
	 */
	MockDeviceCommunications devComms;

	/**
	 * With no connection given, a no-connect connection is opened from the session; if that
	 * throws, the stack trace is printed and null is passed on to the fake.
	 */
	public MockMpxDownloadProcessor( Connection connection, DownloadProgressReporter progressObserver,
	                                 CoreDataSession session, List categories, Map scheduleManagers ) {
		super(progressObserver, session, categories, scheduleManagers);
		if (connection == null) {
			try {
				connection = createNoConnectConnection();
			}
			catch (CoreExpressionException e) {
				e.printStackTrace();
			}
			catch (ConnectionException e) {
				e.printStackTrace();
			}
		}

		// A fresh empty list is passed in, so the recorded calls start empty for each processor.
		devComms = new MockDeviceCommunications(connection, new ArrayList<String>());
	}

	private NoConnectConnection createNoConnectConnection() throws CoreExpressionException, ConnectionException {
		// Resolves the session's no-connect path from the root node; the connection is started
		// with false before it is returned.
		CoreNode connectionNode = session.getRoot().evalToNode(ConnectionManager.getNoConnectPath(session));
		NoConnectConnection connection = new NoConnectConnection(connectionNode);
		connection.start(false);
		return connection;
	}

	public MockDeviceCommunications getDeviceCommunications() {
		return devComms;
	}

	/**
	 * A replacement only affects utilities created after this call, since createMpxUtility reads
	 * the field each time.
	 */
	public void setDevComms( MockDeviceCommunications devComms ) {
		this.devComms = devComms;
	}

	@Override
    protected MpxDeviceUtilities createMpxUtility(CoreHWDevice node) {
		// The node is not used; every utility shares the same fake and progress reporter.
		return new MpxDeviceUtilities(devComms, progress);
	}

	/* report the historical trend upload step after memory downloads */
	@Override
	protected void finishDownload( CoreNode node, TaskSet tasks ) {
		// Runs only for memory task sets after at least one memory download, and then opens and
		// closes the operation at once so the stage shows up in progress with no work done.
		if (tasks.isMemory() &&
			networkResults.numberOfMemoryDownloads > 0) {
			progress.beginOperation("Upload Historical Trends", NetworkStage.UploadHistoricalTrends);
			progress.operationComplete();
		}
	}

	@Override
	protected void doBindDevice( CoreNode node ) {
		// Records the device's reference name and waits half a second instead of binding.
		devComms.invokedMethods.add("doBindDevice: " + node.getReferenceName());
		devComms.delayFor(500);
	}

	@Override
	protected void doDownloadBBMD( CoreNode node ) throws DownloadTaskException {
		devComms.invokedMethods.add("doDownloadBBMD");
		devComms.delayFor(1000);
	}

	@Override
	protected void uploadSchedule( CoreEquipmentNode equipment ) {
		devComms.invokedMethods.add("uploadSchedule: " + equipment.getReferenceName());
		devComms.delayFor(500);
	}

	@Override
	protected void uploadParameters( CoreEquipmentNode equipment ) {
		devComms.invokedMethods.add("uploadParameters: " + equipment.getReferenceName());
		devComms.delayFor(2000);
	}

	@Override
	protected void downloadSchedulesToField( CoreNode node, ScheduleResolutionManager mgr ) {
		devComms.invokedMethods.add("downloadSchedule: " + node.getReferenceName());
		devComms.delayFor(500);
	}

	@Override
	protected boolean compareDbAndFieldSchedObjNames( CoreNode mbSchedule, CoreHWDevice device) {
		// Records the call and reports a match every time, so no schedule mismatch path is ever
		// taken.
		devComms.invokedMethods.add("compareDbAndFieldSchedObjNames: " + device.getReferenceName());
		return true;
	}

	/**
	 * Every override appends a description of its call to invokedMethods, and most then sleep
	 * through delayFor to mimic device latency.
	 */
	public static class MockDeviceCommunications extends MpxDeviceCommunications
	{
		public static final String fakeInitialBootVersion = "BOOT(id=0,ver=1.01:001,crc=0x0014)";
		public static final String fakeInitialMainVersion = "MAIN(id=0,ver=1.01:001,crc=0x0021)";
		public static final String fakeInitialVersion_Start = "6.00.000";
		public static final String fakeInitialVersion = "6.02.005";
		/**
		 * Boot and main versions start from the constants and are overwritten when FILE:99 or
		 * FILE:98 is downloaded.
		 */
		public String bootVersion = fakeInitialBootVersion;
		public String mainVersion = fakeInitialMainVersion;
		public String fwexVersion_start = fakeInitialVersion_Start;
		public String fwexVersion = fakeInitialVersion;
		public List<String> invokedMethods = new ArrayList<String>();
		/**
		 * Value returned by readSourceFileTankSize.
		 */
		public int fitSize = 1000000;
		public boolean noDelay = false;
		private String serialNumber="serial1234";
		private String modelName="NG-LCR-E";
		private boolean fwex=false;
		/**
		 * Cleared by the first FWEX revision read, so only that read returns the start version.
		 */
		private boolean firstTime=true;
		private int productType = 501;
		private int ramSize=10;

		public MockDeviceCommunications( Connection conn, List<String> invokedMethods ) {
			super(conn);
			// The caller's list replaces the field's own list, so the caller holds the same list
			// the fake writes to.
			this.invokedMethods = invokedMethods;
		}

		@Override
		public int getMaxRequestSizeForFileAccess( int deviceId, int filesize ) {
			// For example a 1000-byte file gives a block size of 400, while a 250-byte file gives
			// 250.
			invokedMethods.add("getMaxRequestSizeForFileAccess: filesize=" + filesize);
			// cap the block size so larger files are sent in several segments
				return Math.min(filesize, 400);
		}

		/**
		 * Switches getBACnetFirmwareRevision from boot/main strings to the FWEX version strings.
		 */
		public void setFWExTypeDevice() {
			fwex=true;
		}

		@Override
		public int checkSystemStatus( String devId, boolean ignoreDeviceId ) {
			invokedMethods.add("checkSystemStatus: ignore=" + ignoreDeviceId);
			delayFor(100);
			// Always reports status 0.
			return (0);
		}

		@Override
		public void clearDead() {
			invokedMethods.add("clearDead");
			delayFor(100);
		}

		@Override
		public void reinitModule( String devId, int type, int delay, String password ) {
			invokedMethods.add("reinitModule: type=" + type + " delay=" + delay + " pw=" + password);
			delayFor(3000);
		}

		@Override
		public String getModuleSerialNumber( String deviceID ) {
			invokedMethods.add("getModuleSerialNumber");
			return serialNumber;
		}

		@Override
		public String getBACnetModelName( String deviceID ) {
			invokedMethods.add("getBACnetModelName");
			return modelName;
		}

		@Override
		public int getBACnetProductType( String deviceID ) throws CJException {
			invokedMethods.add("getBACnetProductType");
			return productType;
		}

		@Override
		public int getBACnetRamSize( String deviceID ) throws CJException {
			invokedMethods.add("getBACnetRamSize");
			return ramSize;
		}

		@Override
		public String getBACnetFirmwareRevision( String devid, String objid ) {
			invokedMethods.add("getBACnetFirmwareRevision: objid=" + objid);
			delayFor(500);
			// In FWEX mode the first call returns "6.00.000" and every later call "6.02.005";
			// otherwise the result is boot and main joined by a space, or boot alone when main is
			// empty.
			if(fwex)
			{
				if(firstTime) {
					firstTime=false;
					return fwexVersion_start;
				}
				else {
					return fwexVersion;
				}
			}
			if(mainVersion.length() == 0) {
				return bootVersion;
			}
			else {
				return bootVersion + " " + mainVersion;
			}
		}

		@Override
		public void setActiveLocale( String devid, int activeLocale ) {
			invokedMethods.add("setActiveLocale locale=" + activeLocale);
			delayFor(500);
		}

		@Override
		public void setTime( String deviceId, TimeZone timezone, boolean usesDaylightSavings) {
			invokedMethods.add("setTime");
			delayFor(500);
		}

		@Override
		public void waitOnModule( String devid, String objid, int propid, TuningProperty type) throws MpxInterimException {
			invokedMethods.add("waitOnModule: propid=" + propid + " wait=" + type.getValue());
			delayFor(500);
		}

		/**
		 * Counts checkUpgradeStatus calls and is the index of the next status returned.
		 */
		private int call_number=0;
		/**
		 * Entry n is returned by call n, starting at "DONE" for call 0; there are 16 entries, so a
		 * 17th call throws ArrayIndexOutOfBoundsException.
		 */
		private String[] upgrade_status = {
				"DONE",
				"PREPARE | xxx | step 1 | Preparing for upgrade 1a",
				"PREPARE | xxx | step 1 | Preparing for upgrade 1b",
				"PREPARE | xxx | step 1 | Preparing for upgrade 1c",
				"PREPARE | xxx | step 2 | Preparing for upgrade 2a",
				"DOWNLOAD | xxx |  | Ready for files",
				"APPLY | xxx | step 1 | Preparing to Apply",
				"APPLY | xxx | step 1 - File:61 | Deleting Bundles",
				"APPLY | xxx | step 1 - File:62 | Deleting Bundles",
				"APPLY | xxx | step 1 - File:63 | Deleting Bundles",
				"APPLY | xxx | step 2 - File:60 | Installing Bundles",
				"APPLY | xxx | step 2 - File:61 | Installing Bundles",
				"APPLY | xxx | step 2 - File:62 | Installing Bundles",
				"APPLY | xxx | step 2 - File:63 | Installing Bundles",
				"APPLY | xxx | step 3 | Restarting device",
				"DONE"
		};

		/**
		 * call_number is not reset, so the new set is read from the current call count onward.
		 */
		public void setUpgradeStatusSet(String[] newset) {
			upgrade_status=newset;
		}

		@Override
		public String checkUpgradeStatus( CoreHWDevice device ) {
			invokedMethods.add("checkUpgradeStatus: " + call_number);
			delayFor(500);
			return (upgrade_status[call_number++]);
		}

		@Override
		public void sendFWExCommand( String devid, FWEXUpgradeCommand val, String version_to ) throws MpxInterimException {
			invokedMethods.add("sendFWExCommand: " + val);
			delayFor(500);
		}

		@Override
		public void waitOnReadyState( CoreHWDevice device, int count, int timeout ) {
			invokedMethods.add("waitOnReadyState: count=" + count + " timout=" + timeout);
			delayFor(500);
		}

		@Override
		public void prepareFileForDownload( String devid, String objid, TuningProperty timeoutObject ) throws MpxInterimException {
			invokedMethods.add("prepareFileForDownload: objid=" + objid);
			delayFor(500);
		}

		@Override
		public void createFileObject( CoreHWDevice device, String objid, String name, int size, CJTimeStamp fileTime ) {
			invokedMethods.add("createFileObject: objid=" + objid + " name=" + name);
			delayFor(1000);
		}

		@Override
		public int getFileSize( String devid, String objid ) {
			invokedMethods.add("getFileSize: objid" + objid);
			delayFor(500);
			// Always reports size 0.
			return (0);
		}


		@Override
		public byte[] readFile( final String deviceid, final String objid) throws CJException {
			invokedMethods.add("readFile: objid=" + objid.toUpperCase());
			delayFor(500);
			// Same bytes for any object id: a version line followed by two comma-separated entries
			// of name, version, number and restart flag.
			String test =		"6.00.000\r\n" +
								"501.manifest, 6.00.000, 60, no_restart\r\n" +
								"fwex.bundle, 1.02, 61, restart";
			return test.getBytes();
		}

		@Override
		public FileSegmentDownloaderImpl createFileDownloader( final CoreHWDevice device, final String objId, int maxSegs) throws ConnectionException {
			invokedMethods.add("createFileDownloader: objid=" + objId + " maxSegs=" + maxSegs);
			return (new FileSegmentDownloaderImpl() {
				// Only the first writeSegment on this downloader records the call and updates
				// versions; later segments just sleep.
				boolean write = true;

				@Override
				public void writeSegment(int writeOffset, int byteOffset, int writeSize, byte[] contents) {
					delayFor(500);
					if (write)
					{
						// FILE:99 sets the boot version from the driver's boot image and FILE:98
						// sets the main version and copies the device's serial attribute, so later
						// revision and serial reads reflect the download.
						if(objId.equals("FILE:99")) {
							bootVersion=getDriverVersion(device, 0);
						}
						if(objId.equals("FILE:98")) {
							mainVersion=getDriverVersion(device, 1);
							serialNumber=device.getAttribute(CoreNode.SERIAL_NUMBER);
						}
						invokedMethods.add("FileSegmentDownloader.writeSegment");
					}
					write = false;
				}
			});
		}

		// this fake answers product_type and ram_size without reading them from the field
		@Override
		public String getFieldValue( CoreNode node ) throws MpxInterimException {
			invokedMethods.add("getFieldValue: " + node.getReferenceName());
			delayFor(500);
			// Only product_type and ram_size get values; any other node yields null.
			if (node.getReferenceName().equals("product_type")) {
				return getCompatableProductType(node);
			} else if (node.getReferenceName().equals("ram_size")) {
				return "10";
			}
			return null;
		}

		protected String getCompatableProductType(CoreNode node) {
			try {
				// Takes the first space-separated compatible type; for example "501 502" yields
				// "501".
				CoreHWDevice device = (CoreBACnetHWDevice) node.findMyDevice();
				String compatibleTypes = DriverInfo.create(device).getCompatibleTypesValue();
				String[] types = compatibleTypes.trim().split(" ");
				if (types.length <= 0) return null;
				else return types[0].trim();
			}
			catch (CoreNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public int readSourceFileTankSize( java.lang.String devidstr ) throws CJException {
			invokedMethods.add("readSourceFileTankSize");
			delayFor(500);
			return fitSize;
		}

		/**
		 * Opens the driver zip named by the device's driver definition, finds the boot_image (type
		 * 0) or main_image filename and reads that type's version record from the S-record file.
		 */
		protected String getDriverVersion(CoreHWDevice device, int type) {
			InputStream inputStream = null;
			ZippedFile driverZip = null;
			try {
				File driverFile = CJFileType.driver.getHelper().createFileFromString(device.getDriver().getDefinitionName());
				driverZip = new ZippedFile(driverFile.getPath());
				String bootFileName = getDriverFileName(device, type == 0 ? "boot_image" : "main_image");
				if (bootFileName == null || bootFileName.equals(""))
					throw new Exception("Bail");
				inputStream = driverZip.getInputStream(bootFileName);
				SRecordManager srecordmanager = new SRecordManager(inputStream);
				SRecordManager.SRecordVersion newSVersion = srecordmanager.getVersionRecord(type);
				return (newSVersion.getFullVersion());
			} catch (Exception ex) {
				// Any failure keeps the current value, so a missing or unreadable driver leaves
				// the version unchanged.
				if(type == 0) return(bootVersion);
				else return(mainVersion);
			} finally {
				try {
					// Both resources are closed whether or not reading succeeded; close errors are
					// dropped.
					if (inputStream != null) inputStream.close();
					if (driverZip != null) driverZip.close();
				} catch (IOException ignored) {
				}
			}
		}

		protected static String getDriverFileName(CoreNode device, String type) throws CoreNotFoundException {
			// Only "main_executable" returns null when the firmware node lacks that child; other
			// types go straight to getChild.
			CoreNode firmwareNode = DriverInfo.create(device).getFirmwareNode();
			if (type.equals("main_executable")) {
				if (!firmwareNode.hasChild("main_executable")) return(null);
			}
			return firmwareNode.getChild(type).getChild("filename").getValueString();
		}

		public void delayFor(int delay) {
			if(noDelay) return;
			// The sleep holds this object's lock, so concurrent delays on one fake run one after
			// another; an interrupt ends the sleep early and is swallowed, which also clears the
			// thread's interrupt flag.
			synchronized (this) {
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException ignored) { }
			}
		}
	}
}

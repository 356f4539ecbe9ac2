/*
 * Performs a memory download to an extended BACnet controller, with downloadMemory_internal fixing
 * the order of steps: validate the device, load the index source file, optionally replace
 * firmware, write driver parameters, then push screen, equipment and index source files and record
 * the serial number. The firmware path checks the driver file against the controller's model name
 * and compares the versions read from the controller with those in the driver file. When they
 * differ, it writes the main image into a BACnet File object, cold starts the module and reads the
 * versions back. Source files are skipped when their download signature matches the entry in the
 * loaded index file, unless an override applies. One progress reporter is shared by all steps, and
 * its current stage is attached to every failure thrown.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.field.TouchViewSourceFile;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class BACnetExtendedDeviceUtilities extends BACnetDeviceUtilities
{

	private static final CJTrace trace = new CJTrace(BACnetExtendedDeviceUtilities.class);
	/**
	 * Same reporter handed to the superclass; kept here so stages and operations can be set
	 * directly.
	 */
	DownloadProgressReporter progress;

	public BACnetExtendedDeviceUtilities(Connection conn, DownloadProgressReporter progress)
	{
		super(new BACnetDeviceCommunications(conn), progress);
		this.progress = progress;

	}

	@Override
	public void downloadMemory(CoreNode node, NetworkResults.NodeResults nr) throws BACnetDownloadException
	{
		downloadMemory_internal(node, false, nr);
	}

	@Override
	public void downloadMemoryNoFirmware(CoreNode node) throws BACnetDownloadException
	{
		downloadMemory_internal(node, true, new NetworkResults.NodeResults());
	}

	/**
	 * The order matters: the index file must be loaded before any source file step because its
	 * signatures decide what is skipped, and noFirmware only drops the firmware step while every
	 * other step still runs.
	 */
	private void downloadMemory_internal(CoreNode node, boolean noFirmware, NetworkResults.NodeResults nr) throws BACnetDownloadException
	{
		final CoreHWDevice device;
		MpxPermissionHandler downloadPermissionHandler = new MpxPermissionHandler();

		device = validateMemoryDownload(node, progress, downloadPermissionHandler);
		final boolean downloadSourceFiles = downloadIncludesSourceFiles(device);

		IndexSourceFile ifile = null;
		if (downloadSourceFiles)
		{
			// Failures are ignored; if createIndexSourceFile throws, ifile stays null,
			// getCurrentSourceFileList then returns empty lists and every source file is treated
			// as changed.
			try
			{
				ifile = SourceFile.createIndexSourceFile(device);
				ifile.uploadFileContents(null, null);
			} catch (CJException ignore)
			{
			}
		}
		final CoreEquipmentNode driverNode = device.getDriver();

		if (!noFirmware)
			downloadfirmware(device, nr);
		if (downloadSourceFiles)
		{
			downloadDriverSourceFile(device);
		}
		downloadDriverParameters(device, nr);
		if (downloadSourceFiles)
		{
			progress.setStage(NetworkStage.DownloadScreenSourceFiles);
			// Program number 0 selects the device-level screen source files, both from
			// getSourceFiles() and from the index file.
			downloadSourceFiles(device, null, 0, getCurrentSourceFileList(ifile, 0));
		}
		downloadEquipments(device, driverNode, downloadSourceFiles, ifile);
		if (downloadSourceFiles)
		{
			progress.setStage(NetworkStage.DownloadIndexSourceFile);
			downloadIndexFile( device, downloadPermissionHandler);
		}

		// Serial number is read after all writes; a failure here is only logged and does not fail
		// the download.
		try
		{
			String serialNumber = getDeviceCommunication().getModuleSerialNumber(device.getDeviceId(false), (short)device.getSerialNumberIdentifier());
			device.setAttribute(CoreNode.SERIAL_NUMBER, serialNumber);
			device.getSession().commit();
		} catch (CJException e)
		{
			trace.error("Couldn't update device serial number in the database for device " + device.getDisplayName());
		}
		
		if (trace.detail) trace.info("Download complete");
	}

	
	@Override
	public void downloadEquipmentParameters(CoreEquipmentNode equipment) throws BACnetDownloadException
	{

	}

	
	/**
	 * Collects nodes marked downloaded and not momentary, skipping sub-access nodes and everything
	 * below them, and keeps write-last nodes apart so they can be sent at the end.
	 */
	private static class ParameterNodeWalker extends TreeWalker
	{
		List<CoreNode> lastNodes = new ArrayList<CoreNode>();
		List<CoreNode> parameterslist = new ArrayList<CoreNode>();

		public ParameterNodeWalker()
		{
			super(true);
		}

		@Override
		protected void process(CoreNode node) throws Exception
		{
			// Returning before walkChildrenList also prunes this node's whole subtree, because the
			// walk is non-recursive and only descends through the call below.
			if (node.isSubAccess())
				return;
			if (node.getIsDownloaded() && !node.getIsMomentary())
			{
				if (node.getWriteLast())
					lastNodes.add(node);
				else
					parameterslist.add(node);
			}
			walkChildrenList(node.getChildren()); //with non-recursive this needs to be called, but careful about being in the right session
		}

		/**
		 * Regular nodes come first, then write-last nodes, each group in walk order; e.g. visits
		 * A(write-last), B, C give [B, C, A].
		 */
		public List<CoreNode> getParameterslist()
		{
			List<CoreNode> finalList = new ArrayList<CoreNode>();
			finalList.addAll(parameterslist);
			finalList.addAll(lastNodes);
			return finalList;
		}
	}

	/**
	 * Applies instance overrides, walks the device as seen by a second session bound to the field
	 * data session, hands the collected nodes to downloadNow and waits on a request monitor with a
	 * limit of 50000.
	 */
	@Override
	public void downloadDriverParameters(CoreHWDevice device, NetworkResults.NodeResults nr) throws BACnetDownloadException
	{
		progress.beginOperation("Download Driver Parameters {$FOR_DEV}", NetworkStage.DownloadDriverParameters);
		InstanceOverride.setValues(device);
		// The overrides are committed before the second session is opened on the device's session.
		device.getSession().commit();

		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open(device.getSession());
			session.useFieldDataSession(); //associate node with field data session
			// The walk runs on the copy of the device in the new session, so the nodes given to
			// downloadNow belong to the session whose field data session performs the writes.
			CoreHWDevice fdevice = (CoreHWDevice)session.getCorrespondingCoreNode(device); //get device in new session
			ParameterNodeWalker walker = null;

			try
			{
				walker = new ParameterNodeWalker();
				walker.start(fdevice);
				List<CoreNode> parameterNodes = walker.getParameterslist();

				ServiceRequestCountMonitor monitor = new ServiceRequestCountMonitor();
				// The monitor is attached before downloadNow so that every request it issues is
				// counted.
				session.getFieldDataSession().setRequestMonitor(monitor);
				session.getFieldDataSession().downloadNow(parameterNodes);
				// An unfinished wait becomes a CJException, caught just below and mapped to a
				// failure detail like any communication error.
				boolean completed = monitor.waitForAllDone(50000);
				if (!completed) throw new CJException("Don't know why but requests did not complete.");

			} catch (TreeWalkerException e)
			{
				throw new BACnetDownloadException(progress.getStage(), NetworkFailureDetail.UnexpectedError, e);
			} catch (CJException ex)
			{
				NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(ex, NetworkFailureDetail.UnexpectedError);
				throw new BACnetDownloadException(progress.getStage(), failureDetail, ex);
			}
		} catch (CoreDatabaseException e)
		{
			// Only a failure to open or use the session maps to FailedToOpenDatabase; the finally
			// block closes the session on every path.
			throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, e);
		} finally
		{
			if (session != null) session.close();
		}
		progress.operationComplete();
	}
	
	
	@Override
	protected void checkPermissions(MpxPermissionHandler downloadPermissionHandler, CoreHWDevice device) throws MpxException
	{
		super.checkPermissions(downloadPermissionHandler, device);
	}
	
	/**
	 * Always reports the driver version as in sync.
	 */
	@Override
	public boolean driverVersionInSync(CoreBACnetEquipmentNode driverNode) throws CJException
	{
		return true;
	}
	
	@Override
	public int checkSystemStatus(CoreHWDevice device, boolean ignoreDeviceId) throws CJException
	{
		return super.checkSystemStatus(device, ignoreDeviceId);
	}

	@Override
	public void setTime(CoreHWDevice device)
	{
		super.setTime(device);
	}
	
	/**
	 * Scans the index file's program keys for an exact match; returns an empty immutable list when
	 * ifile is null or has no entry for the program, so callers must only read it.
	 */
	private List<SourceFile> getCurrentSourceFileList(IndexSourceFile ifile, int program)
	{
		List<SourceFile> indexSourceFiles = Collections.emptyList();
		if (ifile != null)
		{
			Set<Integer> programs = ifile.getSourceFiles().keySet();
			for (Integer key : programs)
			{
				if (key == program)
				{
					indexSourceFiles = ifile.getSourceFiles().get(key);
					break;
				}
			}
		}
	
		return indexSourceFiles;
	}
	
	/**
	 * Sends source files for each non-phantom equipment of node type 207, each in its own session,
	 * and returns how many were processed; other node types are passed over silently.
	 */
	private int downloadEquipments(CoreHWDevice device, CoreEquipmentNode driverNode, boolean downloadSource, IndexSourceFile ifile) throws MpxException
	{
		int count=0;
		List equipmentList = device.getEquipment(false);
		for (int i = 0; i < equipmentList.size(); i++)
		{
			CoreEquipmentNode equipment = (CoreEquipmentNode)equipmentList.get(i);
			CoreDataSession session = null;
			if (equipment.getNodeType() == 207)
			{
				if (equipment.isPhantom())
				{
					if (trace.general)
						trace.info("Skipping over phantom equipment: " + equipment);
				}
				else
				{
					try
					{
						session = CoreDataSession.open(device.getSession());
						// Program number is read from the equipment's copy in the new session and
						// used both to pick its source files and to find its index entries.
						CoreEquipmentNode myequip = (CoreEquipmentNode)session.getCorrespondingCoreNode(equipment);
						int number = myequip.getProgramNumber();
						if (downloadSource)
						{
							progress.setStage(NetworkStage.DownloadEquipmentSourceFiles);
							downloadSourceFiles(device, myequip, number, getCurrentSourceFileList(ifile, number));
						}
						count++;
					
						// Commits only if this equipment's session changed a node, then the
						// finally block closes it whether or not the commit ran.
						if (session.hasModifiedNode())
							session.commit();
					} catch (CoreDatabaseException e)
					{
						throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, e);
					} finally
						{
							if (session != null) session.close();
						}
					
				}
			}
		}
		if(trace.detail) trace.info("Download equipments complete");
		return count;

	}	
		
	/**
	 * True only when the memory download timestamp attribute exists and equals "-1"; a missing
	 * attribute or any other value gives false.
	 */
	private boolean forceFirmwareDownload(CoreHWDevice device)
	{
		if (!device.hasAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP))
			return false;
		//Checks if memory timestamp is set to "always" which is "-1"
		if (device.getAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, "111").equals("-1"))
			return true;
		
		return false;
	}

	/**
	 * Firmware is written if either the firmware or the application version differs, or the force
	 * flag is set; e.g. controller "2.1"/"5.0" against file "2.1"/"5.1" triggers a download
	 * because the application versions differ.
	 */
	public void downloadfirmware(CoreHWDevice device, NetworkResults.NodeResults nr) throws BACnetDownloadException
	{
		if (trace.general)
		{
			trace.info("Download firmware started");
		}
		String version = "1.0";
		String ap_version = "1.0";
		String newVersion = getFileFirmwareRevision(device);
		String newApVersion = getFileApplicationSoftwareRevision(device);
		String devid = device.getDeviceId(false);
		String driverName = device.getDriver().getDefinitionName();	
		progress.beginOperation("Validate Driver File{$FOR_DEV}");
		progress.setStage(NetworkStage.ValidateDriverFile);
		// Runs before any version read, so a driver built for another model stops the download
		// before the controller is touched.
		validateDriverFile(device);
		try
		{
			//Checks controller firmware rev
			version = getBACnetFirmwareRevision(device);
			ap_version = getBACnetApplicationVersion(device);
		} catch (CJException ex)
		{
			throw new BACnetDownloadException(progress.getStage(), NetworkFailureDetail.FailedToGetControllerVersion, ex);
		}
		boolean forceFirmware = forceFirmwareDownload(device);
	
		//Download firmware if new firmware rev exists, or ap version exists, or force flag is set to always
		if (!newVersion.equals(version) || !newApVersion.equals(ap_version) || forceFirmware)
		{
			downloadFirmwareMain_internal(device, driverName, newVersion, newApVersion);
			// nr may be null; results are recorded only when firmware was actually written.
			if (nr != null)
			{
				nr.setOldVersion(constructVersionString(version, ap_version));
				nr.setNewVersion(constructVersionString(newVersion, newApVersion));
				nr.setForceFirmware(forceFirmware);

			}
			try
			{
				// Binding information is refreshed after a firmware write; a failure is only
				// logged.
				getDeviceCommunication().updateBindingInformationAfterDownload(devid);
			} catch (CJException ex)
			{
				trace.error("Couldn't update device binding information for device " + device.getDisplayName());
			}
		}
		
		writeExtraFilesRequired(device, driverName);		
		if (trace.general)
		{
			trace.info("Download firmware complete");
		}
	}
	

	private void writeExtraFilesRequired(CoreHWDevice device, String driverName) throws MpxException
	{
		boolean checkVersion = true;
	}

	/**
	 * Opens the driver zip, finds the named entry and reads it whole into memory; a missing entry
	 * gives MissingFile and read errors give BadDriver, and both the stream and the zip are closed
	 * in the finally block.
	 */
	private byte[] extractFirmwareFileImage(String driverName, String filename) throws MpxException
	{
		InputStream inputStream = null;
		ZippedFile driverZip = null;

		try
		{
			File driverFile = getDriverFile(driverName);
			// We now have the Driver path
			// Get contents of zipped file
			driverZip = new ZippedFile(driverFile.getPath());

			if (trace.general)
				trace.info("Download -- locating image file");
			final ZipEntry ze = driverZip.getEntry(filename);
			if (ze == null)
			{
				throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, filename);
			}
			// Only the starting buffer size comes from this length; readImageFile reads until end
			// of stream.
			long length = ze.getSize();
			try
			{
				inputStream = driverZip.getInputStream(ze);
			} catch (IOException e)
			{
				String msg = "ERROR: File not contained in driver file: " + filename;
				if (trace.general)
					trace.error(msg, e);
				if (isCriticalStep(""))
					throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
				else
					return null;
			}
			
			if (trace.general)
				trace.info("Download -- creating image file");
			byte[] image = readImageFile(inputStream, length);
			return image;
		} catch (IOException e)
		{
			String msg = "ERROR: Image could not be created for: " + filename;
			if (trace.general)
				trace.error(msg, e);
			throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
		} finally
		{
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(driverZip);
		}

	}

	/**
	 * Requires a CoreBACnetHWDevice. Takes the image file name, segment size and File object
	 * number from the driver, writes the size and then the image segments, cold starts, waits for
	 * the ready state and checks the new versions.
	 */
	private void downloadFirmwareMain_internal(CoreHWDevice device, String driverName,String newVersion, String newApVersion)
			throws MpxException
	{
		String oldVersion = "";
		if (!(device instanceof CoreBACnetHWDevice))
		{
			trace.error("Device " + device + " provided for download of firmware is not " +
						"of type CoreBACnetHWDevice as expected.  Given " + device.getClass());
			throw new MpxException(NetworkStage.DownloadFirmware, NetworkFailureDetail.DownloadNotPermitted);
		}
		final CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice)device;
		try
		{
			String firmwareFileName = DriverInfo.create(bdevice).getDriverMainFileName();
			int segmentSize = bdevice.getDriverFileSegmentSize("main_image");
			
			if (firmwareFileName == null || firmwareFileName.equals(""))
				throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName + ". Element 'filename' not specified in Driver XML under the 'driver_info/main_image' section.");

			int instance;
			
			try
			{
				// Any exception here, not only a missing element, is reported as a missing
				// file_number in the driver.
				instance = bdevice.getMainFileNumber();
			}
			catch (Exception ex) 
			{
				// throw a more verbose exception
				throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName + ". Element 'file_number' is not specified in Driver XML under 'driver_info/main_image' section.");
			}
			// The target object id is the display form of a BACnet File object with the driver's
			// file number as instance.
			String objid = BACnet.intToDisplayString(BACnet.makeObjid(BACnet.OBJTYPE_FILE, instance));
			String devid = device.getDeviceId(false);

			byte[] image = extractFirmwareFileImage(driverName, firmwareFileName);
			
			
			progress.beginOperation("Download Firmware{$FOR_DEV}. Replacing version " + oldVersion + " with version " + newVersion, NetworkStage.DownloadFirmware);
			try
			{
				// The File object's size is set to the image length before the segments are
				// written.
				getDeviceCommunication().writeFileSize(devid, objid, image.length);
			} catch (MpxInterimException e)
			{
				throw new MpxException(progress.getStage(), e.getDetail(), e.getCause());
			}
			getDeviceCommunication().writeFileObject(image, device, objid, segmentSize, progress);

			// Cold start and the wait for the ready state must finish before
			// verifyFirmwareVersion, since the versions are read from the restarted module.
			coldStartModule(device, getColdStartPassword(device));
			try
			{
				getDeviceCommunication().waitOnReadyState(device, 1, getColdStartTimeout(device));
			} catch (MpxInterimException e)
			{
				throw new MpxException(progress.getStage(), e.getDetail(), e.getCause());
			}
	
			verifyFirmwareVersion(device, newVersion, newApVersion);
			progress.operationComplete();

			if (trace.general)
			{
				trace.info("Download Firmware Complete");
			}
		} catch (CoreNotFoundException e)
		{
			String msg = "Did not download to firmware due to driver XML not in correct format.";
			if (trace.general)
				trace.error(msg, e);
			if (isCriticalStep(""))
			{
				e.addInfo("Firmware file is not in the correct format");
				throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
			}
		}
	}
	
	/**
	 * Joins firmware and application versions for reports; e.g. ("2.1", "5.0") gives "2.1 (5.0)".
	 */
	private String constructVersionString(String version, String ap_version)
	{
		return version + " (" + ap_version + ")";
	}
	
	/**
	 * Reads both versions back from the device; a mismatch throws FailedToUpdateControllerVersion
	 * with the read and expected values, and a communication failure gives
	 * InvalidControllerVersionAfterDownload.
	 */
	private void verifyFirmwareVersion(CoreHWDevice device, String newVersion, String newApVersion) throws MpxException
	{
		try
		{
			String version = getDeviceCommunication()
								.getBACnetFirmwareRevision(device.getDeviceId(false), device.getDeviceId(false));
			if (!version.equals(newVersion))
				throw new MpxException(progress.getStage(), 
										NetworkFailureDetail.FailedToUpdateControllerVersion, 
										new String[]{version, newVersion});
			
			String ap_version = getDeviceCommunication()
									.getBACnetApplicationVersion(device.getDeviceId(false), device.getDeviceId(false));
			if (!ap_version.equals(newApVersion))
			{
				throw new MpxException(progress.getStage(), 
										NetworkFailureDetail.FailedToUpdateControllerVersion, 
										new String[]{ap_version, newApVersion});
			}
		} catch (CJException ex)
		{
			throw new MpxException(progress.getStage(), 
									NetworkFailureDetail.InvalidControllerVersionAfterDownload, 
									constructVersionString(newVersion, newApVersion));
		}
	}

	/**
	 * Returns true if this step in the firmware download process is a "critical" step.
	 * 
	 * Critical steps are any things that would require a file read.  If a file cannot
	 * be read in the Driver file, then the download stops with a message describing the problem.
	 * 
	 * Currently every step is treated as critical.
	 */
	private boolean isCriticalStep(String moduleVersion)
	{
		return true;
	}	
	
	/**
	 * Casts without a check; its only caller runs after downloadFirmwareMain_internal has
	 * confirmed the device type.
	 */
	private String getColdStartPassword(CoreHWDevice device)
	{
		return ((CoreBACnetHWDevice)device).getColdStartPassword();
	}	
	
	/**
	 * Same request as coldStartModule but with reinit code 1 and the warm start timeout; the cause
	 * of a failure is not kept in the thrown exception.
	 */
	@Override
	public void warmStartModule(CoreHWDevice device, String password) throws MpxException
	{
		int warmstartDelay = getWarmStartTimeout(device);

		try
		{
			if (trace.verbose)
				trace.info("WarmStarting " + device);
			getDeviceCommunication().reinitModule(device.getDeviceId(false), 1, warmstartDelay, password);
		} catch (CJException e)
		{
			throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToWarmStart);
		}

	}
	
	@Override
	public void coldStartModule(CoreHWDevice device, String password) throws MpxException
	{
		int shortDelay = getColdStartTimeout(device);
		try
		{
			if (trace.verbose)
				trace.info("ColdStarting " + device);
			getDeviceCommunication().reinitModule(device.getDeviceId(false), 0, shortDelay, password);
			// After the reinit request, waits on the module with the same timeout so callers do
			// not talk to it mid-restart.
			getDeviceCommunication().waitOnModule(device.getDeviceId(false), "8:-1", 112, new TuningProperty(shortDelay));
		} catch (CJException e)
		{
			throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToColdStart);
		}
	}

	/**
	 * Falls back to "0.0" when driver info is missing; any controller version other than "0.0"
	 * then differs and forces a firmware write.
	 */
	private String getFileFirmwareRevision(CoreHWDevice device)
	{
		try
		{
			return DriverInfo.create(device).getMainImageVersion();
		} catch (CoreNotFoundException e)
		{
			return "0.0";
		}
	}

	
	private String getFileApplicationSoftwareRevision(CoreHWDevice device)
	{
		try
		{
			return DriverInfo.create(device).getMainImageApplicationVersion();
		} catch (CoreNotFoundException e)
		{
			return "0.0";
		}
	}
	
	/**
	 * The driver's main image product type must be non-empty and equal the model name read from
	 * the controller, otherwise WrongDriverForController is thrown.
	 */
	private void validateDriverFile(CoreHWDevice device) throws BACnetDownloadException
	{
		try
		{
			String str_product_type = DriverInfo.create(device).getMainImageProductType();
			
			if (str_product_type == null || str_product_type.isEmpty())
				throw new BACnetDownloadException(progress.getStage(), NetworkFailureDetail.WrongDriverForController);
			
			String model_name = getDeviceCommunication().getBACnetModelName(device.getDeviceId(false));
			if (!str_product_type.equals(model_name))
				throw new BACnetDownloadException(progress.getStage(), NetworkFailureDetail.WrongDriverForController);
					
		}
		catch (CJException e)
		{
			NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e, NetworkFailureDetail.UnexpectedError);
			throw new BACnetDownloadException(progress.getStage(), failureDetail, e);
		}
	}
	
	@Override
	public void verifyEquipments(CoreBACnetHWDevice device) throws MpxException
	{

	}

	/**
	 * Reads in chunks of at most 10 KiB until end of stream; e.g. length 25000 gives 10240-byte
	 * chunks, length 500 gives 500-byte chunks. A buffer error is rethrown as IOException, which
	 * extractFirmwareFileImage maps to BadDriver.
	 */
	private byte[] readImageFile(InputStream in, long length) throws IOException
	{
		final int startlen = (int)Math.min(length, 10 * 1024);
		ASNBuffer dataBuffer = new ASNBuffer(startlen);
		byte[] chunk;
		try
		{
			chunk = new byte[startlen];
			while (true)
			{
				int readin = in.read(chunk);
				if (readin == -1)
					break;
				try
				{
					dataBuffer.writeBytes_fast(chunk, 0, readin);
				} catch (CommException e)
				{
					throw new IOException(e);
				}
			}
		} finally
		{
			in.close();
		}
		return dataBuffer.getData();
	}

	/**
	 * Linear search by BACnet instance number; null means the file is absent from the index and
	 * will be downloaded.
	 */
	private SourceFile getThisSourceFile(List<SourceFile> indexSourceFiles, int instance)
	{
		for (SourceFile sf : indexSourceFiles)
		{
			if (sf.getBACnetInstanceNumber() == instance)
			{
				return sf;
			}
		}
		return null;
	}

	/**
	 * Writes the modification date only when a timestamp is given; a failure is printed and the
	 * download continues.
	 */
	@Override
	protected void endOfSourceFileDownload(CoreHWDevice device, SourceFile sourceFile, CJTimeStamp fieldTimeStamp) throws MpxException
	{
		final int objectInstance = sourceFile.getBACnetInstanceNumber();
		final String objid = "File:" + objectInstance;
		final String devid = device.getDeviceId(false);
		if (fieldTimeStamp != null)
		{
			try
			{
				getDeviceCommunication().writeModificationDate(devid, objid, fieldTimeStamp);
			} catch (MpxInterimException e)
			{
				System.out.println("Writing to Modification_Date failed for " + objid + ".  This will probably result in mismatch banner messages until fixed in firmware. " + e.getDetail());
			}
		}
	}

	/**
	 * Writes the size twice, zero then the real size, and turns each interim failure into an
	 * MpxException carrying the current stage.
	 */
	@Override
	protected void prepareForSourceFileDownload(CoreHWDevice device, SourceFile sourceFile, int size, CJTimeStamp fieldTimeStamp) throws MpxException
	{
		final int objectInstance = sourceFile.getBACnetInstanceNumber();
		final String objid = "File:" + objectInstance;
		final String devid = device.getDeviceId(false);
		// clear size before writing, so firmware will wipe out old buffer contents
		try
		{
			getDeviceCommunication().writeFileSize(devid, objid, 0);
		} catch (MpxInterimException e)
		{
			throw new MpxException(progress.getStage(), e.getDetail(), e.getCause());
		}
		// now send the real info
		try
		{
			getDeviceCommunication().writeFileSize(devid, objid, size);
		} catch (MpxInterimException e)
		{
			throw new MpxException(progress.getStage(), e.getDetail(), e.getCause());
		}
	}	
	
	/**
	 * A file is downloaded when the version check is overridden by the product property or the
	 * force flag, when the index has no entry for its instance, or when the signatures differ;
	 * driver source files are skipped here.
	 */
	private void downloadSourceFiles(CoreHWDevice device, CoreNode equipment, int programNumber, List<SourceFile> indexSourceFiles) throws MpxException
	{
		// by default, we default to version checking index file contents if present
		boolean overrideVersionCheck = CJProduct.getBooleanProperty("download.extended.source.overrideversion",false);
		
		boolean alwaysDownloadSource = forceFirmwareDownload(device);
		if (alwaysDownloadSource)
		{
			overrideVersionCheck = true;		// force source file download
		}
		List<SourceFile> sourceFilesForProgram = getSourceFiles().get(programNumber);
		if (sourceFilesForProgram != null)
		{
			for (SourceFile sourceFile : sourceFilesForProgram)
			{
				if (sourceFile.getType() == SourceFile.Type.DRIVER)
					continue;
				SourceFile indexVersionSF	= getThisSourceFile(indexSourceFiles, sourceFile.getBACnetInstanceNumber());
				if (overrideVersionCheck || indexVersionSF == null || !indexVersionSF.getDownloadSignature().equals(sourceFile.getDownloadSignature()))
					downloadUserFile(device, equipment, sourceFile);

				// The TouchView access specifier file is rewritten even when its source file was
				// skipped by the signature check.
				if (sourceFile.getType() == SourceFile.Type.TOUCHVIEW)
				{
					List<String> accessSpecifiers = ((TouchViewSourceFile)sourceFile).getAccessSpecifiers();
					downloadFile41(device, accessSpecifiers);
				}
			}
		}
	}
		
	/**
	 * Writes the access specifiers one per line to a temporary file, reads it back as bytes,
	 * creates FILE:41 on the device with that length and writes the data with segment size 0. The
	 * temporary file is only removed when the JVM exits.
	 */
	private void downloadFile41(CoreHWDevice device, List<String> accessSpecifiers) throws MpxException
	{
		PrintWriter out = null;
		try
		{
			File tmpFile = File.createTempFile("file41",".txt",null);
			tmpFile.deleteOnExit();
			out = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile)));
			for (String accessSpec : accessSpecifiers)
			{
				out.println(accessSpec);
			}
			out.flush();

			byte[] data = CJIoUtils.getFileContentsAsByteArray(tmpFile);
			createFile(device, "FILE:41", "TOUCHVIEW", data.length, null);
			getDeviceCommunication().writeFileObject(data, device, "FILE:41", 0, progress);
				
		} catch (IOException e)
		{
			throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, device.getScreenFileName(), e);
		} finally
		{
			if (out != null) out.close();
		}
	}

	/**
	 * Falls back to 30 * 1000 = 30000 when driver info is missing; getWarmStartTimeout uses the
	 * same fallback.
	 */
	private int getColdStartTimeout(CoreHWDevice device)
	{
		try
		{
			return DriverInfo.create(device).getColdStartTimeout();
		} catch (CoreNotFoundException e)
		{
			return 30 * 1000;
		}
	}

	private int getWarmStartTimeout(CoreHWDevice device)
	{
		try
		{
			return DriverInfo.create(device).getWarmStartTimeout();
		} catch (CoreNotFoundException e)
		{
			return 30 * 1000;
		}
	}

	
	/**
	 * Progress total comes from the collector over the cached source files; a preparation failure
	 * maps to FailedToPrepareMany.
	 */
	@Override
	protected int calculateOperations(CoreHWDevice device, String devid, boolean downloadSourceFiles) throws MpxException
	{
		try
		{
			BACnetExtendedProgressOperationCollector downloadProgressCalculator;
			downloadProgressCalculator = new BACnetExtendedProgressOperationCollector(devid, device, getSourceFiles(), downloadSourceFiles, true);
			final int sourceOperations = downloadProgressCalculator.collectTotalProgressOperations();
			return sourceOperations;
		} catch (CJException e)
		{
			throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepareMany, e);
		}
	}
	

 
}

package com.callazo.green.core.gcp;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetMemoryContainer;
import com.callazo.green.comm.cmnet.service.CMnetReportStatusContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.Core;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

/**
 * Wraps the comm-service calls a CMnet download makes to one device: status, memory, parameters,
 * download end, zap and time set. The service and the DOSYNC timeout come from the connection
 * once, at construction, and every synchronous request below reuses them.
 */
public class Exec6DeviceUtilities
{

	private static final CJTrace trace = new CJTrace(Exec6DeviceUtilities.class);
	private Service commService;
	private TuningParameter doSyncTimeout;
	private DownloadProgressReporter progress;

	/**
	 * Class constructor.
	 * @param connection the connection used for downloads
	 */
	public Exec6DeviceUtilities(Connection connection, DownloadProgressReporter progress)
	{
		this.commService = connection.getClientService();
		this.doSyncTimeout = connection.getTuningParameter(TuningParameter.DOSYNC);

		this.progress = progress;
	}

	/**
	 * Create an S19 file from the given device for downloading to a CMnet device.
	 * @param device the device to download the S19 file to
	 * @throws DownloadTaskException if an error was encountered
	 */
	public void downloadMemory(CoreNode device)
		throws DownloadTaskException, IllegalNetworkTaskException
	{
		// Both start null so a failed status request can be told apart from a device that answered
		// without a status.
		String status = null;
		CmnetAddressInfo addr = null;

		// Every DownloadTaskException built here takes progress.getStage(), so the stage must be
		// set before any check that can fail.
		progress.setStage(NetworkStage.ValidateDownload);

		// Check that we actually have a CMnet device - if not, throw exception
		if (!(device instanceof CoreHWDevice))
			throw new IllegalNetworkTaskException("Given node \""+device+"\" is not a device object");

		// Create an instance to interoperate with old memory download code
		InteropMemDownload dl = InteropMemDownload.getInstance();

		// Init interop'd memory download code
		try
		{
			// The interop code must be initialised before the status request and before any ARG or
			// S19 file is written; an init failure is reported as UnexpectedError.
			dl.init();
		}
		catch (FbLinkException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.UnexpectedError, e);
		}

		//
		//
		// Begin getting info from cmnet device, if we can't connect then throw ControllerFailedToRespond exception
		//
		try
		{
			status = null;
			addr = getSGMP(device);
			// A CommException from here means the controller did not answer; a null return means
			// it answered but gave no usable status.
			status = linkStatusRequest(addr);
		}
		catch(CommException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
		
		// if we still do not have status, then throw NoControllerStatus
		if (status == null)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.NoControllerStatus);
		}

		//
		// If we do have status, but it still is not downloadable, then we will stop here and log the fact.
		//
		if(CMnetReportStatusContainer.isNonDownloadableDevice(status))
		{
			if(trace.general)
				trace.info("Device " + device + " is not MEMORY downloadable so we stop here.");
			// A device that reports itself non-downloadable ends the method quietly, with no
			// exception and no files written.
			return;
		}

		// If we have too many equipments, then throw TooManyPrograms
		List fbnodes = ((CoreHWDevice)device).getEquipment();
		if(trace.general)
		{
			trace.info("Found " + fbnodes.size() + " equipments under device " + device);
		}

		// More than 60 equipments under the device fails the download; the count and the limit go
		// into the failure message, e.g. {"61", "60"}.
		if(fbnodes.size() > 60)		// maximum number of programs per device
		{
			String[] limits = { String.valueOf(fbnodes.size()), "60" };
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.TooManyPrograms, limits);
		}


		//
		//
		// Begin writing out all arg files
		//
		//
		progress.setStage(NetworkStage.ValidateSourceFiles);

		File myfile = Core.getSystemDirectory();
		// The ARG and S19 files sit in the m68 folder under the system directory. The path keeps
		// its trailing separator, because the log path further down is formed by plain
		// concatenation.
		String sourcePath = myfile.getAbsolutePath() + File.separator + "m68" + File.separator;
		if(trace.detail)
		{
			trace.info("Source Path = " + sourcePath);
		}


		// The reference name is the base name for the ARG, S19 and log files.
		String filename = device.getReferenceName();

		// Stays null when the device has no SCREENFILE attribute, and is passed to createArgFile
		// as null in that case.
		String screenFile = null;

		if(device.hasAttribute(CoreNodeConstants.SCREENFILE))
		{
			screenFile = device.getAttribute(CoreNodeConstants.SCREENFILE, "");
			if(trace.detail)
			{
				trace.info("Screen file=" + screenFile);
			}
		}

		//
		// Before we create an ARG file, clear out any files with this name that are already
		// in the directory.
		//
		dl.clearFiles(sourcePath, filename);


		//
		// We have a ref name and a site gateway and module now (at least), so let's create an ARG File.
		//
		try
		{
			dl.createArgFile(filename, sourcePath, fbnodes, status, screenFile);
			if(trace.verbose)
				trace.info("Created ARG file " + filename);
		}
		catch (FbLinkException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, "ARG", e);
		}


		// The S19 build reads the ARG file just written, so this order must hold.
		createS19File(dl, sourcePath, filename);

		//
		// S19 File creation is done, all we need to do is tell the CMnet controller to complete
		// the download.
		//
		progress.beginOperation("Downloading Memory to \"" + device.getDisplayPath() + "\"", NetworkStage.DownloadCMnetMemory);
		// This reaches the controller only after the S19 file has been confirmed to exist on disk.
		downloadMemoryRequest(device, addr, sourcePath, filename);
		progress.operationComplete();
	}


	/**
	 * Builds the S19 file from the ARG file, then checks that it really landed on disk. A build
	 * that returns without error can still leave no file, so the failure points at filename.log. A
	 * build error is reported with the "ARG" tag.
	 */
	protected void createS19File(InteropMemDownload dl, String sourcePath, String filename)
			throws DownloadTaskException
	{
		//
		// Build the S19 file to download.
		//
		try
		{
			dl.createS19File(filename, sourcePath);
			if(trace.verbose)
				trace.info("Created S19 file " + filename);
		}
		catch (FbLinkException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, "ARG", e);
		}


		//
		// Check that an S19 file was actually created.  If it wasn't, fail the download and
		// point at the log file.
		//
		File s19file = new File(sourcePath, filename + ".s19");
		// With filename "dev1" this checks sourcePath/dev1.s19 and names sourcePath + "dev1.log"
		// in the failure.
		if (!s19file.exists())
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.MissingFileWithLog,
					new String[]{"S19", sourcePath + filename + ".log"});
		}
	}


	/**
	 * A public method to complete the memory download.  This is meant to be called outside the celldownload code
	 * after ALL of the memory in the site has been downloaded.
	 * @param device CoreNode of a cmnet device
	 * @throws DownloadTaskException can be thrown if there is an error sending the commands
	 */
	public void downloadMemoryEnd(CoreNode device)
			throws DownloadTaskException
	{
		CmnetAddressInfo addr;
		
		addr = getSGMP(device);

		// Only node type 305 gets its gateway address set before the module is zapped.
		if (device.getNodeType() == 305)
		{
			//Set the address of the gateway device
			setGCMRequest(device);
		}

		if(trace.verbose)
			trace.info("Before final zap of module");
		// The zap goes out before the time set, so the time is set on the module after the reset.
		progress.setStage(NetworkStage.WarmStartModule);
		zapModule(addr);

		if(trace.verbose)
			trace.info("Set time on module");
		progress.setStage(NetworkStage.TimeSyncModule);
		setModuleTime(device, addr);

		if(trace.detail)
			trace.info("Download Memory End complete");
	}


	private void setModuleTime(CoreNode device, CmnetAddressInfo addr) throws DownloadTaskException
	{
		CoreSiteNode mySite;
		try
		{
			// A node with no site fails as SiteNotFound; the site supplies the time zone and the
			// DST flag.
			mySite = (CoreSiteNode) device.findMySite();
			// Get this sites timezone.
			TimeZone timezone = mySite.getTimeZoneForSite();
			boolean useDST = mySite.getUseDSTForSite();
			setTimeRequest(addr, timezone, useDST);
		}
		catch (CoreNotFoundException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.SiteNotFound, e);
		}
	}

	/**
	 * A method to reset the cmnet module.
	 */
	public void zapModule(CmnetAddressInfo addr)
			throws DownloadTaskException
	{

		zapModuleRequest(addr);

	}


	/**
	 * Complete the download process to the given device node (MUST be a device).
	 * @param device the device to complete the download to
	 * @throws DownloadTaskException if an error was encountered
	 */
	public void downloadEnd(CoreNode device)
		throws DownloadTaskException
	{
		// Get Addressing Information for this device node
		CmnetAddressInfo addrInfo = getSGMP(device);

		// Finish the download to the device.
		downloadEndRequest(addrInfo);
	}

	/**
	 * Download the device parameters to the given device
	 * @param device the device to download parameters to
	 * @throws DownloadTaskException if an error was encountered
	 */
	public void downloadDriverParameters(CoreNode device)
		throws DownloadTaskException
	{
		progress.beginOperation("Downloading driver parameters", NetworkStage.DownloadDriverParameters);

		// A session that has a field data session is refused before any address lookup or write.
		if (device.getSession().getFieldDataSession() != null)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
		}
		// Get Addressing Information for this device node
		CmnetAddressInfo addrInfo = getSGMP(device);
		// Program 15 in the address targets the driver parameters rather than one equipment
		// program.
		addrInfo.program = 0x0F; // hack, setting program number to 15 to program driver.

		//
		// Check the IP address for this device type.
		//
		if (device.getNodeType() == 305)
		{
			//
			// If we can't get the IP parameters then we need to fail here.
			//
			if (!verifyIPParameters(device))
			{
				throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.BadCmnetIPAddress);
			}
		}

		if(trace.detail)
		{
			trace.info("Downloading driver parameters to " + device + " (" + addrInfo.site + "," + addrInfo.gateway + "," + addrInfo.module + "). ");
		}

		// The segment size may be overridden by the cmnet.parameter.segmentsize property.
		int segmentSize = Core.getIntProperty("cmnet.parameter.segmentsize", 32);
		if (trace.general) trace.info("Segment size for parameter download is: " + segmentSize);

		CMnetBuffer buffer = null;

		//
		// Create buffer containing parameter contents and write to controller.
		//
		try
		{
			// Create a buffer containing the device parameters to download, then download it to the controller
			buffer = createParameterBuffer(device.getChild("driver"));
		}
		catch(CJException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.CorruptParameters, e);
		}

		writeParametersRequest(device, addrInfo, buffer, segmentSize);

		if(trace.detail)
			trace.info("Download Driver parameters complete");
		progress.operationComplete();
	}



	/**
	 * Returns false only when the processor is a CMnetClientRequestProcessor, the connection is
	 * IP, use_default_ip is off, and all four custom IP octets read as 0. Every other path returns
	 * true, including any exception while reading the node tree.
	 */
	private boolean verifyIPParameters(CoreNode device)
	{
		try
		{
			RequestProcessor processor = commService.getRequestProcessor();

			//
			// We only want to do this if we have a CMnetClientRequestProcessor.
			//
			if (!(processor instanceof CMnetClientRequestProcessor))
			{
				return true;
			}
			//
			// We also need to say that we only want to do this if we have an IP Connection
			//
			if (!((CMnetClientRequestProcessor) processor).isIPConnection())
			{
				return true;
			}

			//
			//
			// If we have "Use default IP address" checked, then we should be allowed to download
			// parameters via broadcast.
			//
			boolean useDefault = device.getChild("driver").getChild("device").getChild("use_default_ip").getBooleanAttribute(CoreNode.VALUE, false);
			if (useDefault)
			{
				return true;
			}

			//
			// If the request processor is valid, we try and get the ip parameters
			// from the device parameters device node.  If they are "0.0.0.0" then we should
			// return false.
			//
			CoreNode netNumbers = device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");
			byte[] ipAddress = new byte[4];
			// The bytes are stored from ip3 down to ip0; only the all-zero test uses them, so the
			// order does not change the result.
			ipAddress[0] = (byte) netNumbers.getChild("cstm").getChild("ip3").getIntAttribute(CoreNode.VALUE, 0);
			ipAddress[1] = (byte) netNumbers.getChild("cstm").getChild("ip2").getIntAttribute(CoreNode.VALUE, 0);
			ipAddress[2] = (byte) netNumbers.getChild("cstm").getChild("ip1").getIntAttribute(CoreNode.VALUE, 0);
			ipAddress[3] = (byte) netNumbers.getChild("cstm").getChild("ip0").getIntAttribute(CoreNode.VALUE, 0);

			//
			// If the ipAddress == 0.0.0.0 then return false.
			//
			if (ipAddress[0] != 0 || ipAddress[1] != 0 || ipAddress[2] != 0 || ipAddress[3] != 0)
				return true;
			else
				return false;
		}
		//
		// If the IP parameters can't be read, log it and allow the download.
		//
		catch (Exception e)
		{
			if (trace.general)
			{
				trace.error("I can't verify the IP parameters for " + device + ".  If this is a 'generic' driver than this is probably an OK message. ");
			}
		}
		return true;
	}

	/**
	 * Download Device Parameters to the given equipment node.
	 * @param equipment the target to download parameters
	 * @throws DownloadTaskException if an error was encountered
	 * @throws IllegalNetworkTaskException thrown if the target not of type CEQU
	 */
	public void downloadEquipmentParameters(CoreNode equipment)
			throws DownloadTaskException, IllegalNetworkTaskException
	{
		progress.beginOperation("Downloading driver parameters", NetworkStage.DownloadEquipmentParameters);


		if (equipment.getSession().getFieldDataSession() != null)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
		}

		// check that the node is a cequ.
		if (equipment.getNodeType() != 302)
		{
			if(trace.general)
				trace.info("Can't download parameters to " + equipment.getFullPath());
			throw new IllegalNetworkTaskException("Can't download parameters to "+equipment+".  This node must be of type 'CEQU'. ");
		}


		// Get Addressing Information for this device node
		CmnetAddressInfo addrInfo = getSGMP(equipment);

		// Log that we're about to write the parameters.
		if(trace.detail)
		{
			trace.info("Downloading parameters to " + equipment + " (" + addrInfo.site + "," + addrInfo.gateway + "," + addrInfo.module + "," + addrInfo.program + "). ");
		}

		// Equipment downloads always use 32 here; the cmnet.parameter.segmentsize property is not
		// read on this path.
		int segmentSize = 32;
		CMnetBuffer buffer = null;

		//
		// Create buffer containing parameter contents and write to controller.
		//
		try
		{
			// Create a buffer containing the device parameters to download, then download it to the controller
			buffer = createParameterBuffer(equipment);
		}
		catch(CJException e)
		{
			String displayPath = equipment.getDisplayPath(LanguageManager.getSystemLocale());
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.CorruptParameters, displayPath, e);
		}

		writeParametersRequest(equipment, addrInfo, buffer, segmentSize);

		if(trace.detail)
			trace.info("Download complete");

		progress.operationComplete();
	}

	/**
	 * get the SGMP addresses for the device.
	 * @return the addressing information of the node
	 * @throws DownloadTaskException if the addressing information can't be found
	 */
	private CmnetAddressInfo getSGMP(CoreNode equipment)
		throws DownloadTaskException
	{
		try
		{
			CmnetAddressInfo addrInfo = new CmnetAddressInfo();
			equipment.getSGMP(addrInfo);
			return addrInfo;
		}
		catch(CoreNotFoundException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.BadCmnetAddressingInformation, e);
		}
	}


	/**
	 * Creates the parameter buffer to be downloaded.
	 * @param equipment the node to create the buffer for
	 * @throws CJException if an error was encountered
	 * @return CMnetBuffer the buffer that will be downloaded
	 */
	private CMnetBuffer createParameterBuffer(CoreNode equipment)
		throws CJException
	{
		try
		{
			// Retrieve file size from node property
			int size = equipment.getIntAttribute(CoreNode.PARFILESIZE);
			CMnetBuffer cmnetBuffer = new CMnetBuffer(size);

			//
			// Whether it is an equipment or a device we also write name etc
			//
			final int nodeType = equipment.getNodeType();
			String nodeID;

			//
			// For node type 306 the parent's reference name is used
			//
			if(nodeType == 306)
			{
				// Node type 306 has no name of its own in the header, so its parent's name is
				// used.
				nodeID = equipment.getParent().getReferenceName();
			}
			else
			{
				nodeID = equipment.getReferenceName();
			}

			final byte[] nodeBytes = nodeID.getBytes();

			int charPos = 0;
			// A leading '#' is skipped. "#AB" gives "AB" plus six spaces, and names longer than 8
			// usable bytes are cut to 8. An empty nodeID throws here.
			if (nodeID.charAt(0) == '#')
			{
				charPos = 1;
			}
			for (int i = 0; i < 8; i++, charPos++)
			{
				if (charPos >= nodeBytes.length)
					cmnetBuffer.writeByte((byte)' ');  //blanks out those bytes in the file that are greater than nodeID.length
				else
					cmnetBuffer.writeByte(nodeBytes[charPos]);			//writes up through 8 bytes of the node name
			}

			// Each value is written at its own offset, so the walk order does not decide where
			// bytes land.
			GcpWalker.walkInstanceProperties(equipment, new makeParameterBufferCallback(cmnetBuffer));

			return cmnetBuffer;
		}
		catch(CJException e)
		{
			// Adds the node to the exception's info, then rethrows the same exception.
			e.addInfo("Can not make a parameter buffer for " + equipment);
			throw e;
		}
	}


	/**
	 * A callback from the GcpWalker for writing each walked node's parameter value into the buffer.
	 */
	private class makeParameterBufferCallback implements GcpWalker.NodeCallback
	{
		Buffer buffer;
		private makeParameterBufferCallback(Buffer buffer)
		{
			this.buffer = buffer;
		}

		@Override
		public void gcpNodeCallback(CoreNode node) throws CJException
		{
			// If node is undownloaded then skip it
			if(!node.getIsDownloaded())
				return;

			AccessSpecifier access = node.getAccess();

			// Check for an invalid access specifier
			if(access.isInvalid())
				throw new Exec6Exception("Access specifier for \"" + node.getFullPath() + "\" is invalid: " + access, 4907);

			// At this time, we are only dealing with AccessSpecifiers that use the ACCESS_METHOD_CMNET method
			if(access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_CMNET)
				return;

			// At this time, we are only dealing with AccessSpecifiers that use ACCESS_TYPE_PAR
			if(access.getTypeAsEnum() != AccessType.ACCESS_TYPE_PAR)
				return;

			int offset = access.getOffset();	//Offset into the file
			int size = access.getSize();		//Size of the file content
			Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();	// Encoding used to write the value
			// Reset the buffers cursor to the requested file offset
			buffer.setWriteCursor(offset);

			// Write the information to the buffer
			FileCoder coder = FileCoder.getCoder();
			coder.writeFile(node, buffer, size, encoding, "");
		}
	}




	protected void zapModuleRequest(CmnetAddressInfo addr) throws DownloadTaskException
	{
		CMnetContainer container = new CMnetContainer(addr.site, addr.gateway, addr.module, 0, 0, 0);

		if (commService == null)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid);
		}
		// The null check comes before the request is built; downloadEndRequest and
		// writeParametersRequest have no such check.
		CMnetServiceRequest request = new CMnetServiceRequest(120, 20, container, null);

		try
		{
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			String msg = "Request for ZAP failed" + " (" + addr.site + "," + addr.gateway + "," + addr.module + ")";
			if(trace.general)
				trace.error(msg, e);
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
	}

	protected void downloadEndRequest(CmnetAddressInfo addrInfo) throws DownloadTaskException
	{
		// Create the file container for the download end
		CMnetFileContainer container = new CMnetFileContainer(addrInfo.site, addrInfo.gateway, addrInfo.module, 0, 0, 0);
		// Asks the service to check the device status as part of the download-end request.
		container.setCheckStatus(true);

		CMnetServiceRequest request = new CMnetServiceRequest(109, 20, container, null);

		try
		{
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			String msg = "Failed to write download end" + " (" + addrInfo.site + "," + addrInfo.gateway + "," + addrInfo.module + ",0)";
			if(trace.general)
				trace.error(msg, e);
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
	}

	protected void setTimeRequest(CmnetAddressInfo addr, TimeZone timezone, boolean useDST) throws DownloadTaskException
	{
		try
		{
			// The time container carries only site and gateway; the module is used only in the log
			// message.
			CMnetTimeContainer container = new CMnetTimeContainer(addr.site, addr.gateway, timezone, useDST);

			if (commService == null)
			{
				throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid);
			}
			CMnetServiceRequest request = new CMnetServiceRequest(104, 20, container, null);

			commService.doSyncRequest(request, doSyncTimeout);

		}
		catch(CJException e)
		{
			String msg = "Failed to set time" + " (" + addr.site + "," + addr.gateway + "," + addr.module + ")";
			if(trace.general)
				trace.error(msg, e);
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
	}

	protected void writeParametersRequest(CoreNode node, CmnetAddressInfo addr, CMnetBuffer contents, int segmentSize)
			throws DownloadTaskException
	{
		ConnectionSession connSession = null;
		try
		{
			// The session is fetched first, so a bad connection fails before any container is
			// built. The session is wrapped so the transfer can reset it.
			connSession = ConnectionManager.getConnectionSession(node);
		}
		catch (ConnectionException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid, e);
		}

		// The file length is the full buffer size. Write-end is turned off, so ending the download
		// is left to downloadEnd.
		CMnetFileContainer container = new CMnetFileContainer(addr.site, addr.gateway, addr.module, addr.program, 0, contents.getBufferSize(), new ConnectionSessionResetImpl(connSession));
		container.setSegmentSize(segmentSize);
		container.setWriteEnd(false);
		container.setBuffer(contents);

		CMnetServiceRequest request = new CMnetServiceRequest(102, 20, container, null);

		try
		{
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			String msg = "Failed to write parameters to" + " (" + addr.site + "," + addr.gateway + "," + addr.module + "," + addr.program + "). ";
			if(trace.general)
				trace.error(msg, e);
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
	}

	protected void downloadMemoryRequest(CoreNode device, CmnetAddressInfo addr, String sourcePath, String filename)
			throws DownloadTaskException
	{

		ConnectionSession connSession = null;
		try
		{
			connSession = ConnectionManager.getConnectionSession(device);
		}
		catch (ConnectionException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid, e);
		}

		CMnetMemoryContainer container = new CMnetMemoryContainer(addr.site, addr.gateway, addr.module, filename, sourcePath, new ConnectionSessionResetImpl(connSession));

		if (commService == null)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid);
		}
		CMnetServiceRequest request = new CMnetServiceRequest(124, 20, container, null);

		try
		{
			commService.doSyncRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond, e);
		}
	}

	/**
	 * Returns null when the reply carries no link status; downloadMemory treats that as
	 * NoControllerStatus.
	 */
	protected String linkStatusRequest(CmnetAddressInfo addr) throws CommException
	{
		//
		// Create a CMnetReportStatusContainer to request the status
		//
		CMnetReportStatusContainer cc = new CMnetReportStatusContainer(addr.site, addr.gateway, addr.module);

		//
		// Execute the Client Request to the CMnet device as a Synchronous request.
		//
		CMnetBuffer buffer = cc.execute(commService, doSyncTimeout);

		//
		// If everything is correct in terms of the communications, then the
		// fblinkStatus will not be null.
		//
		return cc.getFblinkStatus(buffer);
	}

	protected void setGCMRequest(CoreNode device)
			throws	DownloadTaskException
	{
		try
		{
			CommServiceUtility.setGCM(device);
		}
		catch(CJException e)
		{
			throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FailedToSetCMnetRouterAddress, e);
		}
	}

}

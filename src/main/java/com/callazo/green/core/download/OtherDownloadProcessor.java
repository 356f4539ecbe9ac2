/*
 * Handles "other" downloads by checking the access type of the device found for the node. Anything
 * other than "none" raises IllegalNetworkTaskException, and "none" is only logged with no
 * transfer. One operation is registered with the progress reporter at construction, and each
 * downloadItem call begins and completes it.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.gcp.DownloadProgressReporter;

public class OtherDownloadProcessor implements DownloadProcessor
{
	private static final CJTrace trace = new CJTrace(OtherDownloadProcessor.class);
	CoreDataSession session;
	private DownloadProgressReporter progressObserver;

	public OtherDownloadProcessor(DownloadProgressReporter progressObserver, CoreDataSession session)
	{
		this.session = session;
		this.progressObserver = progressObserver;
		// Counts one operation up front, matched by the beginOperation and operationComplete pair
		// in downloadItem.
		progressObserver.addOperations(1);
	}

	@Override
	public void downloadItem(Connection conn, CoreNode node, NetworkResults networkResults, DownloadTaskMasker taskToDo) throws IllegalNetworkTaskException
	{
		String accessType;
		CoreNode device;

		try
		{
			progressObserver.beginOperation("'Other' download operation");
			device = null;
			try
			{
				// CoreNotFoundException is swallowed, so a node without a device is treated as
				// access type "none".
				device = node.findMyDevice();
			}
			catch(CoreNotFoundException e) {}

			accessType = "none";
			// A device that is not a CoreHWDevice is also treated as "none".
			if(device != null && device instanceof CoreHWDevice)
				accessType = ((CoreHWDevice)device).getAccessType();

			// Any other access type throws, and the finally block still marks the operation
			// complete.
			if( ! accessType.equals("none"))
				throw new IllegalNetworkTaskException("Download to " + accessType + " type not implemented.");

			if (trace.general)
			{
				trace.info("Download to \"" + accessType + "\" ignored, device " + node.getFullPath());
			}
		}
		finally
		{
			// Runs on both the ignore path and the throw path, keeping the reporter's begin and
			// complete calls paired.
			progressObserver.operationComplete();
		}
	}
}

/*
 * Network node for BACnet media that picks its default connection type from the media type and,
 * when moved, marks affected devices for parameter download and runs post-move cleanup.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.connection.ConnectionType;

public class CoreBACnetNetwork extends CoreNetwork
{
	public CoreBACnetNetwork(CoreDataSession session, DbNodeData dnd)
	{
		super(session, dnd);
	}
	
	@Override
	public void initDefaultConnection()
	{
		ConnectionType defType;
		MediaType mtype = getMediaType();
		// Only BACNET_IP, BACNET_IPV6 and BACNET_SC map to a connection; any other media type gets
		// NO_CONNECT.
		if (mtype == MediaType.BACNET_IP)
		{
			defType = ConnectionType.BACNET_IP;
		}
		else if (mtype == MediaType.BACNET_IPV6)
		{
			defType = ConnectionType.BACNET_IPV6;
		}
		else if (mtype == MediaType.BACNET_SC)
		{
			defType = ConnectionType.BACNET_SC;
		}
		else
		{
			defType = ConnectionType.NO_CONNECT;
		}
		super.initDefaultConnectionHelper(defType);
	}

	@Override
	public void setParent(CoreNode newParent)
	throws CoreIllegalOperationException
	{
		// Read before super.setParent, since afterwards getParent returns the new parent.
		CoreNode oldParent = getParent();
		super.setParent(newParent);
		// Category 4096: the old parent is a router
		if (null != oldParent && oldParent.isInCategory(4096))
		{
			markDeviceForParameterDownloadHelper(oldParent, "Could not mark old parent router ");
		}
		resetPortIdentifierIfNeeded();
		markForParameterDownloadHelper();
		CcnCoreHelper.getCleanupHandler().cleanupAfterMove(this, oldParent);
	}
}

package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;

public class StoreTrendsContainer extends TrendContainer {

    public StoreTrendsContainer(String deviceID, String objectID, String nodePath) {
        super(deviceID, objectID, null, 0, 0, 0, 0, null, null, nodePath, true);
    }

    /**
     * The node must sit under a hardware device and an object node, or the casts fail.
     */
    public StoreTrendsContainer(CoreNode node) throws CoreNotFoundException {
        super(((CoreHWDevice)node.findMyDevice()).getDeviceId(false), ((CoreObjectNode)node.findMyObject()).getObjectId(), null, 0, 0, 0, 0, null, null, node.getPath(), true );
    }

    @Override
	public boolean equals(Object thatObject) {
		// Anything that is not a StoreTrendsContainer, including null, is not equal.
		if (!(thatObject instanceof StoreTrendsContainer))
			return false;
		StoreTrendsContainer that = (StoreTrendsContainer)thatObject;
		
		//check if same notification type
		if (this.getNewStyleNotification() != that.getNewStyleNotification())
			return false;
		
		//check if we're referencing the same trend from services
		if (!this.getNodePath().equals(that.getNodePath()))
			return false;
		
		return true;
	}
    
}

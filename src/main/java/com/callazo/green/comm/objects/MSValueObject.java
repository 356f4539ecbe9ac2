/*
 * Multistate-value object, reported as object type 19, that also serves as a network point. Its
 * link settings live in a NetworkPointObject, which the INetworkPoint getters read. Property
 * encode and decode try that helper first and fall back to the inherited handling only when the
 * helper reports the id as not its own.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

/**
 * 
 * This is a Network Point object
 * The BACNet-PATH directs to the object from which this object should
 *  pull its information.
 */
public class MSValueObject extends MSObject implements INetworkPoint {
    NetworkPointObject npObject;
    public MSValueObject(int ins) { // create object instance
        super(ins);
        setDescription("multistate-value");
        // The helper keeps this object as its host, so changes to its settings come back through
        // notifyListeners below.
        npObject = new NetworkPointObject(this);
    }

    @Override
    public int getObjectType() {
        return 19; // multistate-value
    }

    @Override
    public String getShortName() {
        return "MSV";
    }

	@Override
	public int getPoll_interval() {
		return npObject.getPoll_interval();
	}

	@Override
	public boolean isCOV() {
		return npObject.isCOV();
	}

	@Override
	public int getSubscribeInterval() {
		return npObject.getSubscribeInterval();
	}

	@Override
	public String getPath() {
		return npObject.getPath();
	}

	@Override
	public boolean isEnabled() {
		return npObject.isEnabled();
	}

	@Override
	public BACnetObjectEx getHostObject() {
		return this;
	}

	@Override
	public void notifyListeners(int propid, Object value) {
		// Setting changes are raised through the inherited change notification with no status
		// flags, so registered listeners such as the network point manager see them.
		OnChange(propid, value, null);
	}

	@Override
	public void loadProperties(Properties p) {
		// The helper reads keys prefixed with the short name and instance, for example
		// "MSV.3.is-cov" for instance 3, before the inherited properties load.
		npObject.loadProperties(p, getShortName(), getInstance());
		super.loadProperties(p);  // Load the rest of the properties
	}

    @Override
    public void restoreObject(Properties props) {
		super.restoreObject(props);
	}

    @Override
    public  int[] getOptionalPropids() {
		int[] mylist = new int[0];
		mylist = super.getOptionalPropids(); // load my inherited props
		// Appends the helper's ids 6501 to 6505 after the inherited optional ids.
		mylist = BACnet.concatArrays(mylist,npObject.getOptionalPropids());
		return mylist;
	}

	@Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
    throws CommException{
    	// The helper returns false for any id outside 6501 to 6505, and that id then goes to the
    	// superclass encoder; decode below follows the same rule.
    	if(!npObject.encodeProperty(p, propid, index))
    		super.encodeProperty(p, propid, index);
    }

	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index,
			int priority) throws CommException {
		if(!npObject.decodeProperty(p, propid, index, priority))
    		super.decodeProperty(p, propid, index, priority);
	}

}

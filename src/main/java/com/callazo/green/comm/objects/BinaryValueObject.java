/*
 * Binary value point that also acts as a network point, forwarding poll interval, COV, path,
 * enabled and subscribe settings to a NetworkPointObject it owns. On encode and decode it offers
 * each property to that helper first and falls back to BinaryObject when the helper returns false.
 * Its optional property list is the base list followed by the helper's list.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

/**
 * BACnet Binary Value object
 */

public class BinaryValueObject extends BinaryObject implements INetworkPoint {

    NetworkPointObject npObject;


    public BinaryValueObject(int instance) {
        super(instance);
        setDescription("binary-value");
        // Assigned only after super returns, so npObject is still null while the BinaryObject
        // constructor runs, and code reached from there must not use it.
        npObject = new NetworkPointObject(this);
    }

    @Override
    public int getObjectType() {
        return 5;
    }

    @Override
    public String getShortName() {
        return "BV";
    }


    /****  implement INetworkPoint ****/
    @Override
    public int getPoll_interval() {
        return npObject.getPoll_interval();
    }

    @Override
    public boolean isCOV() {
        return npObject.isCOV();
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
    public int getSubscribeInterval() {
        return npObject.getSubscribeInterval();
    }


    @Override
    public BACnetObjectEx getHostObject() {
        return this;
    }

    @Override
    public void notifyListeners(int propid, Object value) {
        // Passes null as the status flags, unlike the base class's own notifications, so listeners
        // must accept a null array.
        OnChange(propid, value, null);
    }
    /**** END *** INetworkPoint ****/

    @Override
    public void loadProperties(Properties p) {
        // The helper loads its settings before the base class reads the object name.
        npObject.loadProperties(p, getShortName(), getInstance());
        super.loadProperties(p);
    }

    @Override
    public void restoreObject(Properties props) {
        super.restoreObject(props);
    }

    /**
     * optional properties of Network Points
     *
     * @return array of properties
     */
    @Override
    public int[] getOptionalPropids() {
        int[] mylist = {};
        mylist = super.getOptionalPropids();
        // Example: description, locked and locked-value from the base class come first, followed
        // by the helper's identifiers.
        mylist = BACnet.concatArrays(mylist, npObject.getOptionalPropids());
        return mylist;
    }


    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
            throws CommException { // encode property value into the packet buffer
        if (!npObject.encodeProperty(p, propid, index))
            super.encodeProperty(p, propid, index);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
            throws CommException {
        if (!npObject.decodeProperty(p, propid, index, priority))
            super.decodeProperty(p, propid, index, priority);
    }
}

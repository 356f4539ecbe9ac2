/*
 * Stands in for a table object whose concrete kind is chosen from saved properties. loadProperties
 * reads the "type" key, builds the matching TableObject subclass, and passes the properties on to
 * it. Every other BACnet and save or restore call is forwarded to that object, so loadProperties
 * must run before any of them.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public class TableObjectFactory implements BACnetObjectEx, ISaveRestoreObject {

    /**
     * Stays null until loadProperties sets it; the forwarding methods all use it directly.
     */
    private TableObject my = null;
    private int instance;

    /**
     * This constructor leaves instance at 0, so loadProperties looks up the keys of instance 0.
     */
    public TableObjectFactory() {}

    public TableObjectFactory(int instance) {
        this.instance = instance;
    }

    /**
     * Uses the same object type, 773, that TableObject.getObjectType returns, so the keys here
     * share the table object's prefix.
     */
    public String getShortName() {
        return BACnetObjectsSupported.getSymbol(773);
    }

    @Override
    public int getObjid() {
        return my.getObjid();
    }

    @Override
    public String getName() {
        return my.getName();
    }

    @Override
    public int[] getAllPropids() {
        return my.getAllPropids();
    }

    @Override
    public int[] getRequiredPropids() {
        return my.getRequiredPropids();
    }

    @Override
    public int[] getOptionalPropids() {
        return my.getOptionalPropids();
    }

    @Override
    public void loadProperties(Properties p) {
        // The key is "<short name>.<instance>.type"; a missing or empty value becomes "0".
        // Integer.parseInt throws NumberFormatException for non-numeric text.
        String property_value = p.getProperty(getShortName()+"."+instance+".type","");
        if (property_value.isEmpty())
            property_value = "0";
        int type = Integer.parseInt(property_value);
        // 0 picks NetworkPointTableObject, 1 picks FeedbackValuesTableObject, and 2 picks
        // InputValuesTableObject; for example, "2" builds an InputValuesTableObject. Any other
        // number leaves my unchanged.
        switch(type){
            case 0:
                this.my = new NetworkPointTableObject(instance);
                break;
            case 1:
                this.my = new FeedbackValuesTableObject(instance);
                break;
            case 2:
                this.my = new InputValuesTableObject(instance);
                break;
            default:
                break;
        }

        // The chosen object then loads its own name from the same properties.
        my.loadProperties(p);
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
            throws CommException {
        my.encodeProperty(p, propid, index);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index,
                               int priority) throws CommException {
        my.decodeProperty(p, propid, index, priority);
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index)
            throws CommException {
        my.decodeAddListElement(p, propid, index);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
            throws CommException {
        my.decodeRemoveListElement(p, propid, index);
    }

    @Override
    public String tsProperty(int propid, int index) {
        return my.tsProperty(propid,index);
    }

    @Override
    public void saveObject(Properties props) {
        my.saveObject(props);
    }

    @Override
    public void restoreObject(Properties props) {
        my.restoreObject(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        my.decodePropertyRestore(pkt,pid);
    }
}

/*
 * Contract for saving object state to Properties, restoring it, and decoding a property restore
 * from a packet at an offset.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public interface ISaveRestoreObject {
    void saveObject(Properties prop);
    void restoreObject(Properties prop);
    void decodePropertyRestore(BACnetPacket packet, int pos) throws CommException;
}

/*
 * Network-port object of type PR_Secure_Connect (code 98) at protocol level
 * Non_BACnet_Application, which runs defineBACnetSCProperties before create(). Equality and
 * hashing use the instance number and the MAC bytes. Two ports with the same instance and the same
 * MAC content therefore count as one in hash-based sets such as the notifier's port set.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;

import java.util.Arrays;

@SuppressWarnings("unused")
public class BACnetSCNetworkPortObject extends BACnetNetworkPortObject {
    public BACnetSCNetworkPortObject(int instance, String name) {
        super(instance, name, BACnetNetworkType.PR_Secure_Connect);
        setProtocolLevel(BACnetProtocolLevel.Non_BACnet_Application);
        defineBACnetSCProperties(objectBuilder);
        bacnetObjectProperties = objectBuilder.create();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BACnetSCNetworkPortObject that = (BACnetSCNetworkPortObject) o;
        if (getInstance() != that.getInstance()) {
            return false;
        }
        // Arrays.equals compares contents, so separate arrays holding the same bytes match, and
        // two null MACs match too.
        return Arrays.equals(getMacAddress(), that.getMacAddress());
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(getMacAddress());
        // The MAC content hash is multiplied by 31 and the instance is added, using the same two
        // inputs as equals so that equal ports hash alike.
        result = 31 * result + getInstance();
        return result;
    }

    private void defineBACnetSCProperties(BACnetObjectBuilder builder) {

    }
}

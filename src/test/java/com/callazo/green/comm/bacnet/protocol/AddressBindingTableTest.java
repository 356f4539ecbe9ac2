/*
 * Pins a device to one address, clears the table, then unlocks the device and adds a learned
 * binding, expecting the lookup to return the learned address rather than the pinned one.
 */
package com.callazo.green.comm.bacnet.protocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Locks on device bindings, as device discovery takes and releases them.
 */
class AddressBindingTableTest
{
    @Test
    void unlockAfterResetLetsTheFieldBindingIn()
    {
        // Object type 8 and instance 1234 packed by BACnet.makeObjid; this one value keys the
        // lock, the unlock and the lookup.
        int device = BACnet.makeObjid(8, 1234);
        BACnetAddress locked = new BACnetAddress(0, new byte[]{10, 0, 0, 1, (byte) 0xBA, (byte) 0xC0});
        BACnetAddress learned = new BACnetAddress(0, new byte[]{10, 0, 0, 2, (byte) 0xBA, (byte) 0xC0});
        AddressBindingTable table = new AddressBindingTable(0, null);
        table.lockAddressBinding(device, new BACnetAddressBinding(device, locked));
        table.resetAddressBindings();

        table.unlockAddressBinding(device);
        table.addAddressBinding(new BACnetAddressBinding(device, learned), true);

        assertEquals(learned, table.getAddressBinding(device, 0).getAddress());
    }
}

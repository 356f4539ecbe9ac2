package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Static CMnet bindings from properties: a readable entry lands in the address book (default port
 * 47806) and is found again by site and gateway or by gateway and address; an unreadable one is
 * skipped.
 */
class CMnetBindingsTest
{
    @Test
    void bindingPropertiesFillTheAddressBook() throws Exception
    {
        Properties p = new Properties();
        // The fields are site, gateway, IP address and net id, as the lookups below bear out.
        p.setProperty("cmnet.bind.1", "3 7 127.0.0.1 lg3");
        p.setProperty("cmnet.bind.2", "not a binding");
        // Only keys with the cmnet.bind. prefix are read, so this entry never becomes a binding.
        p.setProperty("other", "4 1 127.0.0.2");
        CMnetDevice device = new CMnetDevice(1);

        assertEquals(1, CMnetProtocol.establishBindings(p, device));
        CMnetAddressBinding binding = device.getBinding(3, 7);
        assertEquals("lg3", binding.getAddress().getNetId());
        // The address is the four IP bytes followed by the port high byte first: 47806 is 0xBABE.
        assertArrayEquals(new byte[]{127, 0, 0, 1, (byte) (47806 >> 8), (byte) 47806}, binding.getAddress().getMacAddress());
        // A lookup by gateway and address matches with an empty net id here.
        assertSame(binding, device.getBinding(7, new CMnetAddress("", binding.getAddress().getMacAddress())));
        assertThrows(CMnetException.class, () -> device.getBinding(4, 1));
    }
}

/*
 * Holds a recipient that is either a device, named by object identifier, or a network address. A
 * null address selects the device form, and device_identifier is -1 in the address form. encode
 * and decode handle the BACnet recipient choice, with context tag 0 for a device and 1 for an
 * address. equals and hashCode compare only the form that is set. Time zone and daylight-saving
 * settings are kept only when set through the package-private constructors.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.TimeZone;

public class BACnetRecipient {
    private static final CJTrace trace = new CJTrace(BACnetRecipient.class);

    private BACnetAddress address = null;
    private int device_identifier = -1;
    private TimeZone timezone;
    private boolean usesDaylightSavings;

    BACnetRecipient(int device_identifier, TimeZone zone, boolean useDST) {
        this.address = null;
        this.device_identifier = device_identifier;
        this.timezone = zone;
        this.usesDaylightSavings = useDST;
    }

    BACnetRecipient(BACnetAddress addr, TimeZone zone, boolean useDST) {
        device_identifier = -1;
        this.address = addr;
        this.timezone = zone;
        this.usesDaylightSavings = useDST;
    }

    public BACnetRecipient(int device_identifier) {
        this.address = null;
        this.device_identifier = device_identifier;
    }

    public BACnetRecipient(BACnetAddress addr) {
        this.device_identifier = -1;
        this.address = addr;
    }

    public String toString() {
        if (address == null) {
            return BACnet.intToString(device_identifier);
        } else {
            return address.toString();
        }
    }

    /**
     * Encoding errors are logged only when tracing is on and are not rethrown, so the same buffer
     * is returned either way.
     */
    public ASNBuffer encode(ASNBuffer buf) {
        try {
            if (this.address == null) {
                buf.encodeObjectId(0, device_identifier);
            } else {
                buf.encodeAddress(1, this.address);
            }
        } catch (CommException ex) {
            if (trace.on) trace.error("Could not encode this recipient into ASN.", ex);
        }

        return buf;
    }

    /**
     * Any tag other than context 0 is read as the tag-1 address. The result comes from the public
     * constructors, so its time zone is null and its DST flag false.
     */
    public static BACnetRecipient decode(ASNBuffer buf) throws CommException {

        BACnetRecipient recipient = null;

        if (buf.isContext(0)) {
            int device_identifier = buf.decodeObjectId(0);
            recipient = new BACnetRecipient(device_identifier);
        } else {
            BACnetAddress addr = buf.decodeAddress(1);
            recipient = new BACnetRecipient(addr);
        }

        return recipient;
    }

    /**
     * For a device recipient this is 31 * 0 + id, so device 1234 hashes to 1234.
     */
    public int hashCode() {
        int result = 0;

        if (address == null) {
            result = 31 * result + device_identifier;
        } else {
            result = address.hashCode();
        }

        return result;
    }

    /**
     * Time zone and DST are ignored, and a device recipient never equals an address recipient.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BACnetRecipient)) {
            return false;
        }

        BACnetRecipient that = (BACnetRecipient) obj;

        if (this.address == null && that.address == null) {
            return this.device_identifier == that.device_identifier;
        } else if (this.address != null && that.address != null) {
            return this.address.equals(that.address);
        }

        return false;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public boolean getUseDST() { return usesDaylightSavings; }
    public BACnetAddress getAddress() { return address; }
    public int getDeviceIdentifier() { return device_identifier; }
}

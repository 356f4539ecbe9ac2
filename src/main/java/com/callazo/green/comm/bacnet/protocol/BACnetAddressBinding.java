/*
 * Holds what is known about one BACnet device: its device id, its address and its connection
 * parameters. A validity state is kept in an observable value that callers can block on. Bindings
 * made without a known device id get a generated temporary id of a reserved object type, and
 * isTemporaryBinding recognizes those ids and other placeholder ids. Every constructor chains to
 * the six-argument one, which marks the data VALID, and some then override that state when the
 * information is incomplete. Equality and hashing use only the device id and the address.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJObservableValueImpl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds a BACnet device id to its address, together with the connection
 * information of the device (max APDU, segmentation support, vendor id,
 * max segments accepted) and the validity state of that information.
 */


public class BACnetAddressBinding {
	int devid;
	BACnetAddress address;

	int maxApdu;
	int segSupport; // 00b =both, 01b=transmit, 10b=receive, 11b=none
	int maxSegsAccepted;
	int vendorId;
	/**
	 * Starts as NOT_VALID; waitForValid blocks on this value until it becomes VALID or the timeout
	 * ends.
	 */
	private final CJObservableValueImpl<ValidState> dataValid = new CJObservableValueImpl<ValidState>(ValidState.NOT_VALID);

	public static final int TEMP_OBJECT_TYPE = 999;
	/**
	 * Shared by all bindings, so each temporary id takes a new instance number.
	 */
	private static AtomicInteger uniqueTemporaryDeviceInstance = new AtomicInteger(0);

	private static int getTemporaryDeviceId() {
		// The counter is masked to 22 bits before use, so instance numbers run from 0 to 4194303
		// and then wrap back to 0, repeating earlier ids.
		return BACnet.makeObjid(TEMP_OBJECT_TYPE, uniqueTemporaryDeviceInstance.getAndIncrement() & 0x003fffff);
	}

	// Binding with a temporary device id.
	public BACnetAddressBinding(BACnetAddress address) {
		this(getTemporaryDeviceId(), address);
	}

	// Binding with default connection information, not yet verified.
	public BACnetAddressBinding(int deviceID, BACnetAddress address) {
		// Defaults are max APDU from entry 3 of the translation table, no segmentation, vendor id
		// -1 and 20 segments. The chained constructor sets VALID, so the state is reset to
		// NOT_VALID afterwards.
		this(deviceID, address, BACnet.maxResponseTranslationArray[3], 3,-1,20); // segmentation=3==none
		dataValid.setValue(ValidState.NOT_VALID);
	}

	public BACnetAddressBinding(int devid, BACnetAddress address, int maxApdu, int segSupport, int vendorId, int maxSegsAccepted) {
		this.devid = devid;
		this.maxApdu = maxApdu;
		this.segSupport = segSupport;
		this.maxSegsAccepted = maxSegsAccepted;
		this.vendorId = vendorId;
		this.dataValid.setValue(ValidState.VALID);
		// Stores a clone rather than the caller's object; setAddress, by contrast, stores the
		// given reference as is.
		this.address = (BACnetAddress) address.clone();
	}


	// Valid only when segmentation is none, otherwise partial
	public BACnetAddressBinding(int devid, BACnetAddress address, int maxApdu, int segSupport, int vendorId) {
		// maxSegsAccepted is not supplied by the caller and is fixed at 20.
		this(devid, address, maxApdu, segSupport, vendorId, 20);
		if(this.segSupport == 3){
			dataValid.setValue(ValidState.VALID);
		}else{
			dataValid.setValue(ValidState.PARTIAL);
		}
	}
	
	// Copy constructor
	public BACnetAddressBinding(BACnetAddressBinding that) {
		this(that.devid, that.address, that.maxApdu, that.segSupport, that.vendorId, that.maxSegsAccepted);
		// Copies the source's state after chaining, because the chained constructor always sets
		// VALID.
		dataValid.setValue(that.dataValid.getValue());
	}

	/**
	 * Three cases count as a placeholder: the reserved type 999 used by getTemporaryDeviceId,
	 * instance 4194303 (0x3FFFFF, the largest value the 22-bit mask allows), or an id of -1.
	 */
	public boolean isTemporaryBinding() {
		if (BACnet.getObjidType(devid) == TEMP_OBJECT_TYPE) return true;

		if (BACnet.getObjidInstance(devid) == 4194303) return true;

		if (devid == -1) return true;

		return false;
	}

	public boolean equalsInternal(BACnetAddressBinding that) {
		return this.devid == that.devid && this.address.equals(that.address);
	}

	public boolean equals(Object that) {
		if (that instanceof BACnetAddressBinding)
			return equalsInternal((BACnetAddressBinding)that);
		else
			return false;
	}

	public int hashCode() {
		// Uses the same two fields as equalsInternal, so equal bindings hash alike; a null address
		// would throw here and in equals.
		return 27 * devid + address.hashCode();
	}

	public String toString() {
		return "Device Instance " + BACnet.getObjidInstance(devid) + " has Address " + address.toString(MediaType.UNKNOWN);
	}

	public String showDetails() {

		return "Device: " + BACnet.intToString(devid) +
				", Address: " + address.toString(MediaType.UNKNOWN) +
				", VendorId: " + vendorId +
				", MaxAPDU: " + maxApdu +
				", Seg: " + segSupport +
				", MaxSegs: " + maxSegsAccepted +
				", " + getDataValid()
				;
	}

	public int getDevid() { return devid; }

	public BACnetAddress getAddress() { return address; }

	public int getMaxApdu() { return maxApdu; }

	public int getSegSupport() { return segSupport; }

	public int getVendorId() {	return vendorId; }

	public int getMaxSegsAccepted() { return maxSegsAccepted; }

	public void setDevid(int devid) { this.devid = devid; }

	public void setAddress(BACnetAddress address) { this.address = address; }

	public void setMaxApdu(int maxApdu) { this.maxApdu = maxApdu; }

	public void setSegSupport(int segSupport) { this.segSupport = segSupport; }

	public void setVendorId(int vendorId) {	this.vendorId = vendorId; }

	public void setMaxSegsAccepted(int maxSegsAccepted) { this.maxSegsAccepted = maxSegsAccepted; }


	public enum ValidState {
		NOT_VALID("Not Verified","Not_Verified"),
		PENDING("Pending","Pending"),
		PARTIAL("Partial", "Partial"),
		VALID("Verified","Verified"),
		;

		private String name;
		private String key;
		ValidState(String name, String key) {
			this.name = name;
			this.key = key;
		}
		public String toString() {
			return name;
		}
		public String getKey() {
			return key;
		}
	}
	public ValidState getDataValid() {
		return dataValid.getValue();
	}

	public void setDataValid(ValidState valid) {
		dataValid.setValue(valid);
	}

	/**
	 * True only for VALID; PARTIAL and PENDING both count as not valid.
	 */
	public boolean isDataValid() {
		return dataValid.getValue() == ValidState.VALID;
	}

	/**
	 * Use the observable value to block until the state is valid, or a timeout occurs
	 * @param timeout to wait for the value to change to ValidState.VALID
	 * @return the current validState
	 */
	public ValidState waitForValid(long timeout) {
		return dataValid.waitForValue(ValidState.VALID, timeout);
	}

}

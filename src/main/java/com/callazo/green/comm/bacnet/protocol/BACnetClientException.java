/*
 * A client-side BACnet failure whose reason comes from a fixed set of enum values, each carrying a
 * short code, a description and the error number passed to the base exception. The message is the
 * reason's description followed by any detail text.
 */
package com.callazo.green.comm.bacnet.protocol;

public class BACnetClientException extends BACnetException {

	public enum ClientReason {
		CLIENT_OTHER((short)0, "Client, Other", 4001),

		CLIENT_BAD_RESPONSE((short)2, "Client, Bad Response", 4001),

		CLIENT_WRONG_DATA_TYPE((short)4, "Client, Wrong Data Type", 4001),

		CLIENT_DATA_TOO_LARGE((short)5, "Client, Data Too Large", 4001),

		/**
		 * The codes are not contiguous, and this is the only reason that uses error number 4000;
		 * the others use 4001.
		 */
		CLIENT_ADDRESS_INVALID((short)11, "Client, Address Invalid", 4000);

		private final short value;
		private final String desc;
		private final int errorNumber;

		public String toString() { return desc; }
		public int getErrorNumber() { return errorNumber; }
		public short getValue() { return value; }

		ClientReason(short value, String msg, int errorNumber) {
			this.value = value;
			this.desc = msg;
			this.errorNumber = errorNumber;
		}
	}

	private final short reason;

	public BACnetClientException(ClientReason error, String msg) {
		super(error.getErrorNumber(), getDetailText(error.getValue(), msg));
		reason = error.getValue();
	}

	public int getReason() { return reason; }

	// Insert the appropriate strings into the client error text.
	private static String getDetailText(short reason, String msg) {
		String result = "Unknown CLIENT Error (" + reason + ')';

		String mymsg = "";
		if (msg != null)
			mymsg = "; " + msg;

		// Linear search by code. For example, CLIENT_BAD_RESPONSE with message 'x' yields 'Client,
		// Bad Response; x', and a null message yields the description alone.
		for (ClientReason cr : ClientReason.values()) {
			if (cr.getValue() == reason)
				return cr + mymsg;
		}

		return result + mymsg;
	}
}

/*
 * Models a BACnet abort as an exception whose numeric reason maps to a shared AbortReason record.
 * Each record holds a description, the error number passed to the base exception and an equivalent
 * error code. Every AbortReason is created through createAbortReason, which stores it in a static
 * map keyed by its value. The constants declared here fill that map when this class initializes,
 * and later lookups of unlisted values add new entries. The exception keeps only the short reason
 * and looks the record up again through the map whenever the equivalent code is needed.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.HashMap;
import java.util.Map;

/*
 * BACnet abort reasons known to this class (access via getReason()):
 *
 * 0 - other
 * 1 - buffer-overflow
 * 2 - invalid-apdu-in-this-state
 * 3 - preempted-by-higher-priority-task
 * 4 - segmentation-not-supported
 * 7 - window-size-out-of-range
 * 8 - application-exceed-reply-time
 * 9 - out-of-resources
 * 10 - tsm-timeout
 * 11 - apdu-too-long
 *
 * Any other reason is registered on first lookup as an unknown reason.
 */

public class BACnetAbortException extends BACnetException {

	public static class AbortReason {
		/**
		 * Shared by every lookup, with keys autoboxed to Short, so a later createAbortReason with
		 * the same value replaces the earlier entry. It is initialized with the nested class,
		 * which happens before the outer constants first call createAbortReason.
		 */
		private static Map valuesList = new HashMap();

		private short value;
		private String desc;
		private int errorNumber;
		private int equivalentErrorCode;

		private AbortReason(final short value, final String desc, final int errorNumber, final int equivalentErrorCode) {
			this.value = value;
			this.desc = desc;
			this.errorNumber = errorNumber;
			this.equivalentErrorCode = equivalentErrorCode;
		}

		/**
		 * The only path that builds a reason; registering it here is what lets getAbortReason find
		 * the constants below.
		 */
		public static AbortReason createAbortReason(final short value, final String desc, final int errorNumber, final int equivalentErrorCode) {
			AbortReason reason = new AbortReason(value, desc, errorNumber, equivalentErrorCode);
			valuesList.put(value, reason);
			return reason;
		}

		public String toString() { return desc; }
		public int getErrorNumber() { return errorNumber; }
		public short getValue() { return value; }
		public int getEquivalentErrorCode() { return equivalentErrorCode; }

		/**
		 * On a miss, builds a reason with error number 4000 and the ERROR_ABORT_OTHER equivalent
		 * code, so unknown values resolve like 'other'. For example, 33 yields the text 'Abort,
		 * Unknown reason (33)', and every later lookup of 33 returns that same instance.
		 */
		public static AbortReason getAbortReason(short reason) {
			AbortReason abortReason = (AbortReason) valuesList.get(reason);
			if (abortReason == null) {
				String msg = "Abort, Unknown reason (" + reason + ')';
				abortReason = createAbortReason(reason, msg, 4000, BACnetErrorException.ERROR_ABORT_OTHER.getValue());
			}
			return abortReason;
		}
	}

	// 0 = other
	public static final AbortReason ABORT_OTHER = AbortReason.createAbortReason((short)  0, "Abort, Other", 4000, BACnetErrorException.ERROR_ABORT_OTHER.getValue());

	// 1 = buffer-overflow
	public static final AbortReason ABORT_BUFFER_OVERFLOW = AbortReason.createAbortReason((short)  1, "Abort, buffer overflow" , 4000, BACnetErrorException.ERROR_ABORT_BUFFER_OVERFLOW.getValue());

	// 2 = invalid-apdu-in-this-state
	public static final AbortReason ABORT_INVALID_APDU_IN_THIS_STATE = AbortReason.createAbortReason((short)  2, "Abort, invalid apdu in this state" , 4000, BACnetErrorException.ERROR_ABORT_INVALID_APDU_IN_THIS_STATE.getValue());

	// 3 = preempted-by-higher-priority-task
	public static final AbortReason ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK = AbortReason.createAbortReason((short)  3, "Abort, preempted by higher priority task" , 4000, BACnetErrorException.ERROR_ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK.getValue());

	// 4 = segmentation-not-supported
	public static final AbortReason ABORT_SEGMENTATION_NOT_SUPPORTED = AbortReason.createAbortReason((short)  4, "Abort, segmentation not supported" , 4006, BACnetErrorException.ERROR_ABORT_SEGMENTATION_NOT_SUPPORTED.getValue());

	// 7 = window-size-out-of-range
	public static final AbortReason ABORT_WINDOW_SIZE_OUT_OF_RANGE = AbortReason.createAbortReason((short)  7, "Abort, Window size out of range" , 4000, BACnetErrorException.ERROR_ABORT_WINDOW_SIZE_OUT_OF_RANGE.getValue());

	// 8 = application-exceed-reply-time
	public static final AbortReason ABORT_APPLICATION_EXCEEDED_REPLY_TIME = AbortReason.createAbortReason((short)  8, "Abort, Application exceeded reply time" , 4000, BACnetErrorException.ERROR_ABORT_APPLICATION_EXCEEDED_REPLY_TIME.getValue());

	// 9 = out-of-resources
	public static final AbortReason ABORT_OUT_OF_RESOURCES = AbortReason.createAbortReason((short)  9, "Abort, Out of resources" , 4000, BACnetErrorException.ERROR_ABORT_OUT_OF_RESOURCES.getValue());

	// 10 = tsm-timeout
	public static final AbortReason ABORT_TSM_TIMEOUT = AbortReason.createAbortReason((short) 10, "Abort, TSM Timeout" , 4000, BACnetErrorException.ERROR_ABORT_TSM_TIMEOUT.getValue());

	// 11 = apdu-too-long
	public static final AbortReason ABORT_APDU_TOO_LONG = AbortReason.createAbortReason((short) 11, "Abort, APDU too long" , 4000, BACnetErrorException.ERROR_ABORT_APDU_TOO_LONG.getValue());

	/**
	 * Raw reason value taken from the AbortReason; the record itself is not kept, and getErrorCode
	 * looks it up again.
	 */
	private short reason;
	/**
	 * Defaults to true; only setFromServer changes it.
	 */
	private boolean fromServer = true;

	public BACnetAbortException(AbortReason error, String msg) {
		// The detail text is built from the reason value of the argument, because this.reason is
		// not yet set at this point.
		super(error.getErrorNumber(), getDetailText(error.getValue(), msg));
		reason = error.getValue();
	}

	/**
	 * Masks to an unsigned value, so a negative short such as -1 is reported as 65535.
	 */
	public int getReason() { return reason & 0xffff; }

	/**
	 * Packs the general abort code into the upper 16 bits and this reason's equivalent code into
	 * the lower part; for an unknown reason, the lower part is the ERROR_ABORT_OTHER value.
	 */
	public int getResolvedReason() { return (BACnetErrorException.ERROR_ABORT.getValue() << 16) + getErrorCode(); }
	public int getErrorCode() { return getAbortReason(reason).getEquivalentErrorCode(); }


	public boolean isServerError() { return fromServer; }

	public void setFromServer(boolean value) { fromServer = value; }

	public static AbortReason getAbortReason(short reason) { return AbortReason.getAbortReason(reason); }

	public boolean isBufferOverflow() { return reason == ABORT_BUFFER_OVERFLOW.getValue(); }
	public boolean isSegmentationNotSupported() { return reason == ABORT_SEGMENTATION_NOT_SUPPORTED.getValue(); }
	public boolean isTSMTimeout() { return reason == ABORT_TSM_TIMEOUT.getValue(); }

	// Insert the appropriate strings into the abort code.
	private static String getDetailText(short reason, String msg) {
		String result = "Unknown Abort (" + reason + ')';

		String mymsg = "";
		// A null message adds nothing, so the text is just the reason description; otherwise, for
		// example, ABORT_TSM_TIMEOUT with 'no reply' gives 'Abort, TSM Timeout; no reply'.
		if (msg != null) mymsg = "; " + msg;


		// Going through the registry means an unregistered value gets registered here instead of
		// failing.
		return getAbortReason(reason).toString() + mymsg;
	}

	public static void main(String[] args) {
		// Exercises the unknown-reason path: neither 33 nor 36 is predefined, so each is
		// registered on first lookup and printed with its generated text.
		AbortReason test  = getAbortReason((short)33);
		System.out.println(test);
		BACnetAbortException e3 = new BACnetAbortException(test, "test message");
		System.out.println(e3);

		AbortReason test2  = getAbortReason((short)36);
		BACnetAbortException e4 = new BACnetAbortException(test2, "test2 message");
		System.out.println(e4);

		System.out.println(e3);
		System.out.println(test);
		System.out.println(test2);
	}
}

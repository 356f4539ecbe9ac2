/*
 * Turns BACnet numeric codes into short text for traces and parses some text forms back into
 * numbers. Most methods are stateless switch lookups that fall back to a marker carrying the
 * unknown number. fsEventType mirrors tsEventType, and fsPropName reverses tsPropid by scanning
 * codes 0 to 507. The only shared state is a per-thread name table written by registerThreadName
 * and read by getThreadname. dumpPropertyResult decodes a property value from a buffer copy into
 * display text.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

import java.util.Hashtable;

/** Misc. debugging functions
 *
 */
public class BACnetDebug
{
	// ------------------------------------------------------------------
	// General Debug functions

	public static String tsTagType(int tagType)
	{
		// Codes 0 to 12 name the basic tag types, and 100, 101 and 102 are extra codes labelled
		// OPEN, CLOSE and CONTEXT. Any other code yields a marker such as "?(13)".
		switch (tagType)
		{
			case 0: return "NULL";
			case 1: return "BOOL";
			case 2: return "UNS";
			case 3: return "INT";
			case 4: return "REAL";
			case 5: return "DOUBLE";
			case 6: return "OCTSTR";
			case 7: return "CHRSTR";
			case 8: return "BITSTR";
			case 9: return "ENUM";
			case 10: return "DATE";
			case 11: return "TIME";
			case 12: return "OBJID";
			case 100: return "OPEN";
			case 101: return "CLOSE";
			case 102: return "CONTEXT";
			default: return "?("+tagType+")";
		}
	}

	public static String tsUnconfServiceChoice(int serviceChoice)
	{
		// Labels are six characters wide, so "I-Am" carries two trailing spaces to line up with
		// the others; an unknown choice gives "?(n)" and breaks that width.
		switch (serviceChoice)
		{
			case 0x0: return "I-Am  ";
			case 0x1: return "I-Have";
			case 0x7: return "WhoHas";
			case 0x8: return "Who-Is";
			default: return "?("+serviceChoice+")";
		}
	}

	public static String tsConfServiceChoice(int serviceChoice)
	{
		// Only the listed choices have names; e.g. 0x0c gives "R-Prop", while 0x0d is unlisted and
		// gives "?(13)", with the number in decimal rather than hex.
		switch (serviceChoice)
		{
			case 0x02: return "CEVNOT";
			case 0x06: return "AREADF";
			case 0x07: return "AWRITEF";
			case 0x08: return "AddLst";
			case 0x09: return "RemLst";
			case 0x0c: return "R-Prop";
			case 0x0e: return "R-Mult";
			case 0x0f: return "W-Prop";
			case 0x10: return "W-Mult";
			case 0x12: return "CPVTTR";
			default: return "?("+serviceChoice+")";
		}
	}

	public static String tsObjid (int objid)
	{
		// Splits the packed identifier with BACnet.getObjidType and getObjidInstance and joins the
		// type name and instance number with a colon.
		return tsObjType (BACnet.getObjidType (objid))+":"+BACnet.getObjidInstance (objid);
	}

	public static String tsObjType (int type)
	{
		// The text for an unknown type is whatever BACnetObjectsSupported.getSymbol returns for
		// it.
		return BACnetObjectsSupported.getSymbol (type);
	}

	public static String tsPropid (int propid)
	{
		// Unlisted codes, such as 18 or 169 to 172, give "?(18)" and so on. Both 372 and 4153 map
		// to "serial-number", so fsPropName resolves that name to 372; 466 has the placeholder
		// name "unassigned_466".
		switch (propid)
		{
			case  0: return "acked-transitions";
			case  1: return "ack-required";
			case  2: return "action";
			case  3: return "action-text";
			case  4: return "active-text";
			case  5: return "active-vt-sessions";
			case  6: return "alarm-value";
			case  7: return "alarm-values";
			case  8: return "all";
			case  9: return "all-writes-successful";
			case 10: return "apdu-segment-timeout";
			case 11: return "apdu-timeout";
			case 12: return "application-software-version";
			case 13: return "archive";
			case 14: return "bias";
			case 15: return "change-of-state-count";
			case 16: return "change-of-state-time";
			case 17: return "notification-class";
			case 19: return "controlled-variable-reference";
			case 20: return "controlled-variable-units";
			case 21: return "controlled-variable-value";
			case 22: return "cov-increment";
			case 23: return "date-list";
			case 24: return "daylight-savings-status";
			case 25: return "deadband";
			case 26: return "derivative-constant";
			case 27: return "derivative-constant-units";
			case 28: return "description";
			case 29: return "description-of-halt";
			case 30: return "device-address-binding";
			case 31: return "device-type";
			case 32: return "effective-period";
			case 33: return "elapsed-active-time";
			case 34: return "error-limit";
			case 35: return "event-enable";
			case 36: return "event-state";
			case 37: return "event-type";
			case 38: return "exception-schedule";
			case 39: return "fault-values";
			case 40: return "feedback-value";
			case 41: return "file-access-method";
			case 42: return "file-size";
			case 43: return "file-type";
			case 44: return "firmware-revision";
			case 45: return "high-limit";
			case 46: return "inactive-text";
			case 47: return "in-process";
			case 48: return "instance-of";
			case 49: return "integral-constant";
			case 50: return "integral-constant-units";
			case 51: return "issue-confirmed-notifications";
			case 52: return "limit-enable";
			case 53: return "list-of-group-members";
			case 54: return "list-of-object-property-references";
			case 55: return "list-of-session-keys";
			case 56: return "local-date";
			case 57: return "local-time";
			case 58: return "location";
			case 59: return "low-limit";
			case 60: return "manipulated-variable-reference";
			case 61: return "maximum-output";
			case 62: return "max-apdu-length-accepted";
			case 63: return "max-info-frames";
			case 64: return "max-master";
			case 65: return "max-pres-value";
			case 66: return "minimum-off-time";
			case 67: return "minimum-on-time";
			case 68: return "minimum-output";
			case 69: return "min-pres-value";
			case 70: return "model-name";
			case 71: return "modification-date";
			case 72: return "notify-type";
			case 73: return "number-of-apdu-retries";
			case 74: return "number-of-states";
			case 75: return "object-identifier";
			case 76: return "object-list";
			case 77: return "object-name";
			case 78: return "object-property-reference";
			case 79: return "object-type";
			case 80: return "optional";
			case 81: return "out-of-service";
			case 82: return "output-units";
			case 83: return "event-parameters";
			case 84: return "polarity";
			case 85: return "present-value";
			case 86: return "priority";
			case 87: return "priority-array";
			case 88: return "priority-for-writing";
			case 89: return "process-identifier";
			case 90: return "program-change";
			case 91: return "program-location";
			case 92: return "program-state";
			case 93: return "proportional-constant";
			case 94: return "proportional-constant-units";
			case 95: return "protocol-conformance-class";
			case 96: return "protocol-object-types-supported";
			case 97: return "protocol-services-supported";
			case 98: return "protocol-version";
			case 99: return "read-only";
			case 100: return "reason-for-halt";
			case 101: return "recipient";
			case 102: return "recipient-list";
			case 103: return "reliability";
			case 104: return "relinquish-default";
			case 105: return "required";
			case 106: return "resolution";
			case 107: return "segmentation-supported";
			case 108: return "setpoint";
			case 109: return "setpoint-reference";
			case 110: return "state-text";
			case 111: return "status-flags";
			case 112: return "system-status";
			case 113: return "time-delay";
			case 114: return "time-of-active-time-reset";
			case 115: return "time-of-state-count-reset";
			case 116: return "time-synchronization-recipients";
			case 117: return "units";
			case 118: return "update-interval";
			case 119: return "utc-offset";
			case 120: return "vendor-identifier";
			case 121: return "vendor-name";
			case 122: return "vt-classes-supported";
			case 123: return "weekly-schedule";
			case 124: return "attempted-samples";
			case 125: return "average-value";
			case 126: return "buffer-size";
			case 127: return "client-cov-increment";
			case 128: return "cov-resubscription-interval";
			case 129: return "current-notify-time";
			case 130: return "event-time-stamps";
			case 131: return "log-buffer";
			case 132: return "log-device-object-property";
			case 133: return "log-enable";
			case 134: return "log-interval";
			case 135: return "maximum-value";
			case 136: return "minimum-value";
			case 137: return "notification-threshold";
			case 138: return "previous-notify-time";
			case 139: return "protocol-revision";
			case 140: return "records-since-notification";
			case 141: return "record-count";
			case 142: return "start-time";
			case 143: return "stop-time";
			case 144: return "stop-when-full";
			case 145: return "total-record-count";
			case 146: return "valid-samples";
			case 147: return "windows-interval";
			case 148: return "window-samples";
			case 149: return "maximum-value-timestamp";
			case 150: return "minimum-value-timestamp";
			case 151: return "variance-value";
			case 152: return "active-cov-subscriptions";
			case 153: return "backup-failure-timeout";
			case 154: return "configuration-files";
			case 155: return "database-revision";
			case 156: return "direct-reading";
			case 157: return "last-restore-time";
			case 158: return "maintenance-required";
			case 159: return "member-of";
			case 160: return "mode";
			case 161: return "operation-expected";
			case 162: return "setting";
			case 163: return "silenced";
			case 164: return "tracking-value";
			case 165: return "zone-members";
			case 166: return "life-safety-alarm-values";
			case 167: return "max-segments-accepted";
			case 168: return "profile-name";
			case 173: return "last-notify-record";
			case 174: return "schedule-default";
			case 193: return "align-intervals";
			case 195: return "interval-offset";
			case 196: return "last-restart-reason";
			case 197: return "logging-type";
			case 202: return "restart-notification-recipients"; 
			case 203: return "time-of-device-restart";
			case 353: return "event-detection-enable";
			case 371: return "property-list"; 
			case 372: return "serial-number"; 
			case 373: return "blink-warn-enable"; 
			case 374: return "default-fade-time"; 
			case 375: return "default-ramp-rate"; 
			case 376: return "default-step-increment"; 
			case 377: return "egress-time"; 
			case 378: return "in-progress"; 
			case 379: return "instantaneous-power"; 
			case 380: return "lighting-command"; 
			case 381: return "lighting-command-default-priority"; 
			case 382: return "max-actual-value"; 
			case 383: return "min-actual-value"; 
			case 384: return "power"; 
			case 385: return "transition"; 
			case 386: return "egress-active"; 
			case 387: return "interface-value"; 
			case 388: return "fault-high-limit"; 
			case 389: return "fault-low-limit"; 
			case 390: return "low-dif-limit"; 
			case 391: return "strike-count"; 
			case 392: return "time-of-strike-count-reset"; 
			case 393: return "default-timeout"; 
			case 394: return "initial-timeout"; 
			case 395: return "last-state-change"; 
			case 396: return "state-change-values"; 
			case 397: return "timer-running"; 
			case 398: return "timer-state"; 
			case 399: return "apdu-length"; 
			case 400: return "ip-address"; 
			case 401: return "ip-default-gateway"; 
			case 402: return "ip-dhcp-enable"; 
			case 403: return "ip-dhcp-lease-time"; 
			case 404: return "ip-dhcp-lease-time-remaining"; 
			case 405: return "ip-dhcp-server"; 
			case 406: return "ip-dns-server"; 
			case 407: return "bacnet-ip-global-address"; 
			case 408: return "bacnet-ip-mode"; 
			case 409: return "bacnet-ip-multicast-address"; 
			case 410: return "bacnet-ip-nat-traversal"; 
			case 411: return "ip-subnet-mask"; 
			case 412: return "bacnet-ip-udp-port"; 
			case 413: return "bbmd-accept-fd-registrations"; 
			case 414: return "bbmd-broadcast-distribution-table"; 
			case 415: return "bbmd-foreign-device-table"; 
			case 416: return "changes-pending"; 
			case 417: return "command"; 
			case 418: return "fd-bbmd-address"; 
			case 419: return "fd-subscription-lifetime"; 
			case 420: return "link-speed"; 
			case 421: return "link-speeds"; 
			case 422: return "link-speed-autonegotiate"; 
			case 423: return "mac-address"; 
			case 424: return "network-interface-name"; 
			case 425: return "network-number"; 
			case 426: return "network-number-quality"; 
			case 427: return "network-type"; 
			case 428: return "routing-table"; 
			case 429: return "virtual-mac-address-table"; 
			case 430: return "command-time-array"; 
			case 431: return "current-command-priority"; 
			case 432: return "last-command-time"; 
			case 433: return "value-source"; 
			case 434: return "value-source-array"; 
			case 435: return "bacnet-ipv6-mode"; 
			case 436: return "ipv6-address"; 
			case 437: return "ipv6-prefix-length"; 
			case 438: return "bacnet-ipv6-udp-port"; 
			case 439: return "ipv6-default-gateway"; 
			case 440: return "bacnet-ipv6-multicast-address"; 
			case 441: return "ipv6-dns-server"; 
			case 442: return "ipv6-auto-addressing-enable"; 
			case 443: return "ipv6-dhcp-lease-time"; 
			case 444: return "ipv6-dhcp-lease-time-remaining"; 
			case 445: return "ipv6-dhcp-server"; 
			case 446: return "ipv6-zone-index"; 
			case 447: return "assigned-landing-calls"; 
			case 448: return "car-assigned-direction"; 
			case 449: return "car-door-command"; 
			case 450: return "car-door-status"; 
			case 451: return "car-door-text"; 
			case 452: return "car-door-zone"; 
			case 453: return "car-drive-status"; 
			case 454: return "car-load"; 
			case 455: return "car-load-units"; 
			case 456: return "car-mode"; 
			case 457: return "car-moving-direction"; 
			case 458: return "car-position"; 
			case 459: return "elevator-group"; 
			case 460: return "energy-meter"; 
			case 461: return "energy-meter-ref"; 
			case 462: return "escalator-mode"; 
			case 463: return "fault-signals"; 
			case 464: return "floor-text"; 
			case 465: return "group-id"; 
			case 466: return "unassigned_466"; 
			case 467: return "group-mode"; 
			case 468: return "higher-deck"; 
			case 469: return "installation-id"; 
			case 470: return "landing-calls"; 
			case 471: return "landing-call-control"; 
			case 472: return "landing-door-status"; 
			case 473: return "lower-deck"; 
			case 474: return "machine-room-id"; 
			case 475: return "making-car-call"; 
			case 476: return "next-stopping-floor"; 
			case 477: return "operation-direction"; 
			case 478: return "passenger-alarm"; 
			case 479: return "power-mode"; 
			case 480: return "registered-car-call"; 
			case 481: return "active-cov-multiple-subscriptions"; 
			case 482: return "protocol-level"; 
			case 483: return "reference-port"; 
			case 484: return "deployed-profile-location"; 
			case 485: return "profile-location"; 
			case 486: return "tags"; 
			case 487: return "subordinate-node-types"; 
			case 488: return "subordinate-tags"; 
			case 489: return "subordinate-relationships"; 
			case 490: return "default-subordinate-relationship"; 
			case 491: return "represents"; 
			case 492: return "default-present-value"; 
			case 493: return "present-stage"; 
			case 494: return "stages"; 
			case 495: return "stage-names"; 
			case 496: return "target-references"; 
			case 497: return "audit-source-level"; 
			case 498: return "audit-level"; 
			case 499: return "audit-notification-recpient"; 
			case 500: return "audit-priority-filter"; 
			case 501: return "auditable-operations"; 
			case 502: return "delete-on-forward"; 
			case 503: return "maximum-send-delay"; 
			case 504: return "monitored-objects"; 
			case 505: return "send-now"; 
			case 506: return "floor-number"; 
			case 507: return "device-uuid";
			
			// These two codes lie above the 0 to 507 range that fsPropName scans, so
			// "active-locale" cannot be found by name there.
			case 4152: return "active-locale"; 
			case 4153: return "serial-number"; 

			default: return "?("+propid+")";
		}
	}

	public static String tsStatusFlags(int statusFlags)
	{
		// Zero is reported as "normal " on its own. Otherwise each set bit among the four lowest
		// adds its label with a trailing space, e.g. 5 gives "in-alarm overridden ". Higher bits
		// are ignored, so 16 gives an empty string.
		if (statusFlags == 0) return "normal ";
		String result = "";
		if ((statusFlags & 1) != 0) result += "in-alarm ";
		if ((statusFlags & 2) != 0) result += "fault ";
		if ((statusFlags & 4) != 0) result += "overridden ";
		if ((statusFlags & 8) != 0) result += "out-of-service ";
		return result;
	}

	public static String tsEventState (int eventState)
	{
		// Unknown states have the number appended with no separator, e.g. 7 gives "???7".
		switch (eventState)
		{
			case 0: return "normal";
			case 1: return "fault";
			case 2: return "offnormal";
			case 3: return "high-limit";
			case 4: return "low-limit";
			default: return "???"+eventState;
		}
	}
	
	public static byte[] fsDataArray (String data)
	{
		// each byte is two hex digits plus a separator; the last separator may be absent
		byte[] bytearray = new byte[(data.length ()+1)/3];
		// Length example: "0A 1B 2C" has 8 characters, giving (8+1)/3 = 3 bytes, and with a
		// trailing separator (9 characters) still 3. The separator character is never checked, and
		// an empty string gives an empty array. Other lengths, such as 4, leave a loop step that
		// reads past the string or the array and throws an index exception.
		int j = 0;
		for (int i=0; i < data.length (); i+= 3)
			bytearray[j++] = (byte)((Character.digit (data.charAt (i), 16) << 4)
								   +Character.digit (data.charAt (i+1), 16));
		return bytearray;
	}
	
	public static int fsEventType (String type)
	{
		// Exact, case-sensitive match against the names tsEventType produces, so the two
		// round-trip. Anything else is read as a decimal number: "12", which has no name, gives
		// 12, and a non-numeric unknown name throws NumberFormatException.
		if (type.equals ("change-of-bitstring")) return 0;
		if (type.equals ("change-of-state")) return 1;
		if (type.equals ("change-of-value")) return 2;
		if (type.equals ("command-failure")) return 3;
		if (type.equals ("floating-limit")) return 4;
		if (type.equals ("out-of-range")) return 5;
		if (type.equals ("complex-event-type")) return 6;
		if (type.equals ("buffer-ready")) return 7;
		if (type.equals ("change-of-life-safety")) return 8;
		if (type.equals ("extended")) return 9;
		if (type.equals ("buffer-ready-new")) return 10;
		if (type.equals ("unsigned-range")) return 11;
		if (type.equals ("access-event")) return 13;
		if (type.equals ("double-out-of-range")) return 14;
		if (type.equals ("signed-out-of-range")) return 15;
		if (type.equals ("unsigned-out-of-range")) return 16;
		if (type.equals ("change-of-characterstring")) return 17;
		if (type.equals ("change-of-status-flags")) return 18;
		if (type.equals ("change-of-reliability")) return 19;
		if (type.equals ("none")) return 20;
		if (type.equals ("change-of-discrete-value")) return 21;
		if (type.equals ("change-of-timer")) return 22;
		return Integer.parseInt (type);
	}
	
	public static String tsEventType (int eventType)
	{
		// Code 12 has no name here and gives "???12".
		switch (eventType)
		{
			case 0: return "change-of-bitstring";
			case 1: return "change-of-state";
			case 2: return "change-of-value";
			case 3: return "command-failure";
			case 4: return "floating-limit";
			case 5: return "out-of-range";
			case 6: return "complex-event-type";
			case 7: return "buffer-ready";
			case 8: return "change-of-life-safety";
			case 9: return "extended";
			case 10: return "buffer-ready-new";
			case 11: return "unsigned-range";
			case 13: return "access-event";
			case 14: return "double-out-of-range";
			case 15: return "signed-out-of-range";
			case 16: return "unsigned-out-of-range";
			case 17: return "change-of-characterstring";
			case 18: return "change-of-status-flags";
			case 19: return "change-of-reliability";
			case 20: return "none";
			case 21: return "change-of-discrete-value";
			case 22: return "change-of-timer";
			default: return "???"+eventType;
		}
	}
	
	public static String tsReliability (int reliability)
	{
		// Unknown codes give a bare "???" without the number, unlike tsEventState.
		switch (reliability)
		{
			case 0: return "no-fault-detected";
			case 1: return "no-sensor";
			case 2: return "over-range";
			case 3: return "under-range";
			case 4: return "open-loop";
			case 5: return "shorted-loop";
			case 6: return "no-output";
			case 7: return "unreliable-other";
			case 8: return "process-error";
			default: return "???";
		}
	}
	
	public static String tsNotifyType (int type)
	{
		// Unknown types have the number appended, e.g. 3 gives "???3".
		switch (type)
		{
			case 0: return "alarm";
			case 1: return "event";
			case 2: return "ack-notification";
			default: return "???"+type;
		}
	}
	
	public static String tsTransitionBits (byte[] bits)
	{
		// Only the three lowest bits of the first byte are read; e.g. 0x05 gives
		// "to-offnormal=true, to-fault=false, to-normal=true". An empty array throws
		// ArrayIndexOutOfBoundsException. The initial capacity of 20 simply grows as text is
		// appended.
		StringBuffer str = new StringBuffer (20);
		str.append ("to-offnormal=");
		str.append (""+((1 & bits[0]) == 1));
		str.append (", ");
		str.append ("to-fault=");
		str.append (""+((2 & bits[0]) == 2));
		str.append (", ");
		str.append ("to-normal=");
		str.append (""+((4 & bits[0]) == 4));
		return str.toString ();
	}
	
	public static String tsDeviceStatus (int status)
	{
		// Unknown status codes give a bare "???".
		switch (status)
		{
			case 0: return "operational";
			case 1: return "operational-read-only";
			case 2: return "download-required";
			case 3: return "download-in-progress";
			case 4: return "non-operational";
			default: return "???";
		}
	}

	public static String tsRealArray (float[] array, int index)
	{
		// Index 0 asks for the length, -1 for the whole array, and 1 up to the length for one
		// element, counted from 1. For a 3-element array, index 3 reads array[2] and index 4 gives
		// "(invalid index)". Unlike tsByteArray, -1 returns only a marker, not the values.
		if (index == 0)
			return "(length="+array.length+")";
		else if (index == -1)
			return "(entire array)";
		else if (index >= 1 && index <= array.length)
			return ""+array[index-1];
		else
			return "(invalid index)";
	}

	public static String tsByteArray (byte[] array, int index)
	{
		if (index == 0)
			return "(length="+array.length+")";
		else if (index == -1)
		{
			// Every byte is written with CJIO.toHex at width 2 and preceded by a space, so the
			// text starts with a space and an empty array gives an empty string.
			StringBuffer sb = new StringBuffer ();
			for (int i=0; i < array.length; i++)
				sb.append (" "+CJIO.toHex (array[i], 2));
			return sb.toString ();
		}
		else if (index >= 1 && index <= array.length)
			return ""+CJIO.toHex (array[index-1], 2);
		else
			return "(invalid index)";
	}
	
	// names registered per thread, for tracing output
	private static Hashtable threadNames = new Hashtable ();
	/**
	 * The current Thread object is the key, so a second call from the same thread replaces its
	 * name. Hashtable is synchronized, so threads may register at the same time, and a null name
	 * throws NullPointerException.
	 */
	public static void registerThreadName (String s)
	{
		threadNames.put (Thread.currentThread (), s);
	}
	public static String getThreadname ()
	{
		// Returns null for a thread that never registered a name.
		return (String)threadNames.get (Thread.currentThread ());
	}
	
	public static int fsPropName (String propName)
	{
		// A numeric string is returned as it is, even outside the named range, e.g. "9999" or
		// "-5". The parse failure for a real name is swallowed so that the name scan runs.
		try { return Integer.parseInt (propName); } catch (Exception e) {}
		// The scan compares with the lower-cased input, so "Present-Value" gives 85. Codes are
		// scanned upward, so the lowest matching code wins. A null name gets past the parse step
		// and then throws NullPointerException here.
		for (int i=0; i < 508; i++)
			if (tsPropid (i).equals (propName.toLowerCase ()))
				return i;
		return -1;// unknown
	}

	/**
	 * Text of a property value for a trace: type 4, 5, 8 and 9 are decoded as unsigned, real,
	 * character string and enumerated; any other type is dumped as hex bytes. A copy of the
	 * buffer is decoded, so the buffer itself is not read.
	 */
	public static String dumpPropertyResult(int type, com.callazo.green.commbase.Buffer result)
	{
		// A null buffer gives the text "null" before any decode is tried.
		if (result == null)
			return "null";
		StringBuilder valuestr = new StringBuilder();
		try {
			// For a buffer that is not an ASNBuffer, its getData bytes are wrapped in a new
			// ASNBuffer for decoding.
			ASNBuffer buffer = result instanceof ASNBuffer ? (ASNBuffer) result.clone() : new ASNBuffer(result.getData());
			switch (type) {
				// The append on the builder runs before the decode argument is evaluated, so a
				// failed decode leaves "Value = " in the text and the catch adds its message after
				// it, e.g. "Value = Exception occured on decode of result: ...".
				case 4: valuestr.append("Value = ").append(buffer.decodeUnsignedAsLong(-1)); break;
				case 5: valuestr.append("Value = ").append(buffer.decodeReal(-1)); break;
				case 8: valuestr.append("Value = ").append(buffer.decodeCharacterString(-1)); break;
				case 9: valuestr.append("Value = ").append(buffer.decodeEnumerated(-1)); break;
				default:
					// Each byte is masked to 0 to 255 and written without zero padding, followed
					// by a space, e.g. bytes 0x0A 0xFF give "a ff ".
					for (byte b : buffer.getData())
						valuestr.append(Integer.toHexString(b & 0xFF)).append(' ');
					break;
			}
		} catch (com.callazo.green.commbase.api.CommException e) {
			valuestr.append("Exception occured on decode of result: ").append(e.getMessage());
		}
		return valuestr.toString();
	}
}

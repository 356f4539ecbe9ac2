/*
 * Maps BACnet property identifiers to enum constants that hold a protocol value, a data type
 * number and a hyphenated name, and converts between them. getEnum and getText look a property up
 * by number, and getProtocolValue looks it up by name. Each does a linear scan of values() that
 * stops at the first match, so declaration order decides which of two constants sharing a value or
 * a name is found. Constants are not sorted by protocol value, and entries above 1000, such as
 * 4144, sit among the lower ones.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * Enumeration of BACnet property identifiers.
 */
public enum BACnetPropertyIdentifier {
	/**
	 * The middle argument is stored as datatype and only handed back by getDataType. Many entries
	 * carry -1 there.
	 */
	ABSENTEE_LIMIT (244, -1, "absentee-limit"),
	ACCEPTED_MODES (175, 9, "accepted-modes"),
	ACCESS_ALARM_EVENTS (245, -1, "access-alarm-events"),
	ACCESS_DOORS (246, -1, "access-doors"),
	ACCESS_EVENT (247, 9, "access-event"),
	ACCESS_EVENT_AUTHENTICATION_FACTOR (248, -1, "access-event-authentication-factor"),
	ACCESS_EVENT_CREDENTIAL (249, -1, "access-event-credential"),
	ACCESS_EVENT_TAG (322, -1, "access-event-tag"),
	ACCESS_EVENT_TIME (250, -1, "access-event-time"),
	ACCESS_TRANSACTION_EVENTS (251, -1, "access-transaction-events"),
	ACCOMPANIMENT (252, -1, "accompaniment"),
	ACCOMPANIMENT_TIME (253, -1, "accompaniment-time"),	
	ACK_REQUIRED (1, 8, "ack-required"),
	ACKED_TRANSITIONS (0, 8, "acked-transitions"),
	ACTION (2, -1, "action"),
	ACTION_TEXT (3, -1, "action-text"),
	ACTIVATION_TIME (254, -1, "activation-time"),
	ACTIVE_AUTHENTICATION_POLICY (255, -1, "active-authentication-policy"),
	ACTIVE_COV_SUBSCRIPTIONS (152, -1, "active-cov-subscriptions"),
	ACTIVE_TEXT (4, 7, "active-text"),
	ACTIVE_VT_SESSIONS (5, -1, "active-vt-sessions"),
	ACTUAL_SHED_LEVEL (212, 9, "actual-shed-level"),
	ADJUST_VALUE (176, 4, "adjust-value"),
	ALARM_VALUE (6, 7, "alarm-value"),
	ALARM_VALUES (7, -1, "alarm-values"),
	ALIGN_INTERVALS (193, 1, "align-intervals"),
	ALL (8,-1, "all"),
	/**
	 * This has protocol value 9, distinct from ACKED_TRANSITIONS (0), so getEnum(9) and
	 * getText(9) return this constant.
	 */
	ALL_WRITES_SUCCESSFUL (9, 255, "all-writes-successful"),
	APDU_SEGMENT_TIMEOUT (10, 2, "apdu-segment-timeout"),
	APDU_TIMEOUT (11, 2, "apdu-timeout"),
	APPLICATION_SOFTWARE_VERSION (12, 7, "application-software-version"),
	ARCHIVE (13, 1, "archive"),	
	DAYLIGHT_SAVINGS_STATUS (24, 1, "daylight-savings-status"),	
	DESCRIPTION(28, 7, "description"),
	EVENT_STATE (36, 9, "event-state"),
	FILE_ACCESS_METHOD (41, 9, "file-access-method"),
	FILE_SIZE (42, 2, "file-size"),
	FIRMWARE_REVISION (44,7, "firmware-revision"),
	LOCAL_DATE(56, 10, "local-date"),
	LOCAL_TIME(57, 11, "local-time"),
	LOCATION(58, 7, "location"),
	MAX_APDU_LENGTH_ACCEPTED(62,2, "max-apdu-length-accepted"),
	MAX_MASTER (64, 2, "max-master"),
	INFO_FRAMES (63,2, "info-frames"),
	MODEL_NAME (70,7, "model-name"),
	NUMBER_OF_APDU_RETRIES (73,2,"number-of-apdu-retries"),
	OBJECT_IDENTIFIER (75, 12, "object-identifier"),
	OBJECT_NAME(77, 7,"object-name"),
	OBJECT_TYPE (79, 9, "object-type" ),
	OBJECT_LIST (76, 12, "object-list"),
	OUT_OF_SERVICE (81, 1, "out-of-service"),
	PRESENT_VALUE (85, 4,  "present-value"),
	/**
	 * PROGRAM_LOCATION shares the text "location" with LOCATION (58), which is declared earlier,
	 * so getProtocolValue("location") returns 58. getEnum(91) still returns PROGRAM_LOCATION,
	 * because that lookup goes by number.
	 */
	PROGRAM_LOCATION (91, 7, "location"),
	PROTOCOL_OBJECT_TYPES_SUPPORTED (96, 8, "protocol-object-types-supported"),
	PROTOCOL_SERVICES_SUPPORTED (97, 8, "protocol-services-supported"),
	PROTOCOL_VERSION (98,2, "protocol-version"),
	RELIABILITY (103, 9, "reliability"),
	RELINQUISH_DEFAULT (104, 4, "relinquish-default"),
	RESOLUTION (106, 4, "resolution"),
	SEGMENTATION_SUPPORTED (107,9, "segmentation-supported"),
	STATUS_FLAGS (111, 8, "status-flags"),
	SYSTEM_STATUS (112, 9, "system-status"),
	STATE_TEXT (110, -1, "state-text"),
	TIME_DELAY (113, 2, "time-delay"),
	UNITS (117, 9, "units"),
	UPDATE_INTERVAL (118, 2, "update-interval"),
	UTC_OFFSET (119,2, "utc-offset"),
	VENDOR_IDENTIFIER (120,2,"vendor-identifier"),
	VENDOR_NAME (121, 7,  "vendor-name"),
	PROTOCOL_REVISION ( 139, 2, "protocol-revision"),
	RECORD_COUNT ( 141, 2, "record-count"),
	TOTAL_RECORD_COUNT (145, 2, "total-record-count"),
	BACKUP_FAILURE_TIMEOUT (153, 2, "backup-failure-timeout"),
	DATABASE_REVISION (155, 2, "database-revision"),
	MAX_SEGMENTS_ACCEPTED (167,2, "max-segments-accepted"),
	PROFILE_NAME (168, 7, "profile-name"),
	ALC_LOADED_PROGRAMS(4144, 8, "alc-loaded-programs"),
	ALC_ACTIVE_PARAMETER_SET (4145, 2, "alc-active-parameter-set"),
	ALC_FILE_FREE_SIZE(4146, 2, "alc-file-free-size"),
	ALC_FILE_OVERHEAD_SIZE(4147, 2, "alc-file-overhead-size"),
	AUTO_IDENTITY_SCHEME(4149, 7, "auto-identity-scheme"),
	AUTO_IDENTITY_BASE(4150, 7, "auto-identity-base"),
	ACTIVE_LOCALE(4152, 2, "active-locale"),
	PRIMARY_MSTP_BAUD_RATE(4161,2,"primary-mstp-baud-rate"),
	/**
	 * This is the one name containing spaces. getProtocolValue ignores case, so "alc device serial
	 * number" still matches and returns 4153.
	 */
	ALC_DEVICE_SERIAL_NUMBER(4153, 7, "ALC Device Serial Number"),
	NODE_SUBTYPE(207, 7, "node-subtype"),
	NODE_TYPE(208, 9, "node-type"),
	TIME_SYNC_RECIPIENTS(116, 6, "time-synchronization-recipients"),
	UTC_TIME_SYNC_RECIPIENTS(206, 6, "utc-time-synchronization-recipients"),
	TIME_SYNC_INTERVAL(204, 3, "time-synchronization-interval"),
	INTERVAL_OFFSET(195, 2, "interval-offset"),
	ADDRESS_ROTARY(1027, 2, "address-rotary"),

	/**
	 * getEnum returns this for any unlisted number. Its own value, 9999, also makes getEnum(9999)
	 * return it and getProtocolValue("unknown") return 9999.
	 */
	UNKNOWN(9999, -1, "UNKNOWN" );
	
	private int value;
	private int datatype;
	private String name;
	
	BACnetPropertyIdentifier(int v, int type, String text) { value = v; datatype = type; name = text; }
	
	public int protocolValue() { 
		return value; 
	}
	
	public int getDataType() {
		return datatype;
	}
	
	public String toString() { 
		return name; 
	}

    /**
     * For example, getEnum(85) returns PRESENT_VALUE and getEnum(5000) returns UNKNOWN.
     */
    public static BACnetPropertyIdentifier getEnum(int propid) {
    	for (BACnetPropertyIdentifier pi: BACnetPropertyIdentifier.values()) {
    		if (pi.protocolValue() == propid) {
    			return pi;
    		}
    	}
    	return UNKNOWN;
    }
    
    /**
     * A miss gives "?(n)" rather than the UNKNOWN text, so getText(5000) is "?(5000)".
     */
    public static String getText(int propid) {
    	for (BACnetPropertyIdentifier pi: BACnetPropertyIdentifier.values()) {
    		if (pi.protocolValue() == propid) {
    			return pi.toString();
    		}
    	}
	    return "?(" + propid + ")";
    }

	/**
	 * propertyName must not be null, since equalsIgnoreCase is called on it. A name that matches
	 * no constant gives 0.
	 */
	public static int getProtocolValue(String propertyName) {
		for (BACnetPropertyIdentifier bpi: values()) {
			if (propertyName.equalsIgnoreCase(bpi.toString())) {
				return bpi.protocolValue();
			}
		}
		
		return 0;
	}
	
	/**
	 * Prints "Value = 85", the protocol value of PRESENT_VALUE looked up by its name.
	 */
	public static void main(String [] args) {
		String test = "present-value";
		
		System.out.println("Value = " + getProtocolValue(test));
	}
}

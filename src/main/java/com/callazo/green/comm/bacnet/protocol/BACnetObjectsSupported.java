/*
 * Maps BACnet object type codes to enum constants that carry a display name and a short symbol,
 * and converts between codes, constants, names and symbols. Each constant stores its code twice,
 * as an int protocol value and as a short object type. Every static lookup scans values() linearly
 * against the int and returns the first match. A lookup that misses falls back differently:
 * getEnum returns UNKNOWN, getText returns a "?(n)" string, getSymbol returns the bare number and
 * fromSymbolToInt returns -1.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * Enumeration of BACnet object types.
 */
public enum BACnetObjectsSupported {
    /**
     * UNKNOWN carries -1 so getEnum can return it on a miss; because of that code, getEnum(-1) and
     * fromSymbolToInt("UKN") also resolve to it.
     */
    UNKNOWN		(-1, (short)-1,		"Unknown", "UKN"),
    ANALOG_INPUT	(0, (short)0,		"Analog Input", "AI"),
    ANALOG_OUTPUT	(1, (short)1,		"Analog Output", "AO"),
    ANALOG_VALUE	(2, (short)2,		"Analog Value", "AV"),
    BINARY_INPUT	(3, (short)3,		"Binary Input", "BI"),
    BINARY_OUTPUT 	(4, (short)4,		"Binary Output", "BO"),
    BINARY_VALUE	(5, (short)5,		"Binary Value", "BV"),
    CALENDAR		(6, (short)6,		"Calendar", "CAL"),
    COMMAND 		(7, (short)7,		"Command", "CMD"),
    DEVICE		(8, (short)8,		"Device", "DEV"),
    EVENT_ENROLLMENT	(9, (short)9,           "Event Enrollment", "EE"),
    FILE 		(10, (short)10,		"File", "FILE"),
    GROUP 		(11, (short)11,		"Group", "GRP"),
    LOOP		(12, (short)12,		"Loop", "LOOP"),
    MULISTATE_INPUT	(13, (short)13,		"Multi-State Input", "MSI"),
    MULITSTATE_OUTPUT	(14, (short)14,		"Multi-State Output", "MSO"),
    NOTIFICATION_CLASS	(15, (short)15,		"Notification Class", "NC"),
    PROGRAM		(16, (short)16,		"Program", "PRG"),
    SCHEDULE		(17, (short)17,		"Schedule", "SCH"),
    AVERAGING		(18, (short)18,		"Averaging", "AVG"),
    MULTISTATE_VALUE	(19, (short)19,		"Multi-State Value", "MSV"),
    TREND_LOG		(20, (short)20,		"Trend Log", "TRN"),
    LIFE_SAFETY_POINT	(21, (short)21,		"Life Safety Point", "LSP"),
    LIFE_SAFETY_ZONE	(22, (short)22,		"Life Safety Zone", "LSZ"),
    ACCUMULATOR		(23, (short)23,		"Accumulator", "ACC"),
    PULSE_CONVERTER	(24, (short)24,		"Pulse Converter", "PUL"),
    EVENT_LOG		(25, (short)25,		"Event Log", "EL"),
    GLOBAL_GROUP	(26, (short)26,		"Global Group", "GGRP"),
    TREND_LOG_MULTIPLE	(27, (short)27,		"Trend Log Multiple", "TLM"),
    LOAD_CONTROL	(28, (short)28,		"Load Control", "LC"),
    STRUCTURED_VIEW	(29, (short)29,		"Structured View", "STV"),
    ACCESS_DOOR		(30, (short)30,		"Access Door", "ACD"),
    TIMER		(31, (short)31,		"Timer", "TMR"),
    ACCESS_CREDENTIAL	(32, (short)32,		"Access Credential", "AC"),
    ACCESS_POINT	(33, (short)33,		"Access Point", "AP"),
    ACCESS_RIGHTS	(34, (short)34,		"Access Rights", "ACR"),
    ACCESS_USER		(35, (short)35,		"Access User", "AU"),
    ACCESS_ZONE		(36, (short)36,		"Access Zone", "AZ"),
    CREDENTIAL_DATA_INPUT (37, (short)37,	"Credential Data Input", "CDI"),
    NETWORK_SECURITY	(38, (short)38,		"Network Security", "NS"),
    BITSTRING_VALUE	(39, (short)39,		"Bitstring Value", "BSV"),
    CHARACTERSTRING_VALUE (40, (short)40,	"Character String Value", "CSV"),
    DATE_PATTERN_VALUE	  (41, (short)41,	"Date Pattern Value", "DPV"),
    DATE_VALUE		  (42, (short)42,	"Date Value", "DV"),
    DATETIME_PATTERN_VALUE(43, (short)43,	"Datetime Pattern Value", "DTPV"),
    DATETIME_VALUE	  (44, (short)44,	"Datetime Value", "DTV"),
    INTEGER_VALUE	(45, (short)45,		"Integer Value", "IV"),
    LARGE_ANALOG_VALUE	(46, (short)46,		"Large Analog Value", "LAV"),
    OCTETSTRING_VALUE	(47, (short)47,		"Octetstring Value", "OSV"),
    POSITIVE_INTEGER_VALUE (48, (short)48,	"Positive Integer Value", "PIV"),
    TIME_PATTERN_VALUE	(49, (short)49, 	"Time Pattern Value", "TPV"),
    TIME_VALUE		(50, (short)50,		"Time Value", "TV"),
    NOTIFICATION_FORWARDER	(51, (short)51, 	"Notification Forwarder", "NF"),
    ALERT_ENROLLMENT	(52, (short)52, 	"Alert Enrollment", "AE"),
    CHANNEL		(53, (short)53, 	"Channel", "CH"),
    LIGHTING_OUTPUT	(54, (short)54, 	"Lighting Output", "LO"),
    BINARY_LIGHTING_OUTPUT (55, (short)55, 	"Binary Lighting Output", "BL"),
    NETWORK_PORT	(56, (short)56, 	"Network Port", "NP"),
    ELEVATOR_GROUP	(57, (short)57, 	"Elevator Group", "EG"),
    ESCALATOR		(58, (short)58, 	"Escalator", "ES"),
    LIFT		(59, (short)59, 	"Lift", "LT"),
    STAGING		(60, (short)60, 	"Staging", "ST"),
    AUDIT_LOG		(61, (short)61,		"Audit Log", "AL"),
    AUDIT_REPORTER	(62, (short)62,		"Audit Reporter", "AR"),
    COLOR		(63, (short)63,		"Color", "CO"),
    COLOR_TEMPERATURE	(64, (short)64,		"Color Temperature", "CT"),

    /**
     * These codes, 0x300 to 0x305 (768 to 773), fall in the 128 to 1023 range BACnet sets aside
     * for vendor-specific object types. fromSymbolToInt matches their short symbols, so BYPASS is
     * found by "BYPASS_PD" and not by "BYPASS".
     */
    BTB 		(0x300, (short)0x300, "AirFlow", "BTB"),
    BTB_PD 		(0x301, (short)0x301, "AirFlow PD", "BTB_PD"),
    BYPASS 		(0x302, (short)0x302, "Bypass", "BYPASS_PD"),
    COLLECTOR		(0x303, (short)0x303, "Collector", "COLLECTOR"),
    PROVIDER		(0x304, (short)0x304, "Provider", "PROVIDER"),
    TABLE		(0x305, (short)0x305, "Table", "TABLE"),
;

    /**
     * All lookups compare this field. objectType holds the same number as a short for every
     * constant, including UNKNOWN at -1.
     */
    private int value;
    private short objectType;
    private String name;
	private String sname;

    BACnetObjectsSupported(int v, short c, String text, String shortName) { value = v; objectType = c; name = text; sname = shortName; }

    public int protocolValue() {
	return value;
    }

    public short getObjectType() {
		return objectType;
	}

    public String getShortName() {
		return sname;
	}

    /**
     * Returns the display name, for example "Analog Input" for ANALOG_INPUT, while name() and
     * valueOf still use the constant names.
     */
    public String toString() {
        return name;
    }

    /**
     * values() builds a fresh array on each call. Any code not listed, such as 100, yields
     * UNKNOWN.
     */
    public static BACnetObjectsSupported getEnum(int objType) {
        for (BACnetObjectsSupported ot: values()) {
            if (ot.protocolValue() == objType) {
                return ot;
            }
        }
        return UNKNOWN;
    }

    /**
     * A miss does not return UNKNOWN's name: getText(100) gives "?(100)", while getText(-1) gives
     * "Unknown".
     */
    public static String getText(int objType) {
    	for (BACnetObjectsSupported ot: values()) {
            if (ot.protocolValue() == objType) {
                return ot.toString();
            }
        }
	    return "?(" + objType + ")";
    }
    
    /**
     * A miss returns the number as text, so getSymbol(100) gives "100", which fromSymbolToInt
     * parses back to 100.
     */
    public static String getSymbol(int objType) {
    	for (BACnetObjectsSupported ot: values()) {
            if (ot.protocolValue() == objType) {
                return ot.getShortName();
            }
        }
	    return "" + objType;
    }

    /**
     * Given a string containing the object type or a string representation of the object type, returns
     * the protocol integer, value the string represents.
     * @param str The name of the BACnet object type or a string that represents the protocol value of a numeric object type.
     * @return The protocol value of the object type.
     */
	public static int fromSymbolToInt(String str) {
    	// Symbols are compared ignoring case, so "ai" and "AI" both give 0. Display names take no
    	// part, so "Analog Input" matches nothing and falls through to parsing.
    	for (BACnetObjectsSupported ot: values()) {
            if (ot.getShortName().equalsIgnoreCase(str)) {
                return ot.protocolValue();
            }
        }
    	
    	// A parsed number is returned even when no constant has it, so "999" gives 999. Text that
    	// is neither a symbol nor an integer gives -1, the value UNKNOWN carries. A null str also
    	// ends here, since equalsIgnoreCase(null) is false and Integer.parseInt(null) throws
    	// NumberFormatException.
    	try {
    		return Integer.parseInt(str);
    	}
    	catch(NumberFormatException nfe) {
    		return -1;
    	}
	}
}

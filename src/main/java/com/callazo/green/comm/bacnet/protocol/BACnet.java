/*
 * Holds the BACnet protocol constants that the rest of the package reads: BVLC function codes,
 * object types, property ids, service codes, APCI and NPCI header bits, datatype tags and the size
 * tables for APCI header fields. Next to the constants sits a small set of static helpers for
 * object identifiers. makeObjid checks the instance number and then hands packing to CommUtility,
 * while the string helpers use BACnetObjectsSupported for the type symbol. stringToInt and
 * intToDisplayString are a pair in which instance -1 in text and 0x3fffff in a packed id stand for
 * each other. The class keeps no mutable state of its own.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import java.util.StringTokenizer;

/**
 * This class defines the constants, enums, and utility methods
 * for the BACnet protocol
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BACnet
{
    // BACnet/IP BVLC Function specific constants
    //BVLC definitions for IP
    public static final byte BVLC_RESULT = 0x00;
    // The IPv4 function codes run without gaps from 0x00 through 0x0b, so each byte value in that
    // range names exactly one function here; a new code must not reuse one of them.
    public static final byte BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE = 0x01;
    public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE = 0x02;
    public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE_ACK = 0x03;
    // This group gives 0x04 to the forwarded NPDU, but the IPv6 group below gives 0x04 to
    // forwarded address resolution, so a function byte only has a meaning when read against the
    // group that matches the link in use.
    public static final byte BVLC_FORWARDED_NPDU = 0x04;
    public static final byte BVLC_REGISTER_FOREIGN_DEVICE = 0x05;
    public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE = 0x06;
    public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE_ACK = 0x07;
    public static final byte BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY = 0x08;
    public static final byte BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK = 0x09;
    // The original unicast and broadcast NPDU codes are adjacent (0x0a and 0x0b) and close this
    // group; nothing above 0x0b is defined for IPv4.
    public static final byte BVLC_ORIGINAL_UNICAST_NPDU = 0x0a;
    public static final byte BVLC_ORIGINAL_BROADCAST_NPDU = 0x0b;

    // BVLC definitions for BACnet/IPv6
    public static final byte IPV6_BVLC_RESULT = 0x0;
    // The IPv6 codes are written as single hex digits but are still bytes, and they run without
    // gaps from 0x0 to 0xC; only 0x0, the result code, means the same thing in both groups.
    public static final byte IPV6_BVLC_ORIGINAL_UNICAST_NPDU = 0x1;
    public static final byte IPV6_BVLC_ORIGINAL_BROADCAST_NPDU = 0x2;
    public static final byte IPV6_BVLC_ADDRESS_RESOLUTION = 0x3;
    public static final byte IPV6_BVLC_FORWARDED_ADDRESS_RESOLUTION = 0x4;
    public static final byte IPV6_BVLC_ADDRESS_RESOLUTION_ACK = 0x5;
    public static final byte IPV6_BVLC_VIRTUAL_ADDRESS_RESOLUTION = 0x6;
    public static final byte IPV6_BVLC_VIRTUAL_ADDRESS_RESOLUTION_ACK = 0x7;
    public static final byte IPV6_BVLC_FORWARDED_NPDU = 0x8;
    public static final byte IPV6_BVLC_REGISTER_FOREIGN_DEVICE = 0x9;
    public static final byte IPV6_BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY = 0xA;
    // From 0x1 on the two groups diverge: for example, 0x1 is original unicast for IPv6 but write
    // broadcast distribution table for IPv4, so a decoder must choose the group before it switches
    // on the byte.
    public static final byte IPV6_BVLC_SECURE_BVLL = 0xB;
    public static final byte IPV6_BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK = 0xC;

    // Device Status
    public static final byte DEVICE_STATUS_OPERATIONAL = 0x00;
    // Statuses 0x00 to 0x04 are consecutive, but initializing is 0x40 (64), far above them, so
    // code that loops over 0 to 4 misses it; deviceStatusIntToString lists all six values.
    public static final byte DEVICE_STATUS_OPERATIONAL_READ_ONLY = 0x01;
    public static final byte DEVICE_STATUS_DOWNLOAD_REQUIRED = 0x02;
    public static final byte DEVICE_STATUS_DOWNLOAD_IN_PROGRESS = 0x03;
    public static final byte DEVICE_STATUS_NON_OPERATIONAL = 0x04;
    public static final byte DEVICE_STATUS_INITIALIZING = 0x40;

    // Reinitialize constants
    public static final byte REINIT_COLDSTART = 0x00;
    // The reinitialize values are a separate number space from the restart reasons below: cold
    // start is 0 here but 1 there.
    public static final byte REINIT_WARMSTART = 0x01;

    // Backup start and end are the pair 2 and 3; they are kept next to each other because one
    // brackets the other.
    public static final byte REINIT_STARTBACKUP = 0x02;
    public static final byte REINIT_ENDBACKUP = 0x03;

    // The restore values 4, 5 and 6 cover start, end and abort of a restore and follow straight
    // after the backup pair.
    public static final byte REINIT_STARTRESTORE = 0x04;
    public static final byte REINIT_ENDRESTORE = 0x05;
    public static final byte REINIT_ABORTRESTORE = 0x06;

    // Activate changes is 7, the highest reinitialize value defined here.
    public static final byte REINIT_ACTIVATECHANGES = 0x07;

    // Restart reasons
    public static final byte RESTART_UNKNOWN = 0x00;
    // Restart reasons start at 0 for unknown, which shifts cold and warm start up by one compared
    // with the REINIT_ values; passing a REINIT_ constant where a RESTART_ one is expected would
    // name the wrong reason.
    public static final byte RESTART_COLDSTART = 0x01;
    public static final byte RESTART_WARMSTART = 0x02;
    public static final byte RESTART_DETECTEDPOWERLOST = 0x03;
    public static final byte RESTART_DETECTEDPOWEROFF = 0x04;
    public static final byte RESTART_HW_WATCHDOG = 0x05;
    public static final byte RESTART_SW_WATCHDOG = 0x06;
    public static final byte RESTART_SUSPENDED = 0x07;
    // Activate changes is 8 here but 7 in the reinitialize group, for the same one-step shift.
    public static final byte RESTART_ACTIVATECHANGES = 0x08;

    /**
     * Typical object types that can be retrieved by BACnetIP packet.
     */
    public static final short OBJTYPE_ANALOG_INPUT = 0;
    // The standard object types run as shorts from 0 through 64 with no gaps, which is 65 values;
    // 65 is also what getRequiredObjectSupportedSize returns for revisions above 23.
    public static final short OBJTYPE_ANALOG_OUTPUT = 1;
    public static final short OBJTYPE_ANALOG_VALUE = 2;
    public static final short OBJTYPE_BINARY_INPUT = 3;
    public static final short OBJTYPE_BINARY_OUTPUT = 4;
    public static final short OBJTYPE_BINARY_VALUE = 5;
    public static final short OBJTYPE_CALENDAR = 6;
    public static final short OBJTYPE_COMMAND = 7;
    // The device type, 8, is the type that main uses when it builds its test identifiers.
    public static final short OBJTYPE_DEVICE = 8;
    public static final short OBJTYPE_EVENT_ENROLLMENT = 9;
    public static final short OBJTYPE_FILE = 10;
    public static final short OBJTYPE_GROUP = 11;
    public static final short OBJTYPE_LOOP = 12;
    public static final short OBJTYPE_MULTISTATE_INPUT = 13;
    public static final short OBJTYPE_MULTISTATE_OUTPUT = 14;
    public static final short OBJTYPE_NOTIFICATION_CLASS = 15;
    // The program type, 16, is exported again below under the name TYPE_PROGRAM with the same
    // value.
    public static final short OBJTYPE_PROGRAM = 16;
    public static final short OBJTYPE_SCHEDULE = 17;
    public static final short OBJTYPE_AVERAGE = 18;
    public static final short OBJTYPE_MULTISTATE_VALUE = 19;
    // The trend log type, 20, is exported again below as OBJECT_TREND_LOG, and the trend log
    // multiple type, 27, as OBJECT_TREND_LOG_MULTIPLE.
    public static final short OBJTYPE_TRENDLOG = 20;
    public static final short OBJTYPE_LIFE_SAFETY_POINT = 21;
    public static final short OBJTYPE_LIFE_SAFETY_ZONE = 22;
    public static final short OBJTYPE_ACCUMULATOR = 23;
    public static final short OBJTYPE_PULSE_CONVERTER = 24;
    public static final short OBJTYPE_EVENT_LOG = 25;
    public static final short OBJTYPE_GLOBAL_GROUP = 26;
    public static final short OBJTYPE_TREND_LOG_MULTIPLE = 27;
    public static final short OBJTYPE_LOAD_CONTROL = 28;
    public static final short OBJTYPE_STRUCTURED_VIEW = 29;
    public static final short OBJTYPE_ACCESS_DOOR = 30;
    public static final short OBJTYPE_TIMER = 31;
    public static final short OBJTYPE_ACCESS_CREDENTIAL = 32;
    public static final short OBJTYPE_ACCESS_POINT = 33;
    public static final short OBJTYPE_ACCESS_RIGHTS = 34;
    public static final short OBJTYPE_ACCESS_USER = 35;
    public static final short OBJTYPE_ACCESS_ZONE = 36;
    public static final short OBJTYPE_CREDENTIAL_DATA_INPUT = 37;
    public static final short OBJTYPE_NETWORK_SECURITY = 38;
    public static final short OBJTYPE_BITSTRING_VALUE = 39;
    public static final short OBJTYPE_CHARACTERSTRING_VALUE = 40;
    public static final short OBJTYPE_DATEPATTERN_VALUE = 41;
    public static final short OBJTYPE_DATE_VALUE = 42;
    public static final short OBJTYPE_DATETIMEPATTERN_VALUE = 43;
    public static final short OBJTYPE_DATETIME_VALUE = 44;
    public static final short OBJTYPE_INTEGER_VALUE = 45;
    public static final short OBJTYPE_LARGE_ANALOG_VALUE = 46;
    public static final short OBJTYPE_OCTETSTRING_VALUE = 47;
    public static final short OBJTYPE_POSITIVE_INTEGER_VALUE = 48;
    public static final short OBJTYPE_TIMEPATTERN_VALUE = 49;
    public static final short OBJTYPE_TIME_VALUE = 50;
    public static final short OBJTYPE_NOTIFICATION_FORWARDER = 51;
    public static final short OBJTYPE_ALERT_ENROLLMENT = 52;
    public static final short OBJTYPE_CHANNEL = 53;
    public static final short OBJTYPE_LIGHTING_OUTPUT = 54;
    public static final short OBJTYPE_BINARY_LIGHTING_OUTPUT = 55;
    public static final short OBJTYPE_NETWORK_PORT = 56;
    public static final short OBJTYPE_ELEVATOR_GROUP = 57;
    public static final short OBJTYPE_ESCALATOR = 58;
    public static final short OBJTYPE_LIFT = 59;
    public static final short OBJTYPE_STAGING = 60;
    public static final short OBJTYPE_AUDIT_LOG = 61;
    public static final short OBJTYPE_AUDIT_REPORTER = 62;
    public static final short OBJTYPE_COLOR = 63;
    public static final short OBJTYPE_COLOR_TEMPERATURE = 64;

    // The types from 768 to 773 are consecutive and stand apart from the block that ends at 64.
    // makeObjid passes any type value through to CommUtility.makeObjid without checking it against
    // these constants.
    public static final short OBJTYPE_TEST_AND_BALANCE = 768; // Vendor types 128 - 1023
    public static final short OBJTYPE_TEST_AND_BALANCE_PD = 769;
    public static final short OBJTYPE_TEST_AND_BALANCE_BYP = 770;
    public static final short OBJTYPE_COLLECTOR = 771;
    public static final short OBJTYPE_PROVIDER = 772;
    public static final short OBJTYPE_TABLE = 773;

    /**
     * Constants for known properties
     */
    public static final int PROPID_ACKED_TRANSITIONS = 0;
    // Property ids are listed roughly, but not strictly, in numeric order, and some numbers such
    // as 13 and 18 have no constant at all, so look an id up by its value rather than by its
    // position in the list.
    public static final int PROPID_ACK_REQUIRED = 1;
    public static final int PROPID_ACTION = 2;
    public static final int PROPID_ACTION_TEXT = 3;
    public static final int PROPID_ACTIVE_TEXT = 4;
    public static final int PROPID_ACTIVE_VT_SESSIONS = 5;
    public static final int PROPID_ALARM_VALUE = 6;
    public static final int PROPID_ALARM_VALUES = 7;
    public static final int PROPID_ALL = 8;
    public static final int PROPID_ALL_WRITES_SUCCESSFUL = 9;
    public static final int PROPID_APDU_SEGMENT_TIMEOUT = 10;
    public static final int PROPID_APDU_TIMEOUT = 11;
    public static final int PROPID_APPLICATION_SOFTWARE_VERSION = 12;
    public static final int PROPID_BIAS = 14;
    // The time (16) is listed before the count (15), one of several places where the listing order
    // differs from the numeric order.
    public static final int PROPID_CHANGE_OF_STATE_TIME = 16;
    public static final int PROPID_CHANGE_OF_STATE_COUNT = 15;
    public static final int PROPID_NOTIFICATION_CLASS = 17;
    public static final int PROPID_CONTROLLED_VARIABLE_REFERENCE = 19;
    public static final int PROPID_CONTROLLED_VARIABLE_UNITS = 20;
    public static final int PROPID_CONTROLLED_VARIABLE_VALUE = 21;
    public static final int PROPID_COV_INCREMENT = 22;
    public static final int PROPID_DATE_LIST = 23;
    public static final int PROPID_DAYLIGHT_SAVINGS_STATUS = 24;
    public static final int PROPID_DEADBAND = 25;
    public static final int PROPID_DERIVATIVE_CONSTANT = 26;
    public static final int PROPID_DERIVATIVE_CONSTANT_UNITS = 27;
    public static final int PROPID_DESCRIPTION = 28;
    public static final int PROPID_DESCRIPTION_OF_HALT = 29;
    public static final int PROPID_DEVICE_ADDRESS_BINDING = 30;
    public static final int PROPID_DEVICE_TYPE = 31;
    public static final int PROPID_EFFECTIVE_PERIOD = 32;
    public static final int PROPID_ELAPSED_ACTIVE_TIME = 33;
    public static final int PROPID_ERROR_LIMIT = 34;
    public static final int PROPID_EVENT_ENABLE = 35;
    public static final int PROPID_EVENT_STATE = 36;
    public static final int PROPID_EVENT_TYPE = 37;
    public static final int PROPID_EXCEPTION_SCHEDULE = 38;
    public static final int PROPID_FAULT_VALUES = 39;
    public static final int PROPID_FEEDBACK_VALUE = 40;
    // Both exception schedule description ids, 554 and 557, sit among ids in the forties; they are
    // two distinct values, and code that handles one does not handle the other.
    public static final int PROPID_EXCEPTION_SCHEDULE_DESC_OLD = 554;
    public static final int PROPID_EXCEPTION_SCHEDULE_DESCRIPTION = 557;
    public static final int PROPID_FILE_ACCESS_METHOD = 41;
    public static final int PROPID_FILE_SIZE = 42;
    public static final int PROPID_FIRMWARE_REVISION = 44;
    public static final int PROPID_HIGH_LIMIT = 45;
    public static final int PROPID_IN_PROCESS = 47;
    public static final int PROPID_INSTANCE_OF = 48;
    public static final int PROPID_INTEGRAL_CONSTANT = 49;
    public static final int PROPID_INTEGRAL_CONSTANT_UNITS = 50;
    public static final int PROPID_LIMIT_ENABLE = 52;
    public static final int PROPID_LIST_OF_GROUP_MEMBERS = 53;
    public static final int PROPID_LIST_OF_OBJECT_PROPERTY_REFERENCES = 54;
    public static final int PROPID_LIST_OF_SESSION_KEYS = 55;
    public static final int PROPID_LOCAL_DATE = 56;
    public static final int PROPID_LOCAL_TIME = 57;
    public static final int PROPID_LOCATION = 58;
    public static final int PROPID_LOW_LIMIT = 59;
    public static final int PROPID_MANIPULATED_VARIABLE_REFERENCE = 60;
    public static final int PROPID_MAXIMUM_OUTPUT = 61;
    public static final int PROPID_MAX_APDU_LENGTH_ACCEPTED = 62;
    public static final int PROPID_MAX_INFO_FRAMES = 63;
    public static final int PROPID_MAX_MASTER = 64;
    public static final int PROPID_MAX_PRES_VALUE = 65;
    public static final int PROPID_MINIMUM_OFF_TIME = 66;
    public static final int PROPID_MINIMUM_ON_TIME = 67;
    public static final int PROPID_MINIMUM_OUTPUT = 68;
    public static final int PROPID_MIN_PRES_VALUE = 69;
    public static final int PROPID_MODEL_NAME = 70;
    public static final int PROPID_MODIFICATION_DATE = 71;
    public static final int PROPID_NOTIFY_TYPE = 72;
    public static final int PROPID_NUMBER_OF_APDU_RETRIES = 73;
    public static final int PROPID_NUMBER_OF_STATES = 74;
    public static final int PROPID_OBJECT_IDENTIFIER = 75;
    public static final int PROPID_OBJECT_LIST = 76;
    public static final int PROPID_OBJECT_NAME = 77;
    public static final int PROPID_OBJECT_PROPERTY_REFERENCE = 78;
    public static final int PROPID_OBJECT_TYPE = 79;
    public static final int PROPID_OPTIONAL = 80;
    public static final int PROPID_OUT_OF_SERVICE = 81;
    public static final int PROPID_OUTPUT_UNITS = 82;
    public static final int PROPID_EVENT_PARAMETERS = 83;
    public static final int PROPID_POLARITY = 84;
    // Present value, 85, is exported again below as PROP_PRESENT_VALUE, which the object classes
    // read.
    public static final int PROPID_PRESENT_VALUE = 85;
    public static final int PROPID_PRIORITY = 86;
    public static final int PROPID_PRIORITY_ARRAY = 87;
    public static final int PROPID_PRIORITY_FOR_WRITING = 88;
    public static final int PROPID_PROGRAM_CHANGE = 90;
    public static final int PROPID_PROGRAM_LOCATION = 91;
    public static final int PROPID_PROGRAM_STATE = 92;
    public static final int PROPID_PROPORTIONAL_CONSTANT = 93;
    public static final int PROPID_PROPORTIONAL_CONSTANT_UNITS = 94;
    public static final int PROPID_PROTOCOL_CONFORMANCE_CLASS = 95;
    public static final int PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED = 96;
    public static final int PROPID_PROTOCOL_SERVICES_SUPPORTED = 97;
    public static final int PROPID_PROTOCOL_VERSION = 98;
    public static final int PROPID_REASON_FOR_HALT = 100;
    public static final int PROPID_RECIPIENT_LIST = 102;
    public static final int PROPID_RELIABILITY = 103;
    public static final int PROPID_RELINQUISH_DEFAULT = 104;
    public static final int PROPID_REQUIRED = 105;
    public static final int PROPID_RESOLUTION = 106;
    public static final int PROPID_SEGMENTATION_SUPPORTED = 107;
    public static final int PROPID_SETPOINT = 108;
    public static final int PROPID_SETPOINT_REFERENCE = 109;
    public static final int PROPID_STATE_TEXT = 110;
    public static final int PROPID_STATUS_FLAGS = 111;
    public static final int PROPID_SYSTEM_STATUS = 112;
    public static final int PROPID_TIME_DELAY = 113;
    public static final int PROPID_TIME_OF_ACTIVE_TIME_RESET = 114;
    public static final int PROPID_TIME_OF_STATE_COUNT_RESET = 115;
    public static final int PROPID_TIME_SYNC_RECIPIENTS = 116;
    public static final int PROPID_UNITS = 117;
    public static final int PROPID_UPDATE_INTERVAL = 118;
    public static final int PROPID_UTC_OFFSET = 119;
    public static final int PROPID_VENDOR_IDENTIFIER = 120;
    public static final int PROPID_VENDOR_NAME = 121;
    public static final int PROPID_VT_CLASSES_SUPPORTED = 122;
    public static final int PROPID_WEEKLY_SCHEDULE = 123;
    public static final int PROPID_ATTEMPTED_SAMPLES = 124;
    public static final int PROPID_AVERAGE_VALUE = 125;
    public static final int PROPID_BUFFER_SIZE = 126;
    public static final int PROPID_CLIENT_COV_INCREMENT = 127;
    public static final int PROPID_COV_RESUBSCRIPTION_INTERVAL = 128;
    public static final int PROPID_EVENT_TIME_STAMPS = 130;
    public static final int PROPID_LOG_BUFFER = 131;
    // The value 132 appears a second time below as a literal in PROP_LOG_DEVICE_OBJECT_PROPERTY
    // rather than as a reference to this field, so the two stay equal only while both literals
    // match.
    public static final int PROPID_LOG_DEVICEOBJECTPROPERTY = 132;
    public static final int PROPID_ENABLE = 133;
    // LOG_ENABLE and ENABLE share 133. A switch on property ids can carry only one of them as a
    // case label, because a duplicate label does not compile, and a reverse lookup from 133 cannot
    // tell which name was meant.
    public static final int PROPID_LOG_ENABLE = 133;
    public static final int PROPID_LOG_INTERVAL = 134;
    public static final int PROPID_MAXIMUM_VALUE = 135;
    public static final int PROPID_MINIMUM_VALUE = 136;
    public static final int PROPID_NOTIFICATION_THRESHOLD = 137;
    public static final int PROPID_PROTOCOL_REVISION = 139;
    public static final int PROPID_RECORDS_SINCE_NOTIFICATION = 140;
    public static final int PROPID_RECORD_COUNT = 141;
    public static final int PROPID_START_TIME = 142;
    public static final int PROPID_STOP_TIME = 143;
    public static final int PROPID_STOP_WHEN_FULL = 144;
    public static final int PROPID_TOTAL_RECORD_COUNT = 145;
    public static final int PROPID_VALID_SAMPLES = 146;
    public static final int PROPID_WINDOW_INTERVAL = 147;
    public static final int PROPID_WINDOW_SAMPLES = 148;
    public static final int PROPID_MAXIMUM_VALUE_TIMESTAMP = 149;
    public static final int PROPID_MINIMUM_VALUE_TIMESTAMP = 150;
    public static final int PROPID_VARIANCE_VALUE = 151;
    public static final int PROPID_ACTIVE_COV_SUBSCRIPTIONS = 152;
    public static final int PROPID_BACKUP_FAILURE_TIMEOUT = 153;
    public static final int PROPID_CONFIGURATION_FILES = 154;
    public static final int PROPID_DATABASE_REVISION = 155;
    public static final int PROPID_LAST_RESTORE_TIME = 157;
    public static final int PROPID_MAINTENANCE_REQUIRED = 158;
    public static final int PROPID_MEMBER_OF = 159;
    public static final int PROPID_MODE = 160;
    public static final int PROPID_OPERATION_EXPECTED = 161;
    public static final int PROPID_SILENCED = 163;
    public static final int PROPID_TRACKING_VALUE = 164;
    public static final int PROPID_ZONE_MEMBERS = 165;
    public static final int PROPID_LIFE_SAFETY_ALARM_VALUES = 166;
    public static final int PROPID_MAX_SEGMENTS_ACCEPTED = 167;
    public static final int PROPID_PROFILE_NAME = 168;
    public static final int PROPID_AUTO_SLAVE_DISCOVERY = 169;
    public static final int PROPID_MANUAL_SLAVE_ADDRESS_BINDING = 170;
    // The proxy enable id (172) comes before the address binding id (171) in the listing, although
    // its number is higher.
    public static final int PROPID_SLAVE_PROXY_ENABLE = 172;
    public static final int PROPID_SLAVE_ADDRESS_BINDING = 171;
    public static final int PROPID_LAST_NOTIFY_RECORD = 173;
    public static final int PROPID_SCHEDULE_DEFAULT = 174;
    public static final int PROPID_ACCEPTED_MODES = 175;
    public static final int PROPID_ADJUST_VALUE = 176;
    public static final int PROPID_COUNT = 177;
    public static final int PROPID_COUNT_BEFORE_CHANGE = 178;
    public static final int PROPID_COUNT_CHANGE_TIME = 179;
    public static final int PROPID_COV_PERIOD = 180;
    public static final int PROPID_INPUT_REFERENCE = 181;
    public static final int PROPID_LIMIT_MONITORING_INTERVAL = 182;
    public static final int PROPID_LOGGING_OBJECT = 183;
    public static final int PROPID_LOGGING_RECORD = 184;
    public static final int PROPID_PRESCALE = 185;
    public static final int PROPID_PULSE_RATE = 186;
    public static final int PROPID_SCALE = 187;
    public static final int PROPID_SCALE_FACTOR = 188;
    public static final int PROPID_UPDATE_TIME = 189;
    public static final int PROPID_VALUE_BEFORE_CHANGE = 190;
    public static final int PROPID_VALUE_SET = 191;
    public static final int PROPID_VALUE_CHANGE_TIME = 192;
    public static final int PROPID_ALIGN_INTERVALS = 193;
    public static final int PROPID_INTERVAL_OFFSET = 195;
    public static final int PROPID_LAST_RESTART_REASON = 196;
    public static final int PROPID_LOGGING_TYPE = 197;
    public static final int PROPID_RESTART_NOTIFICATION_RECIPIENTS = 202;
    public static final int PROPID_TIME_SYNCHRONIZATION_INTERVAL = 204;
    // The time of device restart (203) is listed after the synchronization interval (204), so the
    // numeric order is again broken here.
    public static final int PROPID_TIME_OF_DEVICE_RESTART = 203;
    public static final int PROPID_TRIGGER = 205;
    public static final int PROPID_UTC_TIME_SYNCHRONIZATION_RECIPIENTS = 206;
    public static final int PROPID_NODE_SUBTYPE = 207;
    public static final int PROPID_NODE_TYPE = 208;
    public static final int PROPID_STRUCTURED_OBJECT_LIST = 209;
    public static final int PROPID_SUBORDINATE_ANNOTATIONS = 210;
    public static final int PROPID_SUBORDINATE_LIST = 211;
    public static final int PROPID_ACTUAL_SHED_LEVEL = 212;
    public static final int PROPID_DUTY_WINDOW = 213;
    public static final int PROPID_EXPECTED_SHED_LEVEL = 214;
    public static final int PROPID_FULL_DUTY_BASELINE = 215;
    public static final int PROPID_REQUESTED_SHED_LEVEL = 218;
    public static final int PROPID_SHED_DURATION = 219;
    public static final int PROPID_SHED_LEVEL_DESCRIPTIONS = 220;
    public static final int PROPID_SHED_LEVELS = 221;
    public static final int PROPID_STATE_DESCRIPTION = 222;
    public static final int PROPID_DOOR_ALARM_STATE = 226;
    public static final int PROPID_DOOR_EXTENDED_PULSE_TIME = 227;
    public static final int PROPID_DOOR_OPEN_TOO_LONG_TIME = 229;
    public static final int PROPID_DOOR_PULSE_TIME = 230;
    public static final int PROPID_DOOR_STATUS = 231;
    public static final int PROPID_DOOR_UNLOCK_DELAY_TIME = 232;
    public static final int PROPID_LOCK_STATUS = 233;
    public static final int PROPID_MASKED_ALARM_VALUES = 234;
    public static final int PROPID_SECURED_STATUS = 235;
    public static final int PROPID_ABSENTEE_LIMIT = 244;
    public static final int PROPID_ACCESS_ALARM_EVENTS = 245;
    public static final int PROPID_ACCESS_DOORS = 246;
    public static final int PROPID_ACCESS_EVENT = 247;
    public static final int PROPID_ACCESS_EVENT_AUTHENTICATION_FACTOR = 248;
    public static final int PROPID_ACCESS_EVENT_CREDENTIAL = 249;
    public static final int PROPID_ACCESS_EVENT_TIME = 250;
    public static final int PROPID_ACCESS_TRANSACTION_EVENTS = 251;
    public static final int PROPID_ACCOMPANIMENT = 252;
    public static final int PROPID_ACCOMPANIMENT_TIME = 253;
    public static final int PROPID_ACTIVATION_TIME = 254;
    public static final int PROPID_ACTIVE_AUTHENTICATION_POLICY = 255;
    public static final int PROPID_ASSIGNED_ACCESS_RIGHTS = 256;
    public static final int PROPID_AUTHENTICATION_FACTORS = 257;
    public static final int PROPID_AUTHENTICATION_POLICY_LIST = 258;
    public static final int PROPID_AUTHENTICATION_POLICY_NAMES = 259;
    public static final int PROPID_AUTHENTICATION_STATUS = 260;
    public static final int PROPID_AUTHORIZATION_MODE = 261;
    public static final int PROPID_BELONGS_TO = 262;
    public static final int PROPID_CREDENTIAL_DISABLE = 263;
    public static final int PROPID_CREDENTIAL_STATUS = 264;
    public static final int PROPID_CREDENTIALS = 265;
    public static final int PROPID_CREDENTIALS_IN_ZONE = 266;
    public static final int PROPID_DAYS_REMAINING = 267;
    public static final int PROPID_ENTRY_POINTS = 268;
    public static final int PROPID_EXIT_POINTS = 269;
    public static final int PROPID_EXPIRATION_TIME = 270;
    public static final int PROPID_EXTENDED_TIME_ENABLE = 271;
    public static final int PROPID_FAILED_ATTEMPT_EVENTS = 272;
    public static final int PROPID_FAILED_ATTEMPTS = 273;
    public static final int PROPID_FAILED_ATTEMPTS_TIME = 274;
    public static final int PROPID_LAST_ACCESS_EVENT = 275;
    public static final int PROPID_LAST_ACCESS_POINT = 276;
    public static final int PROPID_LAST_CREDENTIAL_ADDED = 277;
    public static final int PROPID_LAST_CREDENTIAL_ADDED_TIME = 278;
    public static final int PROPID_LAST_CREDENTIAL_REMOVED = 279;
    public static final int PROPID_LAST_CREDENTIAL_REMOVED_TIME = 280;
    public static final int PROPID_LAST_USE_TIME = 281;
    public static final int PROPID_LOCKOUT = 282;
    public static final int PROPID_LOCKOUT_RELINQUISH_TIME = 283;
    public static final int PROPID_MAX_FAILED_ATTEMPTS = 285;
    public static final int PROPID_MEMBERS = 286;
    public static final int PROPID_MUSTER_POINT = 287;
    public static final int PROPID_NEGATIVE_ACCESS_RULES = 288;
    public static final int PROPID_NUMBER_OF_AUTHENTICATION_POLICIES = 289;
    public static final int PROPID_OCCUPANCY_COUNT = 290;
    public static final int PROPID_OCCUPANCY_COUNT_ADJUST = 291;
    public static final int PROPID_OCCUPANCY_COUNT_ENABLE = 292;
    public static final int PROPID_OCCUPANCY_LOWER_LIMIT = 294;
    public static final int PROPID_OCCUPANCY_LOWER_LIMIT_ENFORCED = 295;
    public static final int PROPID_OCCUPANCY_STATE = 296;
    public static final int PROPID_OCCUPANCY_UPPER_LIMIT = 297;
    public static final int PROPID_OCCUPANCY_UPPER_LIMIT_ENFORCED = 298;
    public static final int PROPID_PASSBACK_MODE = 300;
    public static final int PROPID_PASSBACK_TIMEOUT = 301;
    public static final int PROPID_POSITIVE_ACCESS_RULES = 302;
    public static final int PROPID_REASON_FOR_DISABLE = 303;
    public static final int PROPID_SUPPORTED_FORMATS = 304;
    public static final int PROPID_SUPPORTED_FORMAT_CLASSES = 305;
    public static final int PROPID_THREAT_AUTHORITY = 306;
    public static final int PROPID_THREAT_LEVEL = 307;
    public static final int PROPID_TRACE_FLAG = 308;
    public static final int PROPID_TRANSACTION_NOTIFICATION_CLASS = 309;
    public static final int PROPID_USER_EXTERNAL_IDENTIFIER = 310;
    public static final int PROPID_USER_INFORMATION_REFERENCE = 311;
    // User type (318) is listed before user name (317); the numbers between 311 and 317 have no
    // constant.
    public static final int PROPID_USER_TYPE = 318;
    public static final int PROPID_USER_NAME = 317;
    public static final int PROPID_USES_REMAINING = 319;
    public static final int PROPID_ZONE_FROM = 320;
    public static final int PROPID_ZONE_TO = 321;
    public static final int PROPID_ACCESS_EVENT_TAG = 322;
    public static final int PROPID_GLOBAL_IDENTIFIER = 323;
    public static final int PROPID_VERIFICATION_TIME = 326;
    public static final int PROPID_BASE_DEVICE_SECURITY_POLICY = 327;
    public static final int PROPID_DISTRIBUTION_KEY_REVISION = 328;
    public static final int PROPID_DO_NOT_HIDE = 329;
    public static final int PROPID_KEY_SETS = 330;
    public static final int PROPID_LAST_KEY_SERVER = 331;
    public static final int PROPID_NETWORK_ACCESS_SECURITY_POLICIES = 332;
    public static final int PROPID_PACKET_REORDER_TIME = 333;
    public static final int PROPID_SECURITY_PDU_TIMEOUT = 334;
    public static final int PROPID_SECURITY_TIME_WINDOW = 335;
    public static final int PROPID_SUPPORTED_SECURITY_ALGORITHMS = 336;
    public static final int PROPID_UPDATE_KEY_SET_TIMEOUT = 337;
    public static final int PROPID_BACKUP_RESTORE_STATE = 338;
    public static final int PROPID_BACKUP_PREPARATION_TIME = 339;
    public static final int PROPID_RESTORE_COMPLETION_TIME = 340;
    public static final int PROPID_RESTORE_PREPARATION_TIME = 341;
    public static final int PROPID_BIT_MASK = 342;
    public static final int PROPID_BIT_TEXT = 343;
    public static final int PROPID_IS_UTC = 344;
    public static final int PROPID_GROUP_MEMBERS = 345;
    public static final int PROPID_GROUP_MEMBER_NAMES = 346;
    public static final int PROPID_MEMBER_STATUS_FLAGS = 347;
    public static final int PROPID_REQUESTED_UPDATE_INTERVAL = 348;
    public static final int PROPID_COVU_PERIOD = 349;
    public static final int PROPID_COVU_RECIPIENTS = 350;
    public static final int PROPID_EVENT_MESSAGE_TEXTS = 351;
    public static final int PROPID_EVENT_MESSAGE_TEXTS_CONFIG = 352;
    public static final int PROPID_EVENT_DETECTION_ENABLE = 353;
    public static final int PROPID_EVENT_ALGORITHM_INHIBIT = 354;
    public static final int PROPID_EVENT_ALGORITHM_INHIBIT_REF = 355;
    public static final int PROPID_TIME_DELAY_NORMAL = 356;
    public static final int PROPID_RELIABILITY_EVALUATION_INHIBIT = 357;
    public static final int PROPID_FAULT_PARAMETERS = 358;
    public static final int PROPID_FAULT_TYPE = 359;
    public static final int PROPID_LOCAL_FORWARDING_ONLY = 360;
    public static final int PROPID_PROCESS_IDENTIFIER_FILTER = 361;
    public static final int PROPID_PORT_FILTER = 363;
    public static final int PROPID_AUTHORIZATION_EXEMPTIONS = 364;
    public static final int PROPID_ALLOW_GROUP_DELAY_INHIBIT = 365;
    public static final int PROPID_CHANNEL_NUMBER = 366;
    public static final int PROPID_CONTROL_GROUPS = 367;
    public static final int PROPID_EXECUTION_DELAY = 368;
    public static final int PROPID_LAST_PRIORITY = 369;
    public static final int PROPID_WRITE_STATUS = 370;
    public static final int PROPID_PROPERTY_LIST = 371;
    public static final int PROPID_SERIAL_NUMBER = 372;
    public static final int PROPID_BLINK_WARN_ENABLE = 373;
    public static final int PROPID_DEFAULT_FADE_TIME = 374;
    public static final int PROPID_DEFAULT_RAMP_RATE = 375;
    public static final int PROPID_DEFAULT_STEP_INCREMENT = 376;
    public static final int PROPID_EGRESS_TIME = 377;
    public static final int PROPID_IN_PROGRESS = 378;
    public static final int PROPID_INSTANTANEOUS_POWER = 379;
    public static final int PROPID_LIGHTING_COMMAND = 380;
    public static final int PROPID_LIGHTING_COMMAND_DEFAULT_PRIORITY = 381;
    public static final int PROPID_MAX_ACTUAL_VALUE = 382;
    public static final int PROPID_MIN_ACTUAL_VALUE = 383;
    public static final int PROPID_POWER = 384;
    public static final int PROPID_TRANSITION = 385;
    public static final int PROPID_EGRESS_ACTIVE = 386;
    public static final int PROPID_INTERFACE_VALUE = 387;
    public static final int PROPID_FAULT_HIGH_LIMIT = 388;
    public static final int PROPID_FAULT_LOW_LIMIT = 389;
    public static final int PROPID_LOW_DIFF_LIMIT = 390;
    public static final int PROPID_STRIKE_COUNT = 391;
    public static final int PROPID_TIME_OF_STRIKE_COUNT_RESET = 392;
    public static final int PROPID_DEFAULT_TIMEOUT = 393;
    public static final int PROPID_INITIAL_TIMEOUT = 394;
    public static final int PROPID_LAST_STATE_CHANGE = 395;
    public static final int PROPID_STATE_CHANGE_VALUES = 396;
    public static final int PROPID_TIMER_RUNNING = 397;
    public static final int PROPID_TIMER_STATE = 398;
    public static final int PROPID_APDU_LENGTH = 399;
    public static final int PROPID_IP_ADDRESS = 400;
    public static final int PROPID_IP_DEFAULT_GATEWAY = 401;
    public static final int PROPID_IP_DHCP_ENABLE = 402;
    public static final int PROPID_IP_DHCP_LEASE_TIME = 403;
    public static final int PROPID_IP_DHCP_LEASE_TIME_REMAINING = 404;
    public static final int PROPID_IP_DHCP_SERVER = 405;
    public static final int PROPID_IP_DNS_SERVER = 406;
    public static final int PROPID_BACNET_IP_GLOBAL_ADDRESS = 407;
    public static final int PROPID_BACNET_IP_MODE = 408;
    public static final int PROPID_BACNET_IP_MULTICAST_ADDRESS = 409;
    public static final int PROPID_BACNET_IP_NAT_TRAVERSAL = 410;
    public static final int PROPID_IP_SUBNET_MASK = 411;
    public static final int PROPID_BACNET_IP_UDP_PORT = 412;
    public static final int PROPID_BBMD_ACCEPT_FD_REGISTRATIONS = 413;
    public static final int PROPID_BBMD_BROADCAST_DISTRIBUTION_TABLE = 414;
    public static final int PROPID_BBMD_FOREIGN_DEVICE_TABLE = 415;
    public static final int PROPID_CHANGES_PENDING = 416;
    public static final int PROPID_COMMAND = 417;
    public static final int PROPID_FD_BBMD_ADDRESS = 418;
    public static final int PROPID_FD_SUBSCRIPTION_LIFETIME = 419;
    public static final int PROPID_LINK_SPEED = 420;
    public static final int PROPID_LINK_SPEEDS = 421;
    public static final int PROPID_LINK_SPEED_AUTONEGOTIATE = 422;
    public static final int PROPID_MAC_ADDRESS = 423;
    public static final int PROPID_NETWORK_INTERFACE_NAME = 424;
    public static final int PROPID_NETWORK_NUMBER = 425;
    public static final int PROPID_NETWORK_NUMBER_QUALITY = 426;
    public static final int PROPID_NETWORK_TYPE = 427;
    public static final int PROPID_ROUTING_TABLE = 428;
    public static final int PROPID_VIRTUAL_MAC_ADDRESS_TABLE = 429;
    public static final int PROPID_COMMAND_TIME_ARRAY = 430;
    public static final int PROPID_CURRENT_COMMAND_PRIORITY = 431;
    public static final int PROPID_LAST_COMMAND_TIME = 432;
    public static final int PROPID_VALUE_SOURCE = 433;
    public static final int PROPID_VALUE_SOURCE_ARRAY = 434;
    public static final int PROPID_BACNET_IPV6_MODE = 435;
    public static final int PROPID_IPV6_ADDRESS = 436;
    public static final int PROPID_IPV6_PREFIX_LENGTH = 437;
    public static final int PROPID_BACNET_IPV6_UDP_PORT = 438;
    public static final int PROPID_IPV6_DEFAULT_GATEWAY = 439;
    public static final int PROPID_BACNET_IPV6_MULTICAST_ADDRESS = 440;
    public static final int PROPID_IPV6_DNS_SERVER = 441;
    public static final int PROPID_IPV6_AUTO_ADDRESSING_ENABLE = 442;
    public static final int PROPID_IPV6_DHCP_LEASE_TIME = 443;
    public static final int PROPID_IPV6_DHCP_LEASE_TIME_REMAINING = 444;
    public static final int PROPID_IPV6_DHCP_SERVER = 445;
    public static final int PROPID_IPV6_ZONE_INDEX = 446;
    public static final int PROPID_CAR_ASSIGNED_DIRECTION = 448;
    public static final int PROPID_CAR_DOOR_STATUS = 450;
    public static final int PROPID_CAR_DOOR_TEXT = 451;
    public static final int PROPID_CAR_DOOR_ZONE = 452;
    public static final int PROPID_CAR_DRIVE_STATUS = 453;
    public static final int PROPID_CAR_LOAD = 454;
    public static final int PROPID_CAR_LOAD_UNITS = 455;
    public static final int PROPID_CAR_MODE = 456;
    public static final int PROPID_CAR_MOVING_DIRECTION = 457;
    public static final int PROPID_CAR_POSITION = 458;
    public static final int PROPID_ELEVATOR_GROUP = 459;
    public static final int PROPID_ENERGY_METER = 460;
    public static final int PROPID_ENERGY_METER_REF = 461;
    public static final int PROPID_ESCALATOR_MODE = 462;
    public static final int PROPID_FAULT_SIGNALS = 463;
    public static final int PROPID_FLOOR_TEXT = 464;
    public static final int PROPID_GROUP_ID = 465;
    public static final int PROPID_GROUP_MODE = 467;
    public static final int PROPID_HIGHER_DECK = 468;
    public static final int PROPID_INSTALLATION_ID = 469;
    public static final int PROPID_LANDING_CALLS = 470;
    public static final int PROPID_LANDING_CALL_CONTROL = 471;
    public static final int PROPID_LOWER_DECK = 473;
    public static final int PROPID_MACHINE_ROOM_ID = 474;
    public static final int PROPID_MAKING_CAR_CALL = 475;
    public static final int PROPID_NEXT_STOPPING_FLOOR = 476;
    public static final int PROPID_OPERATION_DIRECTION = 477;
    public static final int PROPID_PASSENGER_ALARM = 478;
    public static final int PROPID_POWER_MODE = 479;
    public static final int PROPID_REGISTERED_CAR_CALL = 480;
    public static final int PROPID_ACTIVE_COV_MULTIPLE_SUBSCRIPTIONS = 481;
    public static final int PROPID_PROTOCOL_LEVEL = 482;
    public static final int PROPID_REFERENCE_PORT = 483;
    public static final int PROPID_PROFILE_LOCATION = 485;
    public static final int PROPID_TAGS = 486;
    public static final int PROPID_SUBORDINATE_NODE_TYPES = 487;
    public static final int PROPID_SUBORDINATE_TAGS = 488;
    public static final int PROPID_SUBORDINATE_RELATIONSHIPS = 489;
    public static final int PROPID_DEFAULT_SUBORDINATE_RELATIONSHIP = 490;
    public static final int PROPID_REPRESENTS = 491;
    public static final int PROPID_DEFAULT_PRESENT_VALUE = 492;
    public static final int PROPID_PRESENT_STAGE = 493;
    public static final int PROPID_STAGES = 494;
    public static final int PROPID_STAGE_NAMES = 495;
    public static final int PROPID_TARGET_REFERENCES = 496;

    // The audit ids form an unbroken run from 497 to 505, and the floor number and device UUID ids
    // follow at 506 and 507.
    public static final int PROPID_AUDIT_SOURCE_LEVEL = 497;
    public static final int PROPID_AUDIT_LEVEL = 498;
    public static final int PROPID_AUDIT_NOTIFICATION_RECIPIENT = 499;
    public static final int PROPID_AUDIT_PRIORITY_FILTER = 500;
    public static final int PROPID_AUDITABLE_OPERATIONS = 501;
    public static final int PROPID_DELETE_ON_FORWARD = 502;
    public static final int PROPID_MAXIMUM_SEND_DELAY = 503;
    public static final int PROPID_MONITORED_OBJECTS = 504;
    public static final int PROPID_SEND_NOW = 505;

    public static final int PROPID_FLOOR_NUMBER = 506;
    public static final int PROPID_DEVICE_UUID = 507;

    // The ids 661 to 663 stand apart from the run that ends at 507; they are consecutive among
    // themselves.
    public static final int PROPID_PRODUCT_TYPE = 661;
    public static final int PROPID_RAM_SIZE = 662;
    public static final int PROPID_UPGRADE_STATUS = 663;

    // This id is written in hex; 0x40B is 1035 in decimal.
    public static final int PROPID_ADDRESS_ROTARY = 0x40B;

    // This hex block runs from 0x1030 to 0x1039 with no constants at 0x1034 or 0x1037.
    public static final int PROPID_ALC_LOADED_PROGRAMS = 0x1030;
    public static final int PROPID_ALC_ACTIVE_PARAMETER_SET = 0x1031;
    public static final int PROPID_ALC_FILE_FREE_SIZE = 0x1032;
    public static final int PROPID_ALC_FILE_OVERHEAD_SIZE = 0x1033;
    public static final int PROPID_AUTO_IDENTITY_SCHEME = 0x1035;
    public static final int PROPID_AUTO_IDENTITY_BASE = 0x1036;
    public static final int PROPID_ACTIVE_LOCALE = 0x1038;
    public static final int PROPID_ALC_DEVICE_SERIAL_NUMBER = 0x1039;

    // This value, 0x1041, lies just past the end of the block above.
    public static final int PROPID_PRIMARY_MSTP_BAUD_RATE = 0x1041;

    // The download identity and source file tank size ids are the adjacent values 0x1046 and
    // 0x1047.
    public static final int PROPID_DOWNLOAD_IDENTITY = 0x1046;
    public static final int PROPID_SOURCE_FILE_TANK_SIZE = 0x1047;

    // This block spans 0x0ED8 to 0x0EE6. TABLE_TYPE (0x0EE4) is listed between LOCKED_VALUE
    // (0x0EDD) and VALUE_LABELS (0x0EDE), out of numeric order, so check the value itself before
    // adding a neighbour.
    public static final int PROPID_DST_DATES = 0x0ED8;
    public static final int PROPID_DST_OFFSET = 0x0ED9;
    public static final int PROPID_DST_EFFECTIVE_TIME = 0x0EDA;
    public static final int PROPID_ALLOW_LOCAL_SCHEDULE_EDIT = 0x0EDB;
    public static final int PROPID_LOCKED = 0x0EDC;
    public static final int PROPID_LOCKED_VALUE = 0x0EDD;
    public static final int PROPID_TABLE_TYPE = 0x0EE4;
    public static final int PROPID_VALUE_LABELS = 0x0EDE;
    public static final int PROPID_VALUES = 0x0EDF;
    public static final int PROPID_MODES = 0x0EE0;
    public static final int PROPID_TABLE_UNITS = 0x0EE1;
    public static final int PROPID_LOW_RANGES = 0x0EE2;
    public static final int PROPID_HIGH_RANGES = 0x0EE3;
    public static final int PROPID_NEXT_TRANSITION_TIME = 0x0EE5;

    public static final int PROPID_SECONDS_REMAINING = 0x0EE6;
    // Because both names resolve to one int, any switch or map keyed by property id can hold only
    // one entry for them.
    public static final int PROPID_MINUTES_REMAINING = 0x0EE6; // Same id as PROPID_SECONDS_REMAINING

    // FILE_VERSION (0x1202) is listed before ACTIVE_NETWORK_NUMBER (0x112d), although its value is
    // the larger of the two.
    public static final int PROPID_FILE_VERSION = 0x1202;

    public static final int PROPID_ACTIVE_NETWORK_NUMBER = 0x112d;

    /**
     * BACnet confirmed service codes
     */
    public static final byte ACKNOWLEDGE_ALARM = 0;
    // Confirmed service codes are grouped by category rather than sorted. They overlap the
    // unconfirmed codes below: 0 is both ACKNOWLEDGE_ALARM and I_AM. The APCI type of the PDU
    // therefore decides which table a service byte belongs to.
    public static final byte CONFIRMED_COV_NOTIFICATION = 1;
    public static final byte CONFIRMED_EVENT_NOTIFICATION = 2;
    public static final byte GET_ALARM_SUMMARY = 3;
    public static final byte GET_ENROLLMENT_SUMMARY = 4;
    public static final byte SUBSCRIBE_COV = 5;
    // GET_EVENT_INFORMATION (29) and CONFIRMED_AUDIT_NOTIFICATION (32) are placed in the alarm
    // group by category, although their numbers fall after the codes of later groups.
    public static final byte GET_EVENT_INFORMATION = 29;
    public static final byte CONFIRMED_AUDIT_NOTIFICATION = 32;
    // File services
    public static final byte ATOMIC_READ_FILE = 6;
    public static final byte ATOMIC_WRITE_FILE = 7;
    // Object Services
    public static final byte ADD_LIST_ELEMENT = 8;
    public static final byte REMOVE_LIST_ELEMENT = 9;
    public static final byte CREATE_OBJECT = 10;
    public static final byte DELETE_OBJECT = 11;
    // Property Services
    public static final byte READ_PROPERTY = 12;
    public static final byte READ_PROPERTY_CONDITIONAL = 13;
    public static final byte READ_PROPERTY_MULTIPLE = 14;
    public static final byte WRITE_PROPERTY = 15;
    public static final byte WRITE_PROPERTY_MULTIPLE = 16;
    // Additional Naming Services
    public static final byte READ_RANGE = 26;
    // Audit Services
    public static final byte AUDIT_LOG_QUERY = 33;

    // The enum constants carry no explicit code, so ordinal() follows their declaration order
    // (ENABLE 0, DISABLE 1, DISABLE_INITIATION 2); reordering them changes any value derived from
    // ordinal().
    public enum DeviceCommunicationControlRequest { ENABLE, DISABLE, DISABLE_INITIATION }
    // Miscellaneous Services
    public static final byte DEVICE_COMMUNICATION_CONTROL = 17;
    // The miscellaneous services run from 17 to 20, directly after the property services that end
    // at 16.
    public static final byte CONFIRMED_PRIVATE_TRANSFER = 18;
    public static final byte CONFIRMED_TEXT_MESSAGE = 19;
    public static final byte REINITIALIZE_DEVICE = 20;
    // Virtual Terminal Services
    public static final byte VT_OPEN = 21;
    // The virtual terminal codes 21 to 23 follow on, and the security codes 24 and 25 come after
    // them.
    public static final byte VT_CLOSE = 22;
    public static final byte VT_DATA = 23;
    // Security Services
    public static final byte AUTHENTICATE = 24;
    public static final byte REQUEST_KEY = 25;
    // Alarm and Event Services
    public static final byte LIFE_SAFETY_OPERATION = 27;
    // The subscription codes 28, 30 and 31 are not consecutive, because 29 belongs to
    // GET_EVENT_INFORMATION in the first group.
    public static final byte SUBSCRIBE_COV_PROPERTY = 28;
    public static final byte SUBSCRIBE_COV_MULTIPLE = 30;
    public static final byte CONFIRMED_COV_MULTIPLE = 31;

    /**
     * BACnet unconfirmed service codes
     */
    public static final byte I_AM = 0;
    // The unconfirmed service codes run without gaps from 0 through 14.
    public static final byte I_HAVE = 1;
    public static final byte UNCONFIRMED_COV_NOTIFICATION = 2;
    public static final byte UNCONFIRMED_EVENT_NOTIFICATION = 3;
    public static final byte UNCONFIRMED_PRIVATE_TRANSFER = 4;
    public static final byte UNCONFIRMED_TEXT_MESSAGE = 5;
    public static final byte TIME_SYNCHRONIZATION = 6;
    public static final byte WHO_HAS = 7;
    // WHO_IS is 8, the same number as the confirmed code ADD_LIST_ELEMENT, so it only has this
    // meaning in an unconfirmed request.
    public static final byte WHO_IS = 8;
    public static final byte UTC_TIME_SYNCHRONIZATION = 9;
    public static final byte WRITE_GROUP = 10;
    public static final byte UNCONFIRMED_COV_MULTIPLE = 11;
    public static final byte UNCONFIRMED_AUDIT_NOTIFICATION = 12;
    public static final byte WHO_AM_I = 13;
    public static final byte YOU_ARE = 14;

    /**
     * BACnet Segmentation values
     */
    public static final byte SEGMENTED_BOTH = 0;
    // The segmentation values are 0 to 3, where 0 means both directions and 3, the highest, means
    // no segmentation.
    public static final byte SEGMENTED_TRANSMIT = 1;
    public static final byte SEGMENTED_RECEIVE = 2;
    public static final byte NO_SEGMENTATION = 3;

    /**
     * BACnet notification class event types
     */
    public static final byte CHANGE_OF_BITSTRING = 0;
    // The event types skip 12, and NONE is 20 rather than the last value, so code that tests for a
    // range must not assume the codes are contiguous or that NONE ends them.
    public static final byte CHANGE_OF_STATE = 1;
    public static final byte CHANGE_OF_VALUE = 2;
    public static final byte COMMAND_FAILURE = 3;
    public static final byte FLOATING_LIMIT = 4;
    public static final byte OUT_OF_RANGE = 5;
    public static final byte COMPLEX_EVENT_TYPE = 6;
    public static final byte BUFFER_READY = 7;
    public static final byte CHANGE_OF_LIFE_SAFETY = 8;
    public static final byte EXTENDED = 9;
    public static final byte BUFFER_READY_NEW = 10;
    public static final byte UNSIGNED_RANGE = 11;
    public static final byte ACCESS_EVENT = 13;
    public static final byte DOUBLE_OUT_OF_RANGE = 14;
    public static final byte SIGNED_OUT_OF_RANGE = 15;
    public static final byte UNSIGNED_OUT_OF_RANGE = 16;
    public static final byte CHANGE_OF_CHARACTERSTRING = 17;
    public static final byte CHANGE_OF_STATUS_FLAGS = 18;
    public static final byte CHANGE_OF_RELIABILITY = 19;
    public static final byte NONE = 20;
    public static final byte CHANGE_OF_DISCRETE_VALUE = 21;
    public static final byte CHANGE_OF_TIMER = 22;

    /**
     * BACnet notification types
     */
    public static final byte NOTIFY_TYPE_ALARM = 0;
    // The notification types are 0 to 2, with alarm first.
    public static final byte NOTIFY_TYPE_EVENT = 1;
    public static final byte NOTIFY_TYPE_ACK_NOTIFICATION = 2;

    /**
     * APCI defns
     */
    public static final byte APCI_TYPE_CONF_REQ = 0x00;
    // Each APCI type is a multiple of 0x10 and lives in the upper nibble of the first APDU octet.
    // Masking with APCI_TYPE_MASK isolates it: a first octet of 0x0C gives 0x0C & 0xf0 = 0x00, a
    // confirmed request, and leaves 0x08 and 0x04 set in the lower nibble.
    public static final byte APCI_TYPE_UNCONF_REQ = 0x10;
    public static final byte APCI_TYPE_SIMPLE_ACK = 0x20;
    public static final byte APCI_TYPE_COMPLEX_ACK = 0x30;
    public static final byte APCI_TYPE_SEGMENT_ACK = 0x40;
    public static final byte APCI_TYPE_ERROR = 0x50;
    public static final byte APCI_TYPE_REJECT = 0x60;
    public static final byte APCI_TYPE_ABORT = 0x70;
    // As a byte, 0xf0 is -16, and in an & expression it widens to 0xfffffff0. Comparing (octet &
    // APCI_TYPE_MASK) with an APCI_TYPE_ value still works for all eight types, because those
    // values lie between 0x00 and 0x70 and are positive.
    public static final byte APCI_TYPE_MASK = (byte) 0xf0;

    // The flag bits occupy the lower nibble, below the type nibble, so they never overlap the
    // APCI_TYPE_ values.
    public static final byte APCI_SEG_BIT = 0x08;           // True if this segment is part of a segmented message
    public static final byte APCI_MOR_BIT = 0x04;           // True if more segments follow this segmented message
    public static final byte APCI_SA_BIT = 0x02;            // True if segmented responses are accepted
    // The NAK bit has the same value, 0x02, as the SA bit, so which meaning applies depends on the
    // PDU type read from the upper nibble.
    public static final byte APCI_NAK_BIT = 0x02;           // Negative acknowledgement
    public static final byte APCI_SRV_BIT = 0x01;           // True if an abort or reject is from server
    /**
     * this array translates the maximum number of segments the sender can accept in an APCI
     * header where 0 = unspecified and 7 is greater than 64
     */
    public static final int[] maxSegsTranslationArray = {255, 2, 4, 8, 16, 32, 64, 100};
    // These indices select entries in maxSegsTranslationArray: index 0 (unspecified) gives 255,
    // index 7 (more than 64) gives 100, and index 3 gives 8.
    public static final short APCI_MAX_SEGS_ACCEPTED_UNSPECIFIED = 0;
    public static final short APCI_MAX_SEGS_ACCEPTED_GREATER_THAN_64 = 7;

    /**
     * this array translates max response APDU size in an APCI header.
     */
    public static final short[] maxResponseTranslationArray = {50, 128, 206, 480, 1024, 1476};
    // These indices select entries in maxResponseTranslationArray: 0 gives 50, 3 gives 480 and 5
    // gives 1476. The array has six entries, so an index of 6 or more throws
    // ArrayIndexOutOfBoundsException.
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_MIN = 0;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_128 = 1;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_206 = 2;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_480 = 3;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_1024 = 4;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_1476 = 5;

    /**
     * BACnet network layer message types.
     */
    public static final byte WHO_IS_ROUTER_TO_NETWORK = 0;
    // The network layer message types run without gaps from 0 through 19.
    public static final byte I_AM_ROUTER_TO_NETWORK = 1;
    public static final byte I_COULD_BE_ROUTER_TO_NETWORK = 2;
    public static final byte REJECT_MESSAGE_TO_NETWORK = 3;
    public static final byte ROUTER_BUSY_TO_NETWORK = 4;
    public static final byte ROUTER_AVAILABLE_TO_NETWORK = 5;
    public static final byte INITIALIZE_ROUTING_TABLE = 6;
    public static final byte INITIALIZE_ROUTING_TABLE_ACK = 7;
    public static final byte ESTABLISH_CONNECTION_TO_NETWORK = 8;
    public static final byte DISCONNECT_CONNECTION_TO_NETWORK = 9;
    public static final byte CHALLENGE_REQUEST = 10;
    public static final byte SECURITY_PAYLOAD = 11;
    public static final byte SECURITY_RESPONSE = 12;
    public static final byte REQUEST_KEY_UPDATE = 13;
    public static final byte UPDATE_KEY_SET = 14;
    public static final byte UPDATE_DISTRIBUTION_KEY = 15;
    public static final byte REQUEST_MASTER_KEY = 16;
    public static final byte SET_MASTER_KEY = 17;
    public static final byte WHAT_IS_NETWORK_NUMBER = 18;
    public static final byte NETWORK_NUMBER_IS = 19;

    // These values exceed a byte's range of -128 to 127, so the cast makes them negative (0x82
    // becomes -126). Compare them with another byte, or mask the received byte with 0xff before
    // comparing it with an int literal.
    public static final byte REQUEST_ROUTER_PORT_INFO = (byte) 0x82;
    public static final byte RESPONSE_ROUTER_PORT_INFO = (byte) 0x83;
    public static final byte REQUEST_SERVICE_PORT_ROUTING = (byte) 0x84;
    public static final byte RESPONSE_SERVICE_PORT_ROUTING = (byte) 0x85;

    // The control flags are separate bits and combine by OR. A control octet of 0x24, for example,
    // has destination info and data expecting reply set, with priority 0 in the two bits kept by
    // NPCI_CTRL_PRI_MASK. NETMSG as a byte is -128.
    public static final byte NPCI_CTRL_NETMSG = (byte) 0x80;// Network Layer message
    public static final byte NPCI_CTRL_DINFO = (byte) 0x20;// Destination addresses present
    public static final byte NPCI_CTRL_SINFO = (byte) 0x08;// Source addresses present
    public static final byte NPCI_CTRL_DER = (byte) 0x04;// Data Expecting Reply
    public static final byte NPCI_CTRL_PRI_MASK = (byte) 0x03;// Message priority

    /**
     * BACnet character encoding definitions.
     */
    @Deprecated
    public static final byte ANSI_X34 = 0x00;          // Same code as UTF_8
    // UTF_8 shares the code 0 with ANSI_X34, so mapEncoding lists only UTF_8 as a case label,
    // since a second label of 0 would not compile; both names map to "UTF-8".
    public static final byte UTF_8 = 0x00;
    public static final byte IBMMSFT_DBCS = 0x01;
    public static final byte JISC_6226 = 0x02;
    public static final byte ISO10646_UCS4 = 0x03;
    // mapEncoding maps UCS2 to "UTF-16" but returns null for UCS4, DBCS and JIS, because it has no
    // charset name for them.
    public static final byte ISO10646_UCS2 = 0x04;
    public static final byte ISO8859_1 = 0x05;

    /*  BACnet Application Layer Definitions */

    //
    // Defines for BACnet Datatypes
    //
    public static final byte DATATYPE_NULL = (byte) 0;//= null 0
    // The application datatype codes are 0 to 13. The internal codes that follow start at 100, so
    // they never equal one of these.
    public static final byte DATATYPE_BOOL = (byte) 1;// boolean
    public static final byte DATATYPE_UNS = (byte) 2;// Unsigned Integer
    public static final byte DATATYPE_INT = (byte) 3;// Signed Integer
    public static final byte DATATYPE_REAL = (byte) 4;// REAL
    public static final byte DATATYPE_DOUBLE = (byte) 5;// Double Precision Real
    public static final byte DATATYPE_OCTSTR = (byte) 6;// Octet String
    public static final byte DATATYPE_CHRSTR = (byte) 7;// Character String
    public static final byte DATATYPE_BITSTR = (byte) 8;// Bit String
    public static final byte DATATYPE_ENUM = (byte) 9;// Enumerated Type
    public static final byte DATATYPE_DATE = (byte) 10;// Date
    public static final byte DATATYPE_TIME = (byte) 11;// Time
    public static final byte DATATYPE_OBJID = (byte) 12;// Object Identifier
    public static final byte DATATYPE_ARRAY = (byte) 13;// Array
    //
    // definitions for NPDU contexts - application block
    //
    public static final byte DATATYPE_OPEN = (byte) 100;// Opening Tag
    public static final byte DATATYPE_CLOSE = (byte) 101;// Closing Tag
    public static final byte DATATYPE_CONTEXT = (byte) 102;// Context Specific Tag
    //
    // definitions for Database actions and events
    // in processing different sub-block of data.
    //
    public static final byte DATATYPE_ADDR = (byte) 103;
    public static final byte DATATYPE_ABIND = (byte) 104;
    public static final byte DATATYPE_ERROR = (byte) 105;
    public static final byte DATATYPE_TIMESTAMP = (byte) 106;

    // NONE and UNKNOWN are both -1, so a value of -1 cannot tell an NPDU context apart from an
    // unknown datatype.
    public static final byte DATATYPE_NONE = (byte) -1;// NPDU context


    public static final byte DATATYPE_UNKNOWN = (byte) -1;// Used For An Unknown Datatype

    // Property ids under the PROP_ names the object classes read (same values as PROPID_*).
    public static final int PROP_OBJECT_TYPE = PROPID_OBJECT_TYPE;
    // Each PROP_ alias is initialised from its PROPID_ constant, so it always has the same value.
    // As compile-time constants, they are copied into the classes that use them, which must be
    // recompiled if a value changes.
    public static final int PROP_OBJECT_IDENTIFIER = PROPID_OBJECT_IDENTIFIER;
    public static final int PROP_OBJECT_NAME = PROPID_OBJECT_NAME;
    public static final int PROP_DESCRIPTION = PROPID_DESCRIPTION;
    public static final int PROP_RECORD_COUNT = PROPID_RECORD_COUNT;
    public static final int PROP_LOG_ENABLE = PROPID_LOG_ENABLE;
    public static final int PROP_TOTAL_RECORD_COUNT = PROPID_TOTAL_RECORD_COUNT;
    public static final int PROP_STOP_WHEN_FULL = PROPID_STOP_WHEN_FULL;
    public static final int PROP_STOP_TIME = PROPID_STOP_TIME;
    public static final int PROP_STATUS_FLAGS = PROPID_STATUS_FLAGS;
    public static final int PROP_START_TIME = PROPID_START_TIME;
    public static final int PROP_PROPERTY_LIST = PROPID_PROPERTY_LIST;
    public static final int PROP_PROFILE_NAME = PROPID_PROFILE_NAME;
    public static final int PROP_LOG_INTERVAL = PROPID_LOG_INTERVAL;
    public static final int PROP_LOG_BUFFER = PROPID_LOG_BUFFER;
    public static final int PROP_LOGGING_TYPE = PROPID_LOGGING_TYPE;
    public static final int PROP_EVENT_STATE = PROPID_EVENT_STATE;
    public static final int PROP_CLIENT_COV_INCREMENT = PROPID_CLIENT_COV_INCREMENT;
    public static final int PROP_BUFFER_SIZE = PROPID_BUFFER_SIZE;
    public static final int PROP_WEEKLY_SCHEDULE = PROPID_WEEKLY_SCHEDULE;
    public static final int PROP_EXCEPTION_SCHEDULE = PROPID_EXCEPTION_SCHEDULE;
    public static final int PROP_SCHEDULE_DEFAULT = PROPID_SCHEDULE_DEFAULT;
    public static final int PROP_RELIABILITY = PROPID_RELIABILITY;
    public static final int PROP_PRIORITY_FOR_WRITING = PROPID_PRIORITY_FOR_WRITING;
    public static final int PROP_PRESENT_VALUE = PROPID_PRESENT_VALUE;
    public static final int PROP_OUT_OF_SERVICE = PROPID_OUT_OF_SERVICE;
    public static final int PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES = PROPID_LIST_OF_OBJECT_PROPERTY_REFERENCES;
    public static final int PROP_EFFECTIVE_PERIOD = PROPID_EFFECTIVE_PERIOD;
    // This alias is a literal 132 rather than a reference to PROPID_LOG_DEVICEOBJECTPROPERTY, so
    // editing one value does not change the other.
    public static final int PROP_LOG_DEVICE_OBJECT_PROPERTY = 132;

    // Object types, character set and tag type under the names the object classes read.
    public static final short OBJECT_TREND_LOG = OBJTYPE_TRENDLOG;
    // These object type aliases take their values from the OBJTYPE_ constants: 20, 27 and 16.
    public static final short OBJECT_TREND_LOG_MULTIPLE = OBJTYPE_TREND_LOG_MULTIPLE;
    public static final short TYPE_PROGRAM = OBJTYPE_PROGRAM;
    // STRING_UTF8 and NULL are both 0, taken from UTF_8 and DATATYPE_NULL; they belong to
    // different fields of a message and are not interchangeable in meaning.
    public static final byte STRING_UTF8 = UTF_8;
    public static final byte NULL = DATATYPE_NULL;

    /**
     * BACnet file access methods
     */
    public static final byte FILE_ACCESS_RECORD = 0;
    // Record access is 0 and stream access is 1.
    public static final byte FILE_ACCESS_STREAM = 1;

    ////
    //// Event state definitions (normal, fault, offnormal, high limit, low limit, life safety alarm)
    ////
    public static final byte EVENT_STATE_NORMAL = 0;
    // The event states run without gaps from normal (0) to life safety alarm (5).
    public static final byte EVENT_STATE_FAULT = 1;
    public static final byte EVENT_STATE_OFFNORMAL = 2;
    public static final byte EVENT_STATE_HIGH_LIMIT = 3;
    public static final byte EVENT_STATE_LOW_LIMIT = 4;
    public static final byte EVENT_STATE_LIFE_SAFETY_ALARM = 5;

    // Normalises the instance before CommUtility.makeObjid packs it with the type. An instance
    // below -1, above 0x3fffff (4194303), or flagged by CommUtility.isWildCardInstance is replaced
    // by -1. For example, 0x400001 becomes -1 and -2 becomes -1, while 4 passes through unless it
    // counts as a wildcard. The type is not checked here.
    public static int makeObjid(int type, int inst) {
        // The test is "< -1" rather than "< 0", so -1 itself passes through unchanged; 0x3fffff
        // also passes the upper bound because the test is strict.
        if (inst < -1 || CommUtility.isWildCardInstance(inst) || inst > 0x3fffff)
            inst  = -1;
        // All bit packing is left to CommUtility; this method only decides which instance value
        // that call receives.
        return CommUtility.makeObjid(type, inst);
    }

    // Splits a packed id by delegating to CommUtility; intToDisplayString uses it together with
    // getObjidInstance to turn an id back into text.
    public static int getObjidType(int objid) {
        return CommUtility.getObjidType(objid);
    }

    // Returns the instance part as CommUtility extracts it; intToDisplayString treats a result of
    // 0x3fffff as -1 for display.
    public static int getObjidInstance(int objid) {
        return CommUtility.getObjidInstance(objid);
    }

    // Passes the media type and a fixed third argument of 0xBAC0 to CJCommUtility; any CJException
    // raised there reaches the caller unchanged.
    public static byte[] parseMacAddressString(String macString, MediaType mediaType) throws CJException {
        return CJCommUtility.parseMacAddressString(macString, mediaType, 0xBAC0);
    }

    // Parses "type:instance" into a packed id, or returns -1 if any step throws. The type token
    // goes through BACnetObjectsSupported.fromSymbolToInt and the instance through
    // Integer.parseInt. Tokens after the second are ignored, so "A:5:9" is read as "A" and 5.
    public static int stringToInt(String str) {
        try {
            // StringTokenizer skips empty tokens, so a leading colon or a doubled one is absorbed:
            // ":A::5" still yields the tokens "A" and "5".
            StringTokenizer tokens = new StringTokenizer(str, ":");
            int type = BACnet.objectTypeStringToInt(tokens.nextToken());
            // A non-numeric instance throws NumberFormatException, and a string with only one
            // token throws NoSuchElementException here; the catch below turns both into -1.
            int instance = Integer.parseInt(tokens.nextToken());
            // An instance of -1 becomes 0x3fffff before makeObjid, which keeps it because it is
            // not above the bound (unless isWildCardInstance flags it). This is the reverse of the
            // mapping in intToDisplayString.
            return BACnet.makeObjid(type, instance == -1 ? 0x3fffff : instance);
        } catch (Exception e) {
            // Every failure, including a null string, ends here, so callers cannot tell a bad type
            // token from a bad instance token; the only signal is -1.
            return -1;
        }
    }

    // Formats the id entirely through CommUtility, unlike intToDisplayString, which does not map
    // instance 0x3fffff to -1 and builds the type name from BACnetObjectsSupported.
    public static String intToString(int objid) {
        return CommUtility.intToString(objid);
    }

    // Builds "symbol:instance" from a packed id. An instance of 12 shows as its number, but
    // 0x3fffff shows as -1, so output such as "X:-1" parses back through stringToInt to the same
    // instance.
    public static String intToDisplayString(int objid) {
        int type = getObjidType(objid);
        int instance = getObjidInstance(objid);
        if (instance == 0x3fffff)
            instance = -1;
        // The symbol comes from BACnetObjectsSupported.getSymbol, so what is shown for a type it
        // does not know depends on that class.
        String strType = objectTypeIntToString(type);
        return strType + ":" + instance;
    }

    // Maps a BACnet character set code to a Java charset name, or to null when there is no
    // mapping. "UTF-8", "UTF-16" and "ISO-8859-1" are charsets that every Java platform must
    // support. A caller must check for null before passing the result to new String(bytes, name),
    // which throws NullPointerException on a null name.
    public static String mapEncoding(byte encoding) {
        switch (encoding) {
            case UTF_8:               return "UTF-8";
            case IBMMSFT_DBCS:        return null;
            case JISC_6226:           return null;
            case ISO10646_UCS4:       return null;
            // Java's "UTF-16" decoder reads bytes as big-endian when no byte order mark is
            // present.
            case ISO10646_UCS2:       return "UTF-16";
            case ISO8859_1:           return "ISO-8859-1";
            // Any code outside 0 to 5, including a negative byte, returns null, just as the three
            // codes without a mapping above do.
            default: return null;
        }
    }
    // stringToInt depends on this for its type token; the result for an unknown symbol is whatever
    // BACnetObjectsSupported.fromSymbolToInt returns.
    public static int objectTypeStringToInt(String str) {
        return BACnetObjectsSupported.fromSymbolToInt(str);
    }

    // Delegates to BACnetObjectsSupported; intToDisplayString uses this for the part before the
    // colon.
    public static String objectTypeIntToString(int type) {
        return BACnetObjectsSupported.getSymbol(type);
    }

    // The switch takes an int while the case labels are byte constants, which Java allows because
    // each constant widens to int; 0x40 therefore matches a status of 64.
    @SuppressWarnings("SameReturnValue")
    public static String deviceStatusIntToString(int status) {
        switch (status) {
            case DEVICE_STATUS_OPERATIONAL:                 return "Operational";
            case DEVICE_STATUS_OPERATIONAL_READ_ONLY:       return "Operational (Read Only)";
            case DEVICE_STATUS_DOWNLOAD_REQUIRED:           return "Download Required";
            case DEVICE_STATUS_DOWNLOAD_IN_PROGRESS:        return "Download In Progress";
            case DEVICE_STATUS_NON_OPERATIONAL:             return "Non Operational";
            case DEVICE_STATUS_INITIALIZING:                return "Initializing";

        }
        // Any status without a case falls through to its decimal form, so 5 gives "5" and -1 gives
        // "-1".
        return Integer.toString(status);
    }

    // The tests run in ascending order, so each "<=" only sees revisions that the earlier tests
    // rejected. A revision of 10 fails "== 9" and passes "<= 12", giving 51; 13 gives 53, and 24
    // or above gives 65. A negative revision passes "<= 3" and gives 23.
    public static int getRequiredObjectSupportedSize(int protocol_revision) {
        // Number of object types required in the supported object types list for the given revision
        if (protocol_revision == 0) return 18;
        if (protocol_revision == 1) return 21;
        if (protocol_revision <= 3) return 23;
        if (protocol_revision == 4) return 25;
        if (protocol_revision == 5) return 30;
        if (protocol_revision <= 8) return 31;
        if (protocol_revision == 9) return 38;
        if (protocol_revision <= 12) return 51;
        if (protocol_revision <= 13) return 53;
        if (protocol_revision <= 15) return 55;
        if (protocol_revision == 16) return 56;
        if (protocol_revision <= 19) return 60;
        if (protocol_revision <= 23) return 63;

        return 65;
    }

    // Maps a protocol revision to a required count of service bits. Revisions 2 to 13 share 40 and
    // 14 to 17 share 41, and any value outside 0 to 21, negatives included, falls to the default
    // of 49. The method reads no instance fields.
    public int getRequiredServicesSupportedSize(int protocol_revision) {
        // Number of service bits required in the supported services list for the given revision
        switch (protocol_revision) {
            case 0: return 35;
            case 1: return 37;
            case 2:case 3: case 4: case 5: case 6: case 7:
            case 8: case 9: case 10: case 11: case 12:
            case 13: return 40;
            case 14: case 15: case 16: case 17: return 41;
            case 18: case 19: return 44;
            case 20: case 21: return 47;
            default: return 49;
        }
    }


    /**
     * Concatenates the two passed array buffers and returns a combined array
     *
     * @param src1  Array to concatenate
     * @param src2  Array to concatenate
     * @return      Array which concatenates the input buffers
     */
    @Deprecated
    public static short[] concatArrays(short[] src1, short[] src2) {

        // Reading src1.length or src2.length throws NullPointerException if either argument is
        // null. The result is a new array, and the inputs are left unchanged.
        short[] all = new short[src1.length + src2.length];
        System.arraycopy(src1, 0, all, 0, src1.length);
        // The second copy starts at src1.length: for {1,2} and {3,4,5}, src2 lands at indices 2 to
        // 4 of a five-element result.
        System.arraycopy(src2, 0, all, src1.length, src2.length);
        return all;
    }

    /**
     * Concatenates the two passed array buffers and returns a combined array
     *
     * @param src1  Array to concatenate
     * @param src2  Array to concatenate
     * @return      returns array containing combined src1 and src2 arrays
     *
     */
    public static int[] concatArrays(int[] src1, int[] src2) {

        // This overload does the same for int arrays; an empty src1 simply makes the result a copy
        // of src2.
        int[] all = new int[src1.length + src2.length];
        System.arraycopy(src1, 0, all, 0, src1.length);
        System.arraycopy(src2, 0, all, src1.length, src2.length);
        return all;
    }

    // Prints makeObjid's result for edge-case instance numbers so the normalisation can be checked
    // by eye.
    public static void main(String[] args) {
        // The cases cover the upper bound itself (0x3fffff), -1, one value just above the bound
        // plus one (0x400001, replaced by -1), an ordinary instance (4) and a value below -1 (-2,
        // also replaced by -1).
        int tests[] = {0x3fffff, -1, 0x400001, 4, -2};

        for (int i = 0; i < tests.length; i++) {
            // Every case uses the device type, so only the instance handling changes between lines
            // of output.
            int objid = makeObjid(BACnet.OBJTYPE_DEVICE, tests[i]);
            // Prints the raw int next to CommUtility's string form, not intToDisplayString, so
            // 0x3fffff is shown as CommUtility formats it rather than as -1.
            System.out.println("objid: " + objid + " devid: " + intToString(objid));
        }

    }


}

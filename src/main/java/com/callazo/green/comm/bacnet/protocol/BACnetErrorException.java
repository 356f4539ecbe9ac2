/*
 * Turns BACnet error class and error code pairs into exceptions whose reason packs the class into
 * the upper 16 bits and the code into the lower 16 bits of one int. Two nested registries map
 * short values to shared ErrorClass and ErrorCode instances. The public constants fill these
 * registries when the outer class initializes. A lookup of an unregistered value creates and
 * registers an "Unknown" entry, so every lookup returns an instance. Each constructor funnels into
 * the eight-argument one, which hands the code's error number and a detail string to
 * BACnetException and then computes the packed reason, while the int-reason constructors first
 * split the int back through getErrorClassEnum and getErrorCodeEnum.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The BACnetErrorException class wraps BACnet Error Codes that are received in BACnet Packets
 * into a detailed exception report.  It extends the BACnetException wrapper by including
 * information about both BACnet Error Classes and BACnet Error Codes and by providing detail
 * Strings that describe the context of the problem.  BACnetErrorExceptions generate a reason
 * in the BACnetException context by combining both the Error Class and Code as a single integer.
 *
 * @see BACnetException
 */
public class BACnetErrorException extends BACnetException
{
    /**
     * Packed class/code value returned by getReason; set once in the main constructor and replaced
     * afterwards only by updateReason.
     */
    private int reason;
    /**
     * Extra payload attached by callers; stays empty unless a non-Optional value is supplied
     * through a constructor or setOptionalAdditionalData.
     */
    private Optional<Object> optionalAdditionalData = Optional.empty();

    /**
     * BACnet Error Class Code enumeration.
     * <p/>
     * The value within the error class Instances maps to the internal
     * BACnet error code defined in the BACnet application layer
     * specifications.
     */
    public static class ErrorClass
    {
        /**
         * Shared registry keyed by the boxed short value; createErrorClass writes to it and
         * getErrorClass reads from it, so a later create with the same value replaces the earlier
         * mapping. Keys are Short objects, so a lookup must pass a short, because an Integer key
         * never equals a Short key.
         */
        private static Map valuesList = new HashMap();
        private short value;
        /**
         * Text placed directly into detail strings; the predefined ones end in ", " because
         * getDetailText appends the code text right after it.
         */
        private String desc;

        /**
         * Private so that instances come only from createErrorClass, which also registers them.
         */
        private ErrorClass(short value, String desc)
        {
            this.value = value;
            this.desc = desc;
        }

        /**
         * Builds an instance and registers it under its value, returning the same object the
         * registry now holds.
         */
        public static ErrorClass createErrorClass(short value, String desc)
        {
            ErrorClass reason = new ErrorClass(value, desc);
            valuesList.put(value, reason);
            return reason;
        }

        @Override
        public String toString()
        {
            // Returns only the description, not the value; getDetailText uses this text to build
            // the exception message.
            return desc;
        }

        public short getValue()
        {
            return value;
        }

        /**
         * Returns the registered instance for a value, or on a miss creates one described as
         * unknown with the value in parentheses, registers it and returns it; a second lookup of
         * the same value returns that same instance. For example, a miss on 9 yields the text
         * "Error Class, Unknown (9), ".
         */
        public static ErrorClass getErrorClass(short reason)
        {
            ErrorClass errorClass = (ErrorClass) valuesList.get(reason);
            if (errorClass == null)
            {
                String msg = "Error Class, Unknown (" + reason + "), ";
                errorClass = createErrorClass(reason, msg);
            }
            return errorClass;
        }
    }

    /**
     * These registrations run during the outer class's static initialization, in declaration
     * order, so any lookup made through the outer class's static methods sees them. A lookup
     * through the nested getErrorClass before the outer class is initialized finds none of them
     * and registers unknown entries, which these registrations then replace.
     */
    public static final ErrorClass ERROR_DEVICE = ErrorClass.createErrorClass((short) 0, "device, ");
    public static final ErrorClass ERROR_OBJECT = ErrorClass.createErrorClass((short) 1, "object, ");
    public static final ErrorClass ERROR_PROPERTY = ErrorClass.createErrorClass((short) 2, "property, ");
    public static final ErrorClass ERROR_RESOURCE = ErrorClass.createErrorClass((short) 3, "resources, ");
    public static final ErrorClass ERROR_SECURITY = ErrorClass.createErrorClass((short) 4, "security, ");
    public static final ErrorClass ERROR_SERVICES = ErrorClass.createErrorClass((short) 5, "services, ");
    public static final ErrorClass ERROR_VT = ErrorClass.createErrorClass((short) 6, "vt, ");
    public static final ErrorClass ERROR_COMMUNICATION = ErrorClass.createErrorClass((short) 7, "communication, ");
    /**
     * Abort and reject sit at 0x40 and 0x41, outside the 0 to 7 run, so packed reasons for them
     * carry 0x40 or 0x41 in the upper half; for example ERROR_REJECT with code 67 packs to (0x41
     * << 16) | 0x43 = 0x410043.
     */
    public static final ErrorClass ERROR_ABORT = ErrorClass.createErrorClass((short) 0x40, "abort, ");
    public static final ErrorClass ERROR_REJECT = ErrorClass.createErrorClass((short) 0x41, "reject, ");

    /*
     * BACnet Error Code enumeration.
     *
     * <p>The value within the error code instances maps to the internal
     * BACnet error code defined in the BACnet application layer
     * specifications.</p>
     */
    public static class ErrorCode
    {
        /**
         * Second registry with the same rules as the class registry: Short keys, later creates
         * replace earlier mappings, and misses in getErrorCode add new entries.
         */
        private static Map valuesList = new HashMap();
        private short value;
        private String desc;
        /**
         * Number forwarded to BACnetException's constructor through computeErrorNumber; it does
         * not enter the packed reason.
         */
        private int errorNumber;

        private ErrorCode(short value, String desc, int errorNumber)
        {
            this.value = value;
            // An empty description falls back to the decimal value, so code 52, registered with
            // "", shows as "52" in toString and in detail text.
            this.desc = (desc.length() > 0) ? desc : Short.toString(value);
            this.errorNumber = errorNumber;
        }

        /**
         * Registers under the value and returns the instance; a repeated value replaces the
         * earlier registry entry, though constants already holding the old instance keep it.
         */
        public static ErrorCode createErrorCode(short value, String desc, int errorNumber)
        {
            ErrorCode reason = new ErrorCode(value, desc, errorNumber);
            valuesList.put(value, reason);
            return reason;
        }

        @Override
        public String toString()
        {
            return desc;
        }

        public short getValue()
        {
            return value;
        }

        public int getErrorNumber()
        {
            return errorNumber;
        }

        /**
         * Looks up a registered code, or on a miss creates, registers and returns one with an
         * "Unknown" text and error number 4000, so the registry grows by one entry for each
         * distinct unregistered value seen. For example, a miss on 500 yields "Error Code, Unknown
         * (500)".
         */
        public static ErrorCode getErrorCode(short val)
        {
            ErrorCode errorCode = (ErrorCode) valuesList.get(val);
            if (errorCode == null)
            {
                String msg = "Error Code, Unknown (" + val + ")";
                errorCode = createErrorCode(val, msg, 4000);
            }
            return errorCode;
        }

    }

    /**
     * The third argument becomes the exception's error number; most codes use 4000, and a few
     * carry other values, such as file access denied with 4012 or unknown object with 4003.
     */
    public static final ErrorCode ERROR_OTHER = ErrorCode.createErrorCode((short) 0, "other", 4000);

    public static final ErrorCode ERROR_AUTHENTICATION_FAILED = ErrorCode.createErrorCode((short) 1, "authentication failed", 4000);
    public static final ErrorCode ERROR_CONFIGURATION_IN_PROGRESS = ErrorCode.createErrorCode((short) 2, "configuration in progress", 4000);
    public static final ErrorCode ERROR_DEVICE_BUSY = ErrorCode.createErrorCode((short) 3, "device busy", 4000);
    public static final ErrorCode ERROR_DYNAMIC_CREATION_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 4, "dynamic creation not supported", 4000);
    public static final ErrorCode ERROR_FILE_ACCESS_DENIED = ErrorCode.createErrorCode((short) 5, "file access denied", 4012);
    public static final ErrorCode ERROR_INCOMPATIBLE_SECURITY_LEVELS = ErrorCode.createErrorCode((short) 6, "incompatible security levels", 4000);
    public static final ErrorCode ERROR_INCONSISTENT_PARAMETERS = ErrorCode.createErrorCode((short) 7, "inconsistent parameters", 4000);
    public static final ErrorCode ERROR_INCONSISTENT_SELECTION_CRITERION = ErrorCode.createErrorCode((short) 8, "inconsistent selection criterion", 4000);
    public static final ErrorCode ERROR_INVALID_DATATYPE = ErrorCode.createErrorCode((short) 9, "invalid data type", 4010);
    public static final ErrorCode ERROR_INVALID_FILE_ACCESS_METHOD = ErrorCode.createErrorCode((short) 10, "invalid file access method", 4012);
    public static final ErrorCode ERROR_INVALID_FILE_START_POSITION = ErrorCode.createErrorCode((short) 11, "invalid file start position", 4012);
    public static final ErrorCode ERROR_INVALID_OPERATOR_NAME = ErrorCode.createErrorCode((short) 12, "invalid operator name", 4000);
    public static final ErrorCode ERROR_INVALID_PARAMETER_DATA_TYPE = ErrorCode.createErrorCode((short) 13, "invalid parameter data type", 4000);
    public static final ErrorCode ERROR_INVALID_TIME_STAMP = ErrorCode.createErrorCode((short) 14, "invalid time stamp", 4000);
    public static final ErrorCode ERROR_KEY_GENERATION_ERROR = ErrorCode.createErrorCode((short) 15, "key generation error", 4000);
    public static final ErrorCode ERROR_MISSING_REQUIRED_PARM = ErrorCode.createErrorCode((short) 16, "missing required param", 4000);
    public static final ErrorCode ERROR_NO_OBJECTS_OF_SPECIFIED_TYPE = ErrorCode.createErrorCode((short) 17, "no objects of specified type", 4000);
    public static final ErrorCode ERROR_NO_SPACE_FOR_OBJECT = ErrorCode.createErrorCode((short) 18, "no space for object", 4000);
    public static final ErrorCode ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT = ErrorCode.createErrorCode((short) 19, "no space to add list element", 4000);
    public static final ErrorCode ERROR_NO_SPACE_TO_WRITE_PROPERTY = ErrorCode.createErrorCode((short) 20, "no space to write property", 4000);
    public static final ErrorCode ERROR_NO_VT_SESSIONS_AVAILABLE = ErrorCode.createErrorCode((short) 21, "no vt sessions available", 4000);
    public static final ErrorCode ERROR_PROPERTY_IS_NOT_A_LIST = ErrorCode.createErrorCode((short) 22, "property is not in a list", 4000);
    public static final ErrorCode ERROR_OBJECT_DELETION_NOT_PERMITTED = ErrorCode.createErrorCode((short) 23, "object deletion not permitted", 4000);
    public static final ErrorCode ERROR_OBJECT_IDENTIFIER_ALREADY_EXISTS = ErrorCode.createErrorCode((short) 24, "object identifier already exists", 4000);
    public static final ErrorCode ERROR_OPERATIONAL_PROBLEM = ErrorCode.createErrorCode((short) 25, "operational problem", 4000);
    public static final ErrorCode ERROR_PASSWORD_FAILURE = ErrorCode.createErrorCode((short) 26, "password failure", 4000);
    public static final ErrorCode ERROR_READ_ACCESS_DENIED = ErrorCode.createErrorCode((short) 27, "read access denied", 4019);
    public static final ErrorCode ERROR_SECURITY_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 28, "security not supported", 4000);
    public static final ErrorCode ERROR_SERVICE_REQUEST_DENIED = ErrorCode.createErrorCode((short) 29, "service request denied", 4009);
    public static final ErrorCode ERROR_TIMEOUT = ErrorCode.createErrorCode((short) 30, "timeout", 4000);
    public static final ErrorCode ERROR_UNKNOWN_OBJECT = ErrorCode.createErrorCode((short) 31, "unknown object", 4003);
    public static final ErrorCode ERROR_UNKNOWN_PROPERTY = ErrorCode.createErrorCode((short) 32, "unknown property", 4011);
    public static final ErrorCode ERROR_THIS_ENUM_WAS_REMOVED = ErrorCode.createErrorCode((short) 33, "this enum was removed", 4000);
    public static final ErrorCode ERROR_UNKNOWN_VT_CLASS = ErrorCode.createErrorCode((short) 34, "unknown vt class", 4000);
    public static final ErrorCode ERROR_UNKNOWN_VT_SESSION = ErrorCode.createErrorCode((short) 35, "unknown vt session", 4000);
    public static final ErrorCode ERROR_UNSUPPORTED_OBJECT_TYPE = ErrorCode.createErrorCode((short) 36, "unsupported object type", 4000);
    public static final ErrorCode ERROR_VALUE_OUT_OF_RANGE = ErrorCode.createErrorCode((short) 37, "value out of range", 4000);
    public static final ErrorCode ERROR_VT_SESSION_ALREADY_CLOSED = ErrorCode.createErrorCode((short) 38, "vt session already closed", 4000);
    public static final ErrorCode ERROR_VT_SESSION_TERMINATION_FAILURE = ErrorCode.createErrorCode((short) 39, "vt session termination failure", 4000);
    public static final ErrorCode ERROR_WRITE_ACCESS_DENIED = ErrorCode.createErrorCode((short) 40, "write access denied", 4019);

    public static final ErrorCode ERROR_CHAR_SET_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 41, "char set not supported", 4000);
    public static final ErrorCode ERROR_INVALID_ARRAY_INDEX = ErrorCode.createErrorCode((short) 42, "invalid array index", 4008);
    public static final ErrorCode ERROR_COV_SUBSCRIPTION_FAILED = ErrorCode.createErrorCode((short) 43, "cov subscription failed", 4000);
    public static final ErrorCode ERROR_NOT_COV_PROPERTY = ErrorCode.createErrorCode((short) 44, "not cov property", 4000);
    public static final ErrorCode ERROR_OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 45, "optional functionality not supported", 4000);

    public static final ErrorCode ERROR_INVALID_CONFIGURATION_DATA = ErrorCode.createErrorCode((short) 46, "invalid configuration data", 4000);
    public static final ErrorCode ERROR_DATATYPE_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 47, "datatype not supported", 4000);
    public static final ErrorCode ERROR_DUPLICATE_NAME = ErrorCode.createErrorCode((short) 48, "duplicate name", 4000);
    public static final ErrorCode ERROR_DUPLICATE_OBJECT_ID = ErrorCode.createErrorCode((short) 49, "duplicate object id", 4000);
    public static final ErrorCode ERROR_PROPERTY_IS_NOT_AN_ARRAY = ErrorCode.createErrorCode((short) 50, "property is not an array", 4000);

    public static final ErrorCode ERROR_ABORT_BUFFER_OVERFLOW = ErrorCode.createErrorCode((short) 51, "abort buffer overflow", 4000);
    /**
     * Codes registered with an empty description display as their numeric value through the
     * constructor's fallback.
     */
    public static final ErrorCode ERROR_ABORT_INVALID_APDU_IN_THIS_STATE = ErrorCode.createErrorCode((short) 52, "", 4000);
    public static final ErrorCode ERROR_ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK = ErrorCode.createErrorCode((short) 53, "", 4000);
    public static final ErrorCode ERROR_ABORT_SEGMENTATION_NOT_SUPPORTED = ErrorCode.createErrorCode((short) 54, "", 4000);
    public static final ErrorCode ERROR_ABORT_PROPRIETARY = ErrorCode.createErrorCode((short) 55, "", 4000);
    public static final ErrorCode ERROR_ABORT_OTHER = ErrorCode.createErrorCode((short) 56, "", 4000);

    public static final ErrorCode ERROR_INVALID_TAG = ErrorCode.createErrorCode((short) 57, "invalid tag", 4000);
    public static final ErrorCode ERROR_NETWORK_DOWN = ErrorCode.createErrorCode((short) 58, "", 4000);
    public static final ErrorCode ERROR_REJECT_BUFFER_OVERFLOW = ErrorCode.createErrorCode((short) 59, "", 4000);
    public static final ErrorCode ERROR_REJECT_INCONSISTENT_PARAMETERS = ErrorCode.createErrorCode((short) 60, "", 4000);
    public static final ErrorCode ERROR_REJECT_INVALID_PARAMETER_DATA_TYPE = ErrorCode.createErrorCode((short) 61, "", 4000);
    public static final ErrorCode ERROR_REJECT_INVALID_TAG = ErrorCode.createErrorCode((short) 62, "", 4000);
    public static final ErrorCode ERROR_REJECT_MISSING_REQUIRED_PARAMETER = ErrorCode.createErrorCode((short) 63, "", 4000);
    public static final ErrorCode ERROR_REJECT_PARAMETER_OUT_OF_RANGE = ErrorCode.createErrorCode((short) 64, "", 4000);
    public static final ErrorCode ERROR_REJECT_TOO_MANY_ARGUMENTS = ErrorCode.createErrorCode((short) 65, "", 4000);
    public static final ErrorCode ERROR_REJECT_UNDEFINED_ENUMERATION = ErrorCode.createErrorCode((short) 66, "", 4000);
    public static final ErrorCode ERROR_REJECT_UNRECOGNIZED_SERVICE = ErrorCode.createErrorCode((short) 67, "unrecognized service", 4000);
    public static final ErrorCode ERROR_REJECT_PROPRIETARY = ErrorCode.createErrorCode((short) 68, "", 4000);
    public static final ErrorCode ERROR_REJECT_OTHER = ErrorCode.createErrorCode((short) 69, "", 4000);

    public static final ErrorCode ERROR_UNKNOWN_DEVICE = ErrorCode.createErrorCode((short) 70, "unknown device", 4000);
    public static final ErrorCode ERROR_UNKNOWN_ROUTE = ErrorCode.createErrorCode((short) 71, "", 4000);

    public static final ErrorCode ERROR_VALUE_NOT_INITIALIZED = ErrorCode.createErrorCode((short) 72, "value not initialized", 4000);
    public static final ErrorCode ERROR_INVALID_EVENT_STATE = ErrorCode.createErrorCode((short) 73, "", 4000);
    public static final ErrorCode ERROR_NO_ALARM_CONFIGURED = ErrorCode.createErrorCode((short) 74, "", 4000);
    public static final ErrorCode ERROR_LOG_BUFFER_FULL = ErrorCode.createErrorCode((short) 75, "", 4000);
    public static final ErrorCode ERROR_LOGGED_VALUE_PURGED = ErrorCode.createErrorCode((short) 76, "", 4000);
    public static final ErrorCode ERROR_NO_PROPERTY_SPECIFIED = ErrorCode.createErrorCode((short) 77, "", 4000);
    public static final ErrorCode ERROR_NOT_CONFIGURED_FOR_TRIGGERED_LOGGING = ErrorCode.createErrorCode((short) 78, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_SUBSCRIPTION = ErrorCode.createErrorCode((short) 79, "", 4000);
    public static final ErrorCode ERROR_PARAMETER_OUT_OF_RANGE = ErrorCode.createErrorCode((short) 80, "", 4000);
    public static final ErrorCode ERROR_LIST_ELEMENT_NOT_FOUND = ErrorCode.createErrorCode((short) 81, "list element not found", 4000);
    public static final ErrorCode ERROR_BUSY = ErrorCode.createErrorCode((short) 82, "", 4000);
    public static final ErrorCode ERROR_COMMUNICATION_DISABLED = ErrorCode.createErrorCode((short) 83, "", 4000);
    public static final ErrorCode ERROR_SUCCESS = ErrorCode.createErrorCode((short) 84, "", 4000);
    public static final ErrorCode ERROR_ACCESS_DENIED = ErrorCode.createErrorCode((short) 85, "", 4000);
    public static final ErrorCode ERROR_BAD_DESTINATION_ADDRESS = ErrorCode.createErrorCode((short) 86, "", 4000);
    public static final ErrorCode ERROR_BAD_DESTINATION_DEVICE_ID = ErrorCode.createErrorCode((short) 87, "", 4000);
    public static final ErrorCode ERROR_BAD_SIGNATURE = ErrorCode.createErrorCode((short) 88, "", 4000);
    public static final ErrorCode ERROR_BAD_SOURCE_ADDRESS = ErrorCode.createErrorCode((short) 89, "", 4000);
    public static final ErrorCode ERROR_BAD_TIMESTAMP = ErrorCode.createErrorCode((short) 90, "", 4000);
    public static final ErrorCode ERROR_CANNOT_USE_KEY = ErrorCode.createErrorCode((short) 91, "", 4000);
    public static final ErrorCode ERROR_CANNOT_VERIFY_MESSAGE_ID = ErrorCode.createErrorCode((short) 92, "", 4000);
    public static final ErrorCode ERROR_CORRECT_KEY_REVISION = ErrorCode.createErrorCode((short) 93, "", 4000);
    public static final ErrorCode ERROR_DESTINATION_DEVICE_ID_REQUIRED = ErrorCode.createErrorCode((short) 94, "", 4000);
    public static final ErrorCode ERROR_DUPLICATE_MESSAGE = ErrorCode.createErrorCode((short) 95, "", 4000);
    public static final ErrorCode ERROR_ENCRYPTION_NOT_CONFIGURED = ErrorCode.createErrorCode((short) 96, "", 4000);
    public static final ErrorCode ERROR_ENCRYPTION_REQUIRED = ErrorCode.createErrorCode((short) 97, "", 4000);
    public static final ErrorCode ERROR_INCORRECT_KEY = ErrorCode.createErrorCode((short) 98, "", 4000);
    public static final ErrorCode ERROR_INVALID_KEY_DATA = ErrorCode.createErrorCode((short) 99, "", 4000);
    public static final ErrorCode ERROR_KEY_UPDATE_IN_PROGRESS = ErrorCode.createErrorCode((short) 100, "", 4000);
    public static final ErrorCode ERROR_MALFORMED_MESSAGE = ErrorCode.createErrorCode((short) 101, "", 4000);
    public static final ErrorCode ERROR_NOT_KEY_SERVER = ErrorCode.createErrorCode((short) 102, "", 4000);
    public static final ErrorCode ERROR_SECURITY_NOT_CONFIGURED = ErrorCode.createErrorCode((short) 103, "", 4000);
    public static final ErrorCode ERROR_SOURCE_SECURITY_REQUIRED = ErrorCode.createErrorCode((short) 104, "", 4000);
    public static final ErrorCode ERROR_TOO_MANY_KEYS = ErrorCode.createErrorCode((short) 105, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_AUTHENTICATION_TYPE = ErrorCode.createErrorCode((short) 106, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_KEY = ErrorCode.createErrorCode((short) 107, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_KEY_REVISION = ErrorCode.createErrorCode((short) 108, "", 4000);
    public static final ErrorCode ERROR_UKNOWN_SOURCE_MESSAGE = ErrorCode.createErrorCode((short) 109, "", 4000);
    public static final ErrorCode ERROR_NOT_ROUTER_TO_DNET = ErrorCode.createErrorCode((short) 110, "", 4000);
    public static final ErrorCode ERROR_ROUTER_BUSY = ErrorCode.createErrorCode((short) 111, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_NETWORK_MESSAGE = ErrorCode.createErrorCode((short) 112, "", 4000);
    public static final ErrorCode ERROR_MESSAGE_TOO_LONG = ErrorCode.createErrorCode((short) 113, "", 4000);
    public static final ErrorCode ERROR_SECURITY_ERROR = ErrorCode.createErrorCode((short) 114, "", 4000);
    public static final ErrorCode ERROR_ADDRESSING_ERROR = ErrorCode.createErrorCode((short) 115, "", 4000);
    public static final ErrorCode ERROR_WRITE_BDT_FAILED = ErrorCode.createErrorCode((short) 116, "", 4000);
    public static final ErrorCode ERROR_READ_BDT_FAILED = ErrorCode.createErrorCode((short) 117, "", 4000);
    public static final ErrorCode ERROR_REGISTER_FOREIGN_DEVICE_FAILED = ErrorCode.createErrorCode((short) 118, "", 4000);
    public static final ErrorCode ERROR_READ_FDT_FAILED = ErrorCode.createErrorCode((short) 119, "", 4000);
    public static final ErrorCode ERROR_DELETE_FDT_ENTRY_FAILED = ErrorCode.createErrorCode((short) 120, "", 4000);
    public static final ErrorCode ERROR_DISTRIBUTE_BROADCAST_FAILED = ErrorCode.createErrorCode((short) 121, "", 4000);
    public static final ErrorCode ERROR_UNKNOWN_FILE_SIZE = ErrorCode.createErrorCode((short) 122, "", 4000);
    public static final ErrorCode ERROR_ABORT_APDU_TOO_LONG = ErrorCode.createErrorCode((short) 123, "", 4000);
    public static final ErrorCode ERROR_ABORT_APPLICATION_EXCEEDED_REPLY_TIME = ErrorCode.createErrorCode((short) 124, "", 4000);
    public static final ErrorCode ERROR_ABORT_OUT_OF_RESOURCES = ErrorCode.createErrorCode((short) 125, "", 4000);
    public static final ErrorCode ERROR_ABORT_TSM_TIMEOUT = ErrorCode.createErrorCode((short) 126, "", 4000);
    public static final ErrorCode ERROR_ABORT_WINDOW_SIZE_OUT_OF_RANGE = ErrorCode.createErrorCode((short) 127, "", 4000);
    public static final ErrorCode ERROR_FILE_FULL = ErrorCode.createErrorCode((short) 128, "", 4000);
    public static final ErrorCode ERROR_INCONSISTENT_CONFIGURATION = ErrorCode.createErrorCode((short) 129, "", 4000);
    public static final ErrorCode ERROR_INCONSISTENT_OBJECT_TYPE = ErrorCode.createErrorCode((short) 130, "", 4000);
    public static final ErrorCode ERROR_INTERNAL_ERROR = ErrorCode.createErrorCode((short) 131, "", 4000);
    public static final ErrorCode ERROR_NOT_CONFIGURED = ErrorCode.createErrorCode((short) 132, "", 4000);
    public static final ErrorCode ERROR_OUT_OF_MEMORY = ErrorCode.createErrorCode((short) 133, "", 4000);
    public static final ErrorCode ERROR_VALUE_TOO_LONG = ErrorCode.createErrorCode((short) 134, "", 4000);
    public static final ErrorCode ERROR_ABORT_INSUFFICIENT_SECURITY = ErrorCode.createErrorCode((short) 135, "", 4000);
    public static final ErrorCode ERROR_ABORT_SECURITY_ERROR = ErrorCode.createErrorCode((short) 136, "", 4000);
    public static final ErrorCode ERROR_DUPLICATE_ENTRY = ErrorCode.createErrorCode((short) 137, "", 4000);
    public static final ErrorCode ERROR_INVALID_VALUE_IN_THIS_STATE = ErrorCode.createErrorCode((short) 138, "", 4000);
    public static final ErrorCode ERROR_INVALID_OPERATION_IN_THIS_STATE = ErrorCode.createErrorCode((short) 139, "Invalid Operation in this State", 4000);
    public static final ErrorCode ERROR_LIST_ITEM_NOT_NUMBERED = ErrorCode.createErrorCode((short) 140, "List Item Not Numbered", 4008);
    public static final ErrorCode ERROR_LIST_ITEM_NOT_TIMESTAMPED = ErrorCode.createErrorCode((short) 141, "List Item Not Timestamped", 4008);
    public static final ErrorCode ERROR_INVALID_DATA_ENCODING = ErrorCode.createErrorCode((short) 142, "Invalid Data Encoding", 4014);
    public static final ErrorCode ERROR_BVLC_FUNCTION_UNKNOWN = ErrorCode.createErrorCode((short) 143, "BVLC Function Unknown", 4007);


    /**
     * Every other constructor ends here. The superclass receives the code's error number and the
     * detail text, and the reason is computed only afterwards, since the call to super must come
     * first. A value of -1 for devid, objid, propid, index or element leaves that item out of the
     * detail text.
     */
    public BACnetErrorException(ErrorClass eclass, ErrorCode ecode, String msg, int devid, int objid, int propid, int index, int element)
    {
        super(computeErrorNumber(ecode), getDetailText(eclass, ecode, msg, devid, objid, propid, index, element));
        reason = buildReason(eclass, ecode);
    }

    public BACnetErrorException(ErrorClass eclass, ErrorCode ecode, String msg)
    {
        // Omits every identifier by passing -1 for each.
        this(eclass, ecode, msg, -1, -1, -1, -1, -1);
    }
    /**
     * Attaches the extra data only when it is not itself an Optional; an Optional argument is
     * ignored and the field stays empty. A null argument is not an instance of Optional, so it
     * reaches Optional.of, which throws NullPointerException.
     */
    public BACnetErrorException(ErrorClass eclass, ErrorCode ecode, String msg, Object additionalData)
    {
        this(eclass, ecode, msg);
        if (!(additionalData instanceof Optional))
            this.optionalAdditionalData = Optional.of(additionalData);
    }

    /**
     * Splits a packed reason into its class and code, registering unknown halves as needed, and
     * builds an exception with no message suffix. For 65567 (class 1, code 31) the detail is
     * "Error, object, unknown object" and the error number is 4003.
     */
    public BACnetErrorException(int reason)
    {
        this(getErrorClassEnum(reason), getErrorCodeEnum(reason), null, -1, -1, -1, -1, -1);
    }

    /**
     * Same split as the int-only constructor, with msg appended after "; " in the detail text.
     */
    public BACnetErrorException(int reason, String msg)
    {
        this(getErrorClassEnum(reason), getErrorCodeEnum(reason), msg, -1, -1, -1, -1, -1);
    }

    /**
     * Applies the same Optional and null rules as the other additional-data constructor.
     */
    public BACnetErrorException(int reason, String msg, Object addtionalData)
    {
        this(reason, msg);
        if (!(addtionalData instanceof Optional))
            this.optionalAdditionalData = Optional.of(addtionalData);
    }

    /**
     * Used to internalize the Error Class/Code pair so that the information
     * can be accessed within a BACnetException.
     */
    public static int buildReason(ErrorClass typeClass, ErrorCode code)
    {
        // Shifts the class value left 16 bits and ORs in the code. For ERROR_OBJECT (1) and
        // ERROR_UNKNOWN_OBJECT (31): (1 << 16) | 31 = 65536 + 31 = 65567. Both shorts are promoted
        // to int first, so a negative code sign-extends and sets the upper 16 bits as well.
        return (typeClass.getValue() << 16) | code.getValue();
    }

    /**
     * Returns the reason, which contains the error class in the upper
     * 16 bits and the error code in the lower 16 bits.
     */
    @Override
    public int getReason()
    {
        return reason;
    }

    /**
     * Keeps the class half of the current reason and swaps in the new code; the message text and
     * error number given to the superclass at construction stay as they were. For example, reason
     * 65567 updated with ERROR_UNKNOWN_PROPERTY (32) becomes 65568.
     */
    public void updateReason(ErrorCode code)
    {
        int newReason = buildReason(getErrorClassEnum(reason), code);
        reason = newReason;
    }

    public Optional<Object> getOptionalAdditionalData()
    {
        // Returns the Optional held in the field, which is empty until data has been attached.
        return optionalAdditionalData;
    }

    /**
     * Same filter as the constructors: an Optional argument leaves the current value unchanged,
     * and null reaches Optional.of and throws NullPointerException.
     */
    public void setOptionalAdditionalData(Object additionalData)
    {
        if (!(additionalData instanceof Optional))
            this.optionalAdditionalData = Optional.of(additionalData);
    }

    /**
     * Returns the resolved reason, which here is the same as the reason.
     */
    public int getResolvedReason()
    {
        return reason;
    }

    /**
     * Returns the BACnet Error Code that generated the exception.
     */
    public int getErrorCode()
    {
        // Passes through the code registry, so an unregistered low half gets registered here; the
        // result is the low 16 bits read as a short and widened back to int.
        return getErrorCodeEnum(getReason()).getValue();
    }

    /**
     * Extracts the error code from the input reason and returns its associated ErrorCode.
     * <p/>
     * If the error code maps to an ErrorCode that does not exist in the library,
     * a new instance of ErrorCode with the associated value is created and returned.
     *
     * @param reason Reason Code from ErrorPacket or simple an integer with the possible
     *               maping to ErrorClass / ErrorCode pair (i.e. constructed using buildReason).
     * @return Instance of the ErrorCode type
     */
    public static ErrorCode getErrorCodeEnum(int reason)
    {
        // Masking keeps bits 0 to 15, and the cast to short turns values of 0x8000 and above into
        // negatives, matching the short keys the registry uses.
        short errorCode = (short) (reason & 0x0000FFFF);
        return ErrorCode.getErrorCode(errorCode);
    }

    /**
     * Extracts the error class from the input reason and returns its associated ErrorClass.
     * <p/>
     * If the error class maps to an ErrorClass that does not exist in the library,
     * a new instance of ErrorClass with the associated value is created and returned.
     *
     * @param reason Reason Code from ErrorPacket or simple an integer with the possible
     *               maping to ErrorClass / ErrorCode pair (i.e. constructed using buildReason).
     * @return Instance of the ErrorClass type
     */
    public static ErrorClass getErrorClassEnum(int reason)
    {
        // Shifts the class down, masks off bits that sign extension brings in from a negative
        // reason, and casts; for 0x410043 this gives 0x41, which is ERROR_REJECT.
        short errorClass = (short) ((reason >> 16) & 0x0000FFFF);
        return ErrorClass.getErrorClass(errorClass);
    }

    private static String getDetailText(ErrorClass errorClass, ErrorCode errorCode, String msg, int devid, int objid, int propid, int index, int element)
    {
        // Every predefined class text ends in ", ", so the code text follows it directly, as in
        // "Error, object, unknown object".
        String result = "Error, " + errorClass.toString() + errorCode.toString();
        // devid and objid are formatted with BACnet.intToString, whereas propid, index and element
        // are appended as plain decimals.
        if (devid != -1) result += " devid=" + BACnet.intToString(devid);
        if (objid != -1) result += " objid=" + BACnet.intToString(objid);
        if (propid != -1) result += " propid=" + propid;
        if (index != -1) result += " index=" + index;
        if (element != -1) result += " element=" + element;
        // A null message adds nothing; otherwise it follows "; ". The first call in main traces to
        // "Error, object, unknown object propid=76; Test throw".
        if (msg != null) result += "; " + msg;
        return result;
    }

    private static int computeErrorNumber(ErrorCode errorCode)
    {
        // The error number comes only from the code; the class plays no part in it.
        return errorCode.getErrorNumber();
    }

    /**
     * Exercises both construction paths and prints what a handler catching the base
     * BACnetException receives.
     */
    public static void main(String args[])
    {
        try
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                    "Test throw", -1, -1, 76, -1, -1);
        }
        catch (BACnetException e)
        {
            System.out.println(e);
            System.out.println(e.getReason());
            int reason = e.getReason();
            // Splits the reason by hand with masks; for 65567 this prints (1, 31) and both match
            // messages print.
            short ecode = (short) (reason & 0x0000FFFF);
            short eclass = (short) ((reason >> 16) & 0x00000FFF);
            System.out.println("(" + eclass + ", " + ecode + ")");
            if (ecode == BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue())
                System.out.println("Yes.  Error Code from BACnetErrorException matched BACnetException");
            if (eclass == BACnetErrorException.ERROR_OBJECT.getValue())
                System.out.println("Yes.  Error Class from BACnetErrorException matched BACnetException");

            //test big value
            try
            {
                // Builds from a raw int, so both halves are resolved through the registries, and
                // any half with no registered entry gets an "Unknown" instance that then shows in
                // the printed detail.
                throw new BACnetErrorException(1179922, "Test throw");
            }
            catch (BACnetException e2)
            {
                System.out.println(e2);
                System.out.println(e2.getReason());
                int reason2 = e2.getReason();
                // These lookups find the entries the constructor already registered for this
                // reason, so they return those same instances.
                BACnetErrorException.ErrorClass eclass2 = BACnetErrorException.getErrorClassEnum(reason2);
                BACnetErrorException.ErrorCode ecode2 = BACnetErrorException.getErrorCodeEnum(reason2);
                System.out.println("(" + eclass2 + ", " + ecode2 + ")");
            }
        }
    }
}

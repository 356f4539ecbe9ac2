/*
 * Expands `$name:options%T:style$` placeholders in alarm and event message text into readable
 * values for one event record. The nested Parser splits the text between the dollar signs into a
 * name, an options string and an ordered list of formats. parseFieldCode checks the name against
 * two static tables, filled once at class load, of current names and obsolete aliases, both
 * mapping to the int constants. getValue runs the big switch in getValueHelper, which reads from
 * the CoreEventRecord, the event-values node tree, the alarm source node and the session, then
 * passes the text through each FieldCodeFormatter in turn. Failures come back as inline text of
 * the form "KEY for $name:options$ - details" rather than as exceptions. The alert text Properties
 * and its load time are static, so every instance shares them.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.SystemDateTimeHelper;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * One instance holds one parsed field code: its name, options, formats and any text the parser
 * could not use. Instances are built by parseFieldCode or getFieldCode and can be changed
 * afterwards through the setters, so a single instance is not fixed once created.
 */
public class EventFieldCode {
    private static final CJTrace trace = new CJTrace(EventFieldCode.class);

    // event field codes
    public static final int RECORD_TYPE = 1;
    /**
     * These values are stored in the name tables and switched on in getValueHelper. A new constant
     * needs both a table entry in initializeEventFieldCodes and a case in the switch; without the
     * table entry parseFieldCode rejects the name, and without the case it renders as UNKNOWN
     * FIELD CODE.
     */
    public static final int OBJECT_ID = 2;
    public static final int DEVICE_ID = 3;
    public static final int PROGRAM_ID = 4;
    public static final int SOURCE = 5;
    public static final int EQUIPMENT = 6;
    public static final int DEVICE = 7;
    public static final int SITE = 8;
    public static final int GENERATION_TIME = 10;
    public static final int RECEIVE_TIME = 11;
    public static final int RETURN_TIME = 12;
    public static final int ACKNOWLEDGE_TIME = 13;
    public static final int INCIDENT_CLOSED_TIME = 14;
    public static final int ALARM_TYPE = 15;
    public static final int FROM_STATE = 20;
    public static final int TO_STATE = 21;
    public static final int FIELD_MESSAGE = 22;
    public static final int LOCATION_PATH = 23;
    public static final int REFERENCE_PATH = 24;
    public static final int ALARM_CATEGORY = 30;
    public static final int ALARM_TEMPLATE = 31;
    public static final int ACKNOWLEDGE_OPERATOR = 32;
    public static final int GENERATION_OPERATOR = 33;
    public static final int MESSAGE_TEXT = 40;
    public static final int MESSAGE_DETAILS = 41;
    public static final int MESSAGE_PREFIX = 42;
    public static final int SHORT_MESSAGE = 43;
    public static final int LONG_MESSAGE = 44;
    public static final int ALARM_VALUE = 50;
    public static final int EXCEEDING_VALUE = 51;
    public static final int DEADBAND = 52;
    public static final int EXCEEDED_LIMIT = 53;
    public static final int IN_ALARM = 54;
    public static final int FAULT = 55;
    public static final int OVERRIDDEN = 56;
    public static final int OUT_OF_SERVICE = 57;
    public static final int NEW_VALUE = 60;
    public static final int COMMAND_VALUE = 61;
    public static final int FEEDBACK_VALUE = 62;
    public static final int REFERENCED_BITSTRING = 63;
    public static final int NEW_STATE = 64;
    public static final int REFERENCE_VALUE = 65;
    public static final int SETPOINT_VALUE = 66;
    public static final int ERROR_LIMIT = 67;
    public static final int LATCHED_DATA_ANALOG = 68;
    public static final int LATCHED_DATA_DIGITAL = 69;
    public static final int DELETION_TIME = 70;
    public static final int DELETION_OPERATOR = 71;
    public static final int SYSTEM_DIR = 72;
    public static final int ALERT_TEXT = 73;
    public static final int CHARACTER = 74;
    public static final int NOTIFICATION_CLASS = 75;
    public static final int ALARM_PRIORITY = 76;
    public static final int EVENT_VALUES = 77;
    public static final int ACK_REQUIRED = 78;
    public static final int NOTIFY_TYPE = 79;

    // error and status messages used to generate descriptive text of
    // undifferentiated "bad" value
    private static final String FORMAT_ERROR = "FORMAT ERROR";
    /**
     * Each key becomes the first words of getErrorMsg's text. The error replaces the field code's
     * value inside the message instead of being thrown, so one bad code never stops the rest of a
     * message from rendering.
     */
    private static final String WRONG_RECORD_TYPE = "WRONG RECORD TYPE";
    private static final String WRONG_ALARM_TYPE = "WRONG ALARM TYPE";
    private static final String OUT_OF_RANGE_ERROR = "OUT OF RANGE ERROR";
    private static final String UNKNOWN_ALARM_VALUES = "UNKNOWN ALARM VALUES";
    private static final String ALARM_NOT_DELETED = "ALARM NOT DELETED";
    private static final String UNKNOWN_FIELD_CODE = "UNKNOWN FIELD CODE";
    private static final String ERROR = "ERROR";
    private static final String PARSE_ERROR = "PARSE ERROR";

    /**
     * Matches a dollar, any run of non-dollar characters, then a dollar, and only
     * smushFieldCodesToLowerCase uses it. Pairs are taken left to right by position. In "Temp
     * $Alarm_Value$ at $SITE$" the two matches are "$Alarm_Value$" and "$SITE$", while in "cost $5
     * and $site$" the first match is "$5 and $".
     */
    private static final Pattern fieldCodePattern = Pattern.compile("\\$[^\\$]*\\$");

    /**
     * Group 1 captures the whole text between the dollars when it starts with "message_" or
     * "alerttext". "$message_text$" gives "message_text" and "$alerttext:high$" gives
     * "alerttext:high". The match is case-sensitive, so "$MESSAGE_TEXT$" only matches after the
     * text has been lowercased.
     */
    private static final Pattern recursibleFCPattern = Pattern.compile("\\$(message_[^\\$]*|alerttext[^\\$]*)\\$");

    // cached contents of the alert text properties file
    private static Properties alertProperties;

    // the time the properties file was last loaded
    private static long apLastModifiedTime;

    // map of field code strings to field code constants
    private static Map definedFieldCodes = new TreeMap();

    // map of obsolete fieldcode string to field code constants
    private static Map obsoleteFieldCodes = new TreeMap();

    // set of field codes which use text with embedded field codes which may recurse so these can't be rendered where
    // there is a chance of recursion.
    private static Set recursibleFieldCodes = new HashSet();

    /**
     * parseFieldCode stores this name lowercased and may store an obsolete alias as written.
     * getValueHelper resolves either form through getFieldCodeConstant, which searches both
     * tables.
     */
    private String name = "";  // name and field code constants are interchangeable but some internal code works with the name
    /**
     * Holds the text after the colon and before the first '%', such as "3" in $location_path:3$.
     * parseFieldCode sets it to "" rather than null when there are no options, and many handlers
     * test length() == 0 to choose their behaviour.
     */
    private String options = "";
    /**
     * Each element is a String[2] of {type letter, style}. The field starts as the shared
     * immutable Collections.EMPTY_LIST, so nothing may be added until it has been replaced with a
     * new list, which parseFieldCode does before the first add.
     */
    private List formats = Collections.EMPTY_LIST;
    /**
     * Holds the trailing text the parser could not consume, and stays null when the whole input
     * was parsed. getValue appends a PARSE ERROR naming this text after the value.
     */
    private String unparsedString;
    /**
     * When true, the time codes render through JdbcUtils.toTSEscapeFormat, and a missing time
     * becomes the epoch Date(0) instead of an error message.
     */
    private boolean dbInsertFormat;

    static {
        // Runs once when the class loads, so the tables are full before any static lookup or
        // parse. Which names get registered depends on what CJProduct.doesCMnetProtocol() returns
        // at that moment.
        initializeEventFieldCodes();
    }

    /**
     * Leaves name as "", which getFieldCodeConstant rejects, so an instance must be named through
     * setName before getValue returns anything but UNKNOWN FIELD CODE.
     */
    public EventFieldCode() {

    }

    /**
     * Stores the text as given, with no lowercasing or check. getFieldCodeConstant lowercases on
     * lookup, but isRecursible compares the stored text exactly.
     */
    public void setName(String newName) {
        name = newName;
    }

    public void setOptions(String newOptions) {
        options = newOptions;
    }

    /**
     * Every element must be a String[] with at least two entries, because getValue casts each
     * element and reads [0] as the formatter type and [1] as its style.
     */
    public void setFormats(List newFormats) {
        formats = newFormats;
    }

    public void setDbInsertFormat(boolean val) {
        dbInsertFormat = val;
    }

    /**
     * True once at least one "%X:style" segment has been parsed or set.
     */
    public boolean hasFormatting() {
        return formats.size() > 0;
    }

    public boolean getDbInsertFormat() {
        return dbInsertFormat;
    }

    /**
     * Exact membership test against recursibleFieldCodes: message_text, message_prefix and
     * message_details, plus alerttext when the CMnet protocol flag was on at class load. An
     * obsolete alias or mixed-case name is not found.
     */
    public boolean isRecursible() {
        return recursibleFieldCodes.contains(name);
    }


    /**
     * Replaces every message_* or alerttext* code with an error notice that keeps the captured
     * text; "$1" in the replacement refers to group 1. "See $message_text$" becomes "See [ERROR:
     * Field Code "message_text" cannot be resolved in this context due to recursion error]". Null
     * is returned unchanged.
     */
    public String removeRecusiveFieldCodes(String value) {
        if (value != null) {
            Matcher m = recursibleFCPattern.matcher(value);
            value = m.replaceAll("[ERROR: Field Code \"$1\" cannot be resolved in this context due to recursion error]");
        }
        return value;
    }


    // splits field code text into name, options and formats, in that order
    private static class Parser {
        /**
         * The name is a run of characters other than ':' and '%', anchored at the start by
         * lookingAt. For "location_path:3%N:0.0" it is "location_path".
         */
        private static final Pattern parseFieldCode = Pattern.compile("[^:%]+");  // order is important,
        /**
         * Matches a single options segment: a colon, then anything up to the next '%'. Group 1
         * leaves out the colon, and a second colon stays inside the options, so "a:b:c" gives
         * options "b:c".
         */
        private static final Pattern parseOptions = Pattern.compile(":([^%]+)"); // order is important
        /**
         * The type must be one capital letter from N, D, C, L or R, followed by a colon and a
         * style that runs to the next '%'. Any other letter stops format parsing and leaves the
         * rest of the text as the remainder.
         */
        private static final Pattern parseFormat = Pattern.compile("%([NDCLR]):([^%]+)"); // order is important

        /**
         * Absolute index in inputStr where the next piece begins. Each getter advances it by what
         * it consumed, so the calls must come in the order name, options, formats.
         */
        private int nextPos;
        private String inputStr;

        public Parser(String inputStr) {
            this.inputStr = inputStr;
            this.nextPos = 0;
        }

        /**
         * Matches against the whole string from index 0, so end() is already absolute. The result
         * is null when the text is empty or starts with ':' or '%'.
         */
        public String getFieldCode() {
            Matcher matcherFieldCode = parseFieldCode.matcher(inputStr);
            if (!matcherFieldCode.lookingAt()) {
                return null;
            }
            nextPos = matcherFieldCode.end();

            return matcherFieldCode.group();
        }

        public String getOptions() {
            // Matches on the substring from nextPos, so end() is relative and is added to nextPos.
            // On null, nextPos is left unchanged and format parsing starts right after the name.
            Matcher matcherParseOptions = parseOptions.matcher(inputStr.substring(nextPos));
            if (!matcherParseOptions.lookingAt()) {
                return null;
            }
            nextPos += matcherParseOptions.end();

            return matcherParseOptions.group(1);
        }

        /**
         * Returns {type, style} for one format and moves past it. Callers repeat the call until it
         * returns null.
         */
        public String[] getNextFormat() {
            Matcher matcherFormat = parseFormat.matcher(inputStr.substring(nextPos));
            if (!matcherFormat.lookingAt()) {
                return null;
            }
            String[] rval = new String[2];
            rval[0] = matcherFormat.group(1);
            rval[1] = matcherFormat.group(2);
            nextPos += matcherFormat.end();

            return rval;
        }

        /**
         * True only when every character has been consumed. For "alarm_value%x:1" the lowercase
         * 'x' stops parsing, and "%x:1" is left as the remainder.
         */
        public boolean isComplete() {
            return nextPos == inputStr.length();
        }

        public String getRemainder() {
            return inputStr.substring(nextPos);
        }

    }

    /**
     * getSourceExpression fetches an implementation of this interface as a bean. It renders an
     * options string as an expression against a node, and is used when $source$, $equipment$,
     * $device$ or $site$ carries options.
     */
    public interface ExpressionResolver {
        String getSourceExpression(CoreNode node, String expr) throws CoreExpressionException;
    }

    /**
     * Takes the text between the dollars, without the dollars. For "Location_Path:3%N:#" the
     * result has name "location_path", options "3" and formats [{"N","#"}], with nothing left
     * over. It returns null only for an empty or unknown name; unrecognised trailing text still
     * yields an instance, with that text kept in unparsedString.
     */
    public static EventFieldCode parseFieldCode(String fieldCodeText) {
        EventFieldCode fc;
        Parser p = new Parser(fieldCodeText);

        String name = p.getFieldCode();
        if (name == null) {
            return null;
        }
        // The table keys are all lowercase, so lowercasing here lets "$SITE$" and "$site$" parse
        // the same way.
        name = name.toLowerCase();//make all names lower case
        // Obsolete aliases are accepted here and keep their alias name; getFieldCodeConstant maps
        // them to the current constant later.
        if (!definedFieldCodes.containsKey(name) &&
                !obsoleteFieldCodes.containsKey(name)) {
            return null;
        }

        fc = new EventFieldCode();
        fc.name = name;

        String opt = p.getOptions();
        fc.options = (opt == null) ? "" : opt;  // a bit of an optimization, keep just one copy of the empty string.

        // Collects formats in the order they appear in the text. getValue applies them in that
        // same order, so each format works on the previous one's output.
        while (true) {
            String[] fmt = p.getNextFormat();

            if (fmt == null) {
                break;
            }

            if (fc.formats == Collections.EMPTY_LIST) {
                // a bit of an optimization, make this contingent on it being non-empty so we get just one instance of a statically empty list
                fc.formats = new ArrayList();
            }
            fc.formats.add(fmt);
        }

        // Example: "alarm_value:x%Q:1" gives options "x" and leaves "%Q:1" unparsed. The instance
        // is still returned, and getValue adds a PARSE ERROR after the value.
        if (!p.isComplete()) {
            fc.unparsedString = p.getRemainder();
        }
        return fc;
    }

    /**
     * Scans the current names in alphabetical key order and builds an instance with empty options
     * and formats. Obsolete aliases are never returned. Constants with no table entry throw
     * IllegalArgumentException; this includes LATCHED_DATA_* and ALERT_TEXT when the CMnet
     * protocol flag was off at class load.
     */
    public static EventFieldCode getFieldCode(int fieldCodeConstant) {
        Iterator it = definedFieldCodes.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer key = (Integer) entry.getValue();

            if (key.intValue() == fieldCodeConstant) {
                // a valid field code, create a new instance
                EventFieldCode fieldCode = new EventFieldCode();
                fieldCode.setName((String) entry.getKey());
                return fieldCode;
            }
        }
        // the given constant does not map to any defined field code
        throw new IllegalArgumentException("Undefined field code constant:" + fieldCodeConstant);
    }

    /**
     * Searches current names first, then aliases, both lowercased: "Event_Type" becomes
     * "event_type", which gives ALARM_TYPE (15). fieldCode must be non-null. getValueHelper relies
     * on the IllegalArgumentException thrown for unknown names to produce UNKNOWN FIELD CODE.
     */
    public static int getFieldCodeConstant(String fieldCode) {
        Integer fcConst = (Integer) definedFieldCodes.get(fieldCode.toLowerCase());//case don't matter

        if (fcConst != null) {
            return fcConst.intValue();
        }
        fcConst = (Integer) obsoleteFieldCodes.get(fieldCode.toLowerCase());//case don't matter

        if (fcConst != null) {
            return fcConst.intValue();
        }
        // the given field code is not defined
        throw new IllegalArgumentException("Undefined field code :" + fieldCode);
    }

    /**
     * Returns all the defined field codes
     *
     * @return Set of String objects
     */
    public static Set getDefinedFieldCodes() {
        // Returns the TreeMap's key set, which is a view of the table in alphabetical order rather
        // than a copy. Obsolete aliases are not included.
        return definedFieldCodes.keySet();
    }


    /**
     * Returns all the defined event codes
     *
     * @return Set of String objects
     */
    public static Set getDefinedEventCodes() {
        // Wraps each current name in dollars. The two latched codes get ":1" because
        // getLatchedDataValue needs a position from 1 to 10, and a bare $latched_data_analog$
        // would only render FORMAT ERROR.
        Set eventCodes = new TreeSet();
        Iterator it = definedFieldCodes.keySet().iterator();
        while (it.hasNext()) {
            Object evtCode = it.next();
            if (evtCode.toString().equals("latched_data_analog")) {
                eventCodes.add("$latched_data_analog:1$");
            } else
            if (evtCode.toString().equals("latched_data_digital")) {
                eventCodes.add("$latched_data_digital:1$");
            } else {
                eventCodes.add("$" + evtCode + "$");
            }
        }
        return eventCodes;
    }

    /**
     * Returns the event code for a field code
     *
     * @param fieldCode a fieldCode to encode
     * @return the field code wrapped in '$' delimiters
     */
    public static String getEventCode(String fieldCode) {
        // Follows the same wrapping rule as getDefinedEventCodes for one name, and does not check
        // that the name is registered.
        if (fieldCode.equals("latched_data_analog"))
            return "$latched_data_analog:1$";
        else if(fieldCode.equals("latched_data_digital"))
            return "$latched_data_digital:1$";
        else
            return "$" + fieldCode + "$";
    }

    // returns the field code name and options (separated by a colon) wrapped in '$' delimiters
    @Override
    public String toString() {
        // getErrorMsg uses this text, so errors show the code with its options but without formats
        // or unparsed text. Name "location_path" with options "3" gives "$location_path:3$".
        String fullFieldCode;
        if (options.length() == 0) {
            fullFieldCode = name;
        } else {
            fullFieldCode = name + ":" + options;
        }
        return "$" + fullFieldCode + "$";

    }

    /**
     * Lowercases only the text between each dollar pair and copies everything else unchanged.
     * "Alarm at $SITE$: $Alarm_Value:2$ OK" becomes "Alarm at $site$: $alarm_value:2$ OK". A
     * single unpaired dollar is left as it is.
     */
    public static String smushFieldCodesToLowerCase(String text) {
        Matcher m = fieldCodePattern.matcher(text);

        if (m.find()) {
            // The text is copied to a char array so the gaps between matches can be appended by
            // offset and length.
            char[] textChars = text.toCharArray();
            StringBuffer sb = new StringBuffer(text.length());
            int lastMatchEnd = 0;

            do { // copy the text before each field code unchanged, then the field code in lower case
                // Skips the append when two codes sit side by side and there is no text between
                // them.
                if (m.start() > lastMatchEnd) {
                    sb.append(textChars, lastMatchEnd, m.start() - lastMatchEnd);
                }
                sb.append(m.group().toLowerCase());
                lastMatchEnd = m.end();
            } while (m.find());
            // copy the text after the last field code unchanged
            sb.append(textChars, lastMatchEnd, textChars.length - lastMatchEnd);
            return sb.toString();
        } else {
            // no matching fc's here, nothing to do
            return text;
        }
    }

    /**
     * Error message is in the form "CODE for Expansion [message - details]"
     * getErrorMsg(FORMAT_ERROR) --> "FORMAT ERROR for [field code toString]"
     * getErrorMsg(FORMAT_ERROR,"details") --> "FORMAT ERROR for [field code toString] - details"
     * where the toString is the field code with its options such as $location_path:3$
     */
    private String getErrorMsg(String key) {
        return getErrorMsg(key, null);
    }

    /**
     * Error message is in the form "CODE for Expansion [message - details]"
     * getErrorMsg(FORMAT_ERROR) --> "FORMAT ERROR for [field code toString]"
     * getErrorMsg(FORMAT_ERROR,"details") --> "FORMAT ERROR for [field code toString] - details"
     * where the toString is the field code with its options such as $location_path:3$
     */
    private String getErrorMsg(String key, String msg) {
        String errorMsg = key + " for " + this.toString();
        if (msg != null) {
            errorMsg += " - " + msg;
        }
        return errorMsg;
    }

    /**
     * Puts both record types into the detail through CoreEventRecord.getRecordTypeString, so the
     * message names them rather than showing the raw numbers.
     */
    private String getRecordTypeError(int currentType, int expectedType) {
        String msg = "current record type:" + CoreEventRecord.getRecordTypeString(currentType) +
                ", expected record type: " +
                CoreEventRecord.getRecordTypeString(expectedType);
        return getErrorMsg(WRONG_RECORD_TYPE, msg);
    }

    // small static set of allowed range values list reused in an error
    private static int[] allowedEventTypesForRange = new int[]{5, 14, 15, 16, 11};

    /**
     * Lists the name of every allowed range type, each followed by ", ", so the list closes as ",
     * ]".
     */
    private String getAllowedRangeEventTypeError(int currentType) {
        StringBuilder msg = new StringBuilder();
        msg.append("current alarm type:").append(CoreEventRecord.getEventTypeString(currentType));
        msg.append(", expected one of: [");
        for (int i : allowedEventTypesForRange) {
            msg.append(CoreEventRecord.getEventTypeString(i)).append(", ");
        }
        msg.append("]");
        return getErrorMsg(WRONG_ALARM_TYPE, msg.toString());
    }

    /**
     * Same layout as getRecordTypeError but for event types, naming the actual and the required
     * type.
     */
    private String getEventTypeError(int currentType, int expectedType) {
        String msg = "current alarm type:" + CoreEventRecord.getEventTypeString(currentType) +
                ", expected alarm type: " +
                CoreEventRecord.getEventTypeString(expectedType);
        return getErrorMsg(WRONG_ALARM_TYPE, msg);

    }

    /**
     * @noinspection unchecked
     */
    private static void initializeEventFieldCodes() {
        // All keys are lowercase, and some differ from their constant names: "rtn_time" maps to
        // RETURN_TIME, "c" to CHARACTER and "alerttext" to ALERT_TEXT. The values must be Integer,
        // because the lookups cast to Integer.
        definedFieldCodes.put("record_type", new Integer(RECORD_TYPE));
        definedFieldCodes.put("object_id", new Integer(OBJECT_ID));
        definedFieldCodes.put("device_id", new Integer(DEVICE_ID));
        definedFieldCodes.put("program_id", new Integer(PROGRAM_ID));
        definedFieldCodes.put("generation_time", new Integer(GENERATION_TIME));
        definedFieldCodes.put("receive_time", new Integer(RECEIVE_TIME));
        definedFieldCodes.put("rtn_time", new Integer(RETURN_TIME));
        definedFieldCodes.put("acknowledge_time", new Integer(ACKNOWLEDGE_TIME));
        definedFieldCodes.put("incident_closed_time", new Integer(INCIDENT_CLOSED_TIME));
        definedFieldCodes.put("alarm_type", new Integer(ALARM_TYPE));
        definedFieldCodes.put("from_state", new Integer(FROM_STATE));
        definedFieldCodes.put("to_state", new Integer(TO_STATE));
        definedFieldCodes.put("field_message", new Integer(FIELD_MESSAGE));
        definedFieldCodes.put("location_path", new Integer(LOCATION_PATH));
        definedFieldCodes.put("reference_path", new Integer(REFERENCE_PATH));
        definedFieldCodes.put("alarm_category", new Integer(ALARM_CATEGORY));
        definedFieldCodes.put("alarm_template", new Integer(ALARM_TEMPLATE));
        definedFieldCodes.put("acknowledge_operator", new Integer(ACKNOWLEDGE_OPERATOR));
        definedFieldCodes.put("generation_operator", new Integer(GENERATION_OPERATOR));
        definedFieldCodes.put("source", new Integer(SOURCE));
        definedFieldCodes.put("equipment", new Integer(EQUIPMENT));
        definedFieldCodes.put("device", new Integer(DEVICE));
        definedFieldCodes.put("site", new Integer(SITE));
        definedFieldCodes.put("message_text", new Integer(MESSAGE_TEXT));
        definedFieldCodes.put("message_details", new Integer(MESSAGE_DETAILS));
        definedFieldCodes.put("message_prefix", new Integer(MESSAGE_PREFIX));
        definedFieldCodes.put("short_message", new Integer(SHORT_MESSAGE));
        definedFieldCodes.put("long_message", new Integer(LONG_MESSAGE));
        definedFieldCodes.put("alarm_value", new Integer(ALARM_VALUE));
        definedFieldCodes.put("exceeding_value", new Integer(EXCEEDING_VALUE));
        definedFieldCodes.put("deadband", new Integer(DEADBAND));
        definedFieldCodes.put("exceeded_limit", new Integer(EXCEEDED_LIMIT));
        definedFieldCodes.put("in_alarm", new Integer(IN_ALARM));
        definedFieldCodes.put("fault", new Integer(FAULT));
        definedFieldCodes.put("overridden", new Integer(OVERRIDDEN));
        definedFieldCodes.put("out_of_service", new Integer(OUT_OF_SERVICE));
        definedFieldCodes.put("new_value", new Integer(NEW_VALUE));
        definedFieldCodes.put("command_value", new Integer(COMMAND_VALUE));
        definedFieldCodes.put("feedback_value", new Integer(FEEDBACK_VALUE));
        definedFieldCodes.put("referenced_bitstring", new Integer(REFERENCED_BITSTRING));
        definedFieldCodes.put("new_state", new Integer(NEW_STATE));
        definedFieldCodes.put("reference_value", new Integer(REFERENCE_VALUE));
        definedFieldCodes.put("setpoint_value", new Integer(SETPOINT_VALUE));
        definedFieldCodes.put("error_limit", new Integer(ERROR_LIMIT));

        // Latched data applies to CMnet products only
        if (CJProduct.doesCMnetProtocol()) {
            // When the protocol flag is off these names are missing from the table, so
            // parseFieldCode returns null for them and getFieldCode throws for their constants.
            definedFieldCodes.put("latched_data_analog", new Integer(LATCHED_DATA_ANALOG));
            definedFieldCodes.put("latched_data_digital", new Integer(LATCHED_DATA_DIGITAL));
        }

        definedFieldCodes.put("deletion_time", new Integer(DELETION_TIME));
        definedFieldCodes.put("deletion_operator", new Integer(DELETION_OPERATOR));
        definedFieldCodes.put("system_dir", new Integer(SYSTEM_DIR));
        if (CJProduct.doesCMnetProtocol()) {
            // Registered under the same condition as the latched codes, and also added to the
            // recursible set under that condition below.
            definedFieldCodes.put("alerttext", new Integer(ALERT_TEXT));
        }
        definedFieldCodes.put("c", new Integer(CHARACTER));
        definedFieldCodes.put("notification_class", new Integer(NOTIFICATION_CLASS));
        definedFieldCodes.put("alarm_priority", new Integer(ALARM_PRIORITY));
        definedFieldCodes.put("event_values", new Integer(EVENT_VALUES));
        // Autoboxing still stores an Integer here, so the (Integer) casts in the lookups hold for
        // these entries too.
        definedFieldCodes.put("notify_type", NOTIFY_TYPE);
        definedFieldCodes.put("ack_required", ACK_REQUIRED);

        if (CJProduct.doesCMnetProtocol()) {
            recursibleFieldCodes.add("alerttext");
        }
        recursibleFieldCodes.add("message_text");
        recursibleFieldCodes.add("message_prefix");
        recursibleFieldCodes.add("message_details");

        // map of obsolete field codes
        obsoleteFieldCodes.put("event_value", new Integer(ALARM_VALUE));
        // Each alias maps to the same constant as a current name, so "$closed_time$" renders
        // exactly like "$incident_closed_time$". Aliases never appear in getDefinedFieldCodes.
        obsoleteFieldCodes.put("event_type", new Integer(ALARM_TYPE));
        obsoleteFieldCodes.put("event_template", new Integer(ALARM_TEMPLATE));
        obsoleteFieldCodes.put("event_category", new Integer(ALARM_CATEGORY));
        obsoleteFieldCodes.put("bacnet_message", new Integer(FIELD_MESSAGE));
        obsoleteFieldCodes.put("short_text", new Integer(SHORT_MESSAGE));
        obsoleteFieldCodes.put("long_text", new Integer(LONG_MESSAGE));
        obsoleteFieldCodes.put("closed_time", new Integer(INCIDENT_CLOSED_TIME));
    }


    /**
     * Gets the raw text, then runs it through each format in order. If a formatter fails, the text
     * so far is returned with a PARSE ERROR, and the later formats and the unparsed check are
     * skipped. Error text from the helper is formatted like any value. Most codes need a non-null
     * eventRecord, and the time codes also need a session.
     */
    public String getValue(CoreDataSession session, CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource) {
        // get the raw value first, then apply each format to it in turn
        String val = getValueHelper(session, eventRecord, eventValues, alarmSource);

        if (formats.size() > 0) {
            Iterator iterator = formats.iterator();
            while (iterator.hasNext()) {
                String[] fmtInfo = (String[]) iterator.next();
                String type = fmtInfo[0];
                String style = fmtInfo[1];
                try {
                    // Looks up a formatter for each format on every call; a CJException from
                    // lookup or formatting ends up in the catch below.
                    FieldCodeFormatter f = FieldCodeFormatter.getFormatter(type, style);
                    val = f.format(val);
                } catch (CJException e) {
                    return val + " " + getErrorMsg(PARSE_ERROR, "\"" + type + ":" + style + "\". " + e.getMessage());
                }
            }
        }
        // Reached only when every format succeeded; leftover parser text is reported after the
        // value rather than replacing it.
        if (this.unparsedString != null) {
            return val + " " + getErrorMsg(PARSE_ERROR, "could not parse \"" + this.unparsedString + "\". ");
        }

        return val;
    }

    // run our big switch
    private String getValueHelper(CoreDataSession session, CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource) {

        // look up the name and get our constant
        try {
            // Goes through getFieldCodeConstant, so an alias reaches the same case as its current
            // name. An unknown name throws, and the catch below turns it into UNKNOWN FIELD CODE.
            // Any IllegalArgumentException raised inside the switch is reported the same way.
            int fieldCodeConst = getFieldCodeConstant(name);

            // we either get a string back, already formatted or an error which is already formatted as an error
            switch (fieldCodeConst) {
                case RECORD_TYPE:
                    return CoreEventRecord.getRecordTypeString(eventRecord.getRecordType());

                case OBJECT_ID:
                    return BACnet.intToString(eventRecord.getObject());


                case DEVICE_ID:
                    return BACnet.intToString(eventRecord.getDevice());

                case PROGRAM_ID:
                    return getControlProgramID(alarmSource);

                case SOURCE:
                    // With options, the source path is evaluated from the equipment node, and
                    // getDisplayName renders the options as an expression. Without options, the
                    // EventAdapter supplies the source name.
                    if (options.length() != 0) {
                        return getDisplayName(session, eventRecord.getEquipmentDbid(), eventRecord.getSourcePath());
                    } else {
                        try {
                            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                            return adapter.getSourceName();
                        } catch (CoreEventManagerException e) {
                            return getErrorMsg(ERROR, "Error formating $source$. " + e.getMessage());
                        }
                    }

                case EQUIPMENT:
                    // EQUIPMENT, DEVICE and SITE evaluate a fixed "~" expression from the record's
                    // equipment node. A record whose equipment dbid is 0 gives "Not valid in this
                    // context".
                    return getDisplayName(session, eventRecord.getEquipmentDbid(), "~equipment.display-name");

                case DEVICE:
                    return getDisplayName(session, eventRecord.getEquipmentDbid(), "~device.display-name");

                case SITE:
                    return getDisplayName(session, eventRecord.getEquipmentDbid(), "~site.display-name");

                case GENERATION_TIME:
                    // All time codes go through getRecordTime, which obeys dbInsertFormat; session
                    // must be non-null here.
                    return getRecordTime(eventRecord.getGenerationTime(), session.getUserSession());

                case RECEIVE_TIME:
                    return getRecordTime(eventRecord.getReceiptTime(), session.getUserSession());

                case RETURN_TIME:
                    return getRecordTime(eventRecord.getReturnTime(), session.getUserSession());

                case ACKNOWLEDGE_TIME:
                    return getRecordTime(eventRecord.getAckTime(), session.getUserSession());

                case INCIDENT_CLOSED_TIME:
                    return getRecordTime(eventRecord.getClosedTime(), session.getUserSession());

                case ALARM_TYPE:
                    return CoreEventRecord.getEventTypeString(eventRecord.getEventType());

                case FROM_STATE:
                    return CoreEventRecord.getBACnetStateString(eventRecord.getFromState());

                case TO_STATE:
                    return CoreEventRecord.getBACnetStateString(eventRecord.getToState());

                case FIELD_MESSAGE:
                    return eventRecord.getMessageText();

                case LOCATION_PATH:
                    return getLocationPath(session, eventRecord);

                case REFERENCE_PATH:
                    return getReferencePath(session, eventRecord.getEquipmentDbid(), eventRecord.getSourcePath());

                case ALARM_CATEGORY:
                    return eventRecord.getCategoryDisplayName(session);

                case ALARM_TEMPLATE:
                    return eventRecord.getTemplateDisplayName(session);

                case ACKNOWLEDGE_OPERATOR:
                    // A null relative path makes getDisplayName return the operator node's own
                    // display name; a dbid of 0 gives the "Not valid in this context" error.
                    return getDisplayName(session, eventRecord.getAckOperatorDbid(), null);

                case GENERATION_OPERATOR:
                    return getDisplayName(session, eventRecord.getGenerationOperatorDbid(), null);

                case MESSAGE_TEXT:
                    // These three read notes through the alarm source and return "" when it is
                    // null. They are the recursible codes, because their text can itself hold
                    // field codes.
                    return getDesignerNotes(alarmSource, eventRecord);

                case MESSAGE_DETAILS:
                    return getUserNotes(alarmSource, eventRecord);

                case MESSAGE_PREFIX:
                    return getUserPrefix(alarmSource, eventRecord);

                case SHORT_MESSAGE:
                    return eventRecord.getShortText();

                case LONG_MESSAGE:
                    return eventRecord.getLongText();

                case ALARM_VALUE:
                    // The options are used as the path: $alarm_value:out_of_range/exceeding_value$
                    // evaluates that path, and an empty option gives FORMAT ERROR. Passing -1
                    // accepts any event type.
                    return getNodeValue(-1, eventRecord, eventValues, this.options);

                case EXCEEDING_VALUE: {
                    // The prefix comes from the event type, so type 14 gives
                    // "double_out_of_range/exceeding_value". Passing -2 allows only the five range
                    // types, and getRelativePath maps each of them, so its error text never gets
                    // as far as evaluation.
                    String relativePath = getRelativePath(eventRecord);
                    relativePath += "/exceeding_value";

                    return getNodeValue(-2, eventRecord, eventValues, relativePath);
                }

                case DEADBAND: {
                    String relativePath = getRelativePath(eventRecord);
                    relativePath += "/deadband";

                    return getNodeValue(-2, eventRecord, eventValues, relativePath);
                }

                case EXCEEDED_LIMIT: {
                    String relativePath = getRelativePath(eventRecord);
                    relativePath += "/exceeded_limit";

                    return getNodeValue(-2, eventRecord, eventValues, relativePath);
                }

                case IN_ALARM:
                // The four flags share one handler, which uses the stored name as the last path
                // segment. The name must therefore be exactly in_alarm, fault, overridden or
                // out_of_service, not an alias.
                case FAULT:
                case OVERRIDDEN:
                case OUT_OF_SERVICE:
                    return getNodeStatusFlags(eventRecord, eventValues);

                case NEW_VALUE:
                    return getNewValue(eventRecord, eventValues, "change_of_value/new_value");

                case COMMAND_VALUE:
                    // Command and feedback values are read only for event type 3, whose values sit
                    // under command_failure.
                    return getNodeValue(3, eventRecord, eventValues, "command_failure/command_value");

                case FEEDBACK_VALUE:
                    return getNodeValue(3, eventRecord, eventValues, "command_failure/feedback_value");

                case REFERENCED_BITSTRING:
                    return getBitString(0, eventRecord, eventValues, "change_of_bitstring/reference_bitstring/*");

                case NEW_STATE:
                    return getNewState(1, eventRecord, eventValues, "change_of_state/new_state", alarmSource);

                case REFERENCE_VALUE:
                    // These three require event type 4 and read fixed children of floating_limit.
                    return getNodeValue(4, eventRecord, eventValues, "floating_limit/reference_value");

                case SETPOINT_VALUE:
                    return getNodeValue(4, eventRecord, eventValues, "floating_limit/setpoint_value");

                case ERROR_LIMIT:
                    return getNodeValue(4, eventRecord, eventValues, "floating_limit/error_limit");

                case LATCHED_DATA_ANALOG:
                    return getLatchedDataValue(eventRecord, eventValues, false);

                case LATCHED_DATA_DIGITAL:
                    return getLatchedDataValue(eventRecord, eventValues, true);

                case DELETION_TIME: {
                    // The null check comes before getRecordTime, so an undeleted alarm gives ALARM
                    // NOT DELETED even when dbInsertFormat is set.
                    java.util.Date deleteTime = eventRecord.getDelTime();
                    if (deleteTime != null) {
                        return getRecordTime(deleteTime, session.getUserSession());
                    } else {
                        return getErrorMsg(ALARM_NOT_DELETED);
                    }
                }

                case DELETION_OPERATOR: {
                    Date delTime = eventRecord.getDelTime();
                    if (delTime != null) {
                        Operator delOperator = eventRecord.getDelOperator();
                        // A deleted alarm with no recorded operator is shown as "System".
                        return delOperator != null ? delOperator.getDisplayName() : "System";
                    } else {
                        return getErrorMsg(ALARM_NOT_DELETED);
                    }
                }

                case SYSTEM_DIR:
                    try {
                        // A canonical path can need filesystem access and throw IOException; that
                        // failure is logged and returned as ERROR text.
                        return Core.getSystemDirectory().getCanonicalPath();
                    } catch (IOException ex) {
                        if (trace.general) trace.error("Error formatting $system_dir$: ", ex);
                        return getErrorMsg(ERROR, ex.getMessage());
                    }

                case ALERT_TEXT:
                    // The options name the property suffix looked up for the alert, such as
                    // "short" in $alerttext:short$.
                    return resolveAlertFieldCode(options, alarmSource, eventRecord);

                case CHARACTER:
                    return resolveCharacter(options);

                case NOTIFICATION_CLASS:
                    return String.valueOf(eventRecord.getNotificationClass());

                case ALARM_PRIORITY:
                    return String.valueOf(eventRecord.getPriority());

                case EVENT_VALUES:
                    return getEventValues(alarmSource, eventRecord);

                case ACK_REQUIRED:
                    // Both results are uppercase, matching the TRUE/FALSE spelling that
                    // getStatusFlags uses.
                    return eventRecord.getFieldAckRequired() ? "TRUE" : "FALSE";

                case NOTIFY_TYPE:
                    // A notify type of 0 gives "ALARM"; any other value gives "EVENT".
                    return eventRecord.getNotifyType() == 0 ? "ALARM": "EVENT";
            }

        } catch (IllegalArgumentException e) {
            // fall through to unknown.
        }
        // Reached when the lookup threw, or when a constant has no case in the switch.
        return getErrorMsg(UNKNOWN_FIELD_CODE);
    }

    /**
     * Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal: "$c:10$" is a
     * newline, "$c:0x41$" is "A" and "$c:010$" is a backspace (8). The cast keeps the low 16 bits,
     * so 65601 (0x10041) also gives "A". Empty options give a space, and text that is not a number
     * gives FORMAT ERROR.
     */
    private String resolveCharacter(String options) {

        if (options.length() == 0) {
            return " ";
        }

        try {
            char ch = (char) Integer.decode(options).intValue();
            return Character.toString(ch);

        } catch (NumberFormatException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(FORMAT_ERROR);
        }
    }

    /**
     * A dbid of 0 gives an error, and so does a node that is a tree root. A null path gives the
     * node's own display name. Otherwise the path is split into a node and an attribute. An
     * attribute is read in the system locale; with no attribute, non-empty options are rendered as
     * an expression, and otherwise DISPLAY_NAME is used, falling back to the reference name.
     */
    private String getDisplayName(CoreDataSession session, long dbid, String relativePath) {
        try {
            if (dbid == 0) {
                return getErrorMsg(ERROR, "Not valid in this context.");
            }
            CoreNode node = session.getNode(dbid);
            if (TreeType.isTreeRoot(node)) {
                return getErrorMsg(ERROR);
            }
            if (relativePath == null) {
                return node.getDisplayName();
            } else {
                CoreNode.ExpInfo expInfo = node.evalToExpInfo(relativePath);
                // If the evaluation names no node, the original dbid node stays the subject of the
                // attribute read.
                if (expInfo.node != null) {
                    node = expInfo.node;
                }
                if (expInfo.attribute != null) {
                    return node.getAttribute(expInfo.attribute, LanguageManager.getSystemLocale());
                } else {
                    // The whole options string is passed unchanged to the resolver as the
                    // expression to evaluate against the node.
                    if (options.length() != 0) {
                        return getSourceExpression(node, options);
                    } else {
                        String displayName = expInfo.node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                        if (displayName == null) {
                            displayName = expInfo.node.getReferenceName();
                        }
                        return displayName;
                    }
                }
            }
        } catch (CJException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }
    }

    /**
     * Loads the Semantics class only to get its Package, which ApplicationContextFactory.getBean
     * uses with the bean name "expressionResolver". If that class cannot be found, a
     * CoreExpressionException is thrown instead of returning text.
     */
    private String getSourceExpression(CoreNode node, String expr) throws CoreExpressionException {
        try {
            String semanticsClass = "com.callazo.green.semantics.Semantics";
            Package semanticsPackage = Class.forName(semanticsClass).getPackage();
            ExpressionResolver expressionResolver = ApplicationContextFactory.getBean(semanticsPackage, ExpressionResolver.class,
                    "expressionResolver");
            return expressionResolver.getSourceExpression(node, expr);
        } catch (ClassNotFoundException e) {
            throw new CoreExpressionException("Cannot load expressionResolver");
        }
    }


    /**
     * An equipment dbid of 0 gives the system location's full path. An empty source path gives the
     * equipment's full path. Otherwise the source node is evaluated from the equipment, and its
     * full path is returned.
     */
    private String getReferencePath(CoreDataSession session, long eqDbid, String relativePath) {

        if (eqDbid == 0) {// Use System
            return session.getSystemLocation().getFullPath();
        }
        try {
            CoreNode eqNode = session.getNode(eqDbid);

            if (relativePath == null || relativePath.length() == 0) {
                return eqNode.getFullPath();
            }

            CoreNode alarmSource = eqNode.evalToNode(relativePath);

            return alarmSource.getFullPath();
        } catch (CJException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }

    }

    private String getLocationPath(CoreDataSession session, CoreEventRecord eventRecord) {
        long eqDbid = eventRecord.getEquipmentDbid();
        // Returns before the options are read, so with dbid 0 a bad depth option is not reported
        // and the depth has no effect.
        if (eqDbid == 0) { // use System
            return session.getSystemLocation().getDisplayPath();
        }
        // A depth option is clamped to 1 through 10: ":0" becomes 1, ":25" becomes 10 and ":abc"
        // gives FORMAT ERROR. Without options the session's display depth is used.
        int displayPathDepth = session.getDisplayDepth(); // default to session depth
        if (options.length() > 0) {
            try {
                displayPathDepth = Integer.parseInt(options);
                if (displayPathDepth < 1) {
                    displayPathDepth = 1;
                } else if (displayPathDepth > 10) {
                    displayPathDepth = 10;
                }
            } catch (NumberFormatException ex) {
                if (trace.general) trace.error("Exception: ", ex);
                return getErrorMsg(FORMAT_ERROR);
            }
        }
        try {
            CoreNode eqNode = session.getNode(eqDbid);
            String relativePath = eventRecord.getSourcePath();
            if (relativePath == null || relativePath.length() == 0) {
                return eqNode.getDisplayPath(displayPathDepth);
            }
            CoreNode nodePoint = eqNode.evalToNode(relativePath);
            // For record types 4 and 5, the parent's path is joined with the adapter's source
            // name. A parent path of "Bldg A / Floor 2" and a source of "AHU-1" give "Bldg A /
            // Floor 2 / AHU-1". Other record types give the node's own path.
            if (eventRecord.getRecordType() == 4 || eventRecord.getRecordType() == 5) {
                EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                String source = adapter.getSourceName();
                String parentPath = nodePoint.getParent().getDisplayPath(displayPathDepth);
                return parentPath + " / " + source;
            } else {
                return nodePoint.getDisplayPath(displayPathDepth);
            }

        } catch (CJException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }
    }

    /**
     * Finds the alarm source's equipment and picks a format by category test. The first category
     * gives four numbers from CmnetAddressInfo, so site 1, gateway 2, module 3, program 4 gives
     * "1,2,3,4". The second gives device number and program number, such as "12,5". Any other
     * equipment gives "Unknown CP type".
     */
    private String getControlProgramID(CoreNode alarmSource) {
        try {
            if (alarmSource == null) {
                return getErrorMsg(ERROR);
            }

            CoreEquipmentNode eqNode = (CoreEquipmentNode) alarmSource.findMyEquipment();
            if (eqNode.isInCategory(524288)) {
                CmnetAddressInfo info = new CmnetAddressInfo();
                eqNode.getSGMP(info);
                return Integer.toString(info.site) + "," +
                        Integer.toString(info.gateway) + "," +
                        Integer.toString(info.module) + "," +
                        Integer.toString(info.program);

            } else if (eqNode.isInCategory(256)) {
                CoreHWDevice device = (CoreHWDevice) eqNode.findMyDevice();
                return Integer.toString(device.getDeviceNumber()) + "," +
                        Integer.toString(eqNode.getProgramNumber());
            } else { // Unknown type of equipment
                return getErrorMsg(ERROR, "Unknown CP type");
            }
        } catch (CJException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }
    }

    /**
     * In database mode a null time becomes the escape-format epoch, so an insert always gets a
     * timestamp. In display mode a null time is an error, and other times use the system date
     * format.
     */
    private String getRecordTime(Date recordTime, UserSession userSession) {
        if (dbInsertFormat) {
            if (recordTime == null) {
                return JdbcUtils.toTSEscapeFormat(new Date(0));
            }
            return JdbcUtils.toTSEscapeFormat(recordTime);
        } else {
            if (recordTime == null) {
                return getErrorMsg(ERROR, "Not valid in this context.");
            }
            return SystemDateTimeHelper.getSystemDateFormat().format(recordTime);
        }
    }


    /**
     * The range types are 5, 14, 15, 16 and 11, which getRelativePath maps to out_of_range,
     * double_out_of_range, signed_out_of_range, unsigned_out_of_range and unsigned_range.
     */
    private boolean isAllowedEventTypeForRange(int type) {
        for (int i : allowedEventTypesForRange) {
            if (type == i) {
                return true;
            }
        }
        return false;
    }

    // eventType -1 accepts any event type, -2 accepts only the range event types
    private String getNodeValue(int eventType, CoreEventRecord eventRecord, CoreNode
            eventValues, String strEvalPath) {
        // Checks run in a fixed order: record type 0, then event type, then the presence of
        // values, then a non-empty path. The first failing check decides which error is returned.
        if (eventRecord.getRecordType() != 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 0);
        }

        if (eventType == -2) {
            if (!isAllowedEventTypeForRange(eventRecord.getEventType()))
                return getAllowedRangeEventTypeError(eventRecord.getEventType());
        } else if (eventType >= 0 && eventType != eventRecord.getEventType()) {
            return getEventTypeError(eventRecord.getEventType(), eventType);
        }

        // A null values node means the event values were not supplied, which is reported as
        // UNKNOWN ALARM VALUES.
        if (eventValues == null) {
            return getErrorMsg(UNKNOWN_ALARM_VALUES);
        }

        if (strEvalPath.length() == 0) {
            return getErrorMsg(FORMAT_ERROR);
        }
        try {
            // If this is a direct child then do the getChild(), if not evaluate the path

            if (strEvalPath.contains("/")) {
                // A path with a slash is evaluated as an expression, such as
                // "command_failure/command_value"; a single segment is read as a direct child's
                // value string.
                return eventValues.eval(strEvalPath);

            } else {
                return eventValues.getChild(strEvalPath).getValueString();
            }

        } catch (CJException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }
    }

    /**
     * Maps an event type to the name of its top-level child in the values tree. Types with no
     * case, such as 6, 7, 9, 10 or 12, return WRONG ALARM TYPE text instead, so callers cannot
     * assume the result is always a path.
     */
    private String getRelativePath(CoreEventRecord eventRecord) {
        String relativePath;

        switch (eventRecord.getEventType()) {
            case 0:
                relativePath = "change_of_bitstring";
                break;
            case 1:
                relativePath = "change_of_state";
                break;
            case 2:
                relativePath = "change_of_value";
                break;
            case 3:
                relativePath = "command_failure";
                break;
            case 4:
                relativePath = "floating_limit";
                break;
            case 5:
                relativePath = "out_of_range"; // use field name
                break;
            case 8:
                relativePath = "change_of_life_safety";
                break;
            case 11:
                relativePath = "unsigned_range";
                break;
            case 13:
                relativePath = "access_event";
                break;
            case 14:
                relativePath = "double_out_of_range";
                break;
            case 15:
                relativePath = "signed_out_of_range"; // use field name
                break;
            case 16:
                relativePath = "unsigned_out_of_range";
                break;
            case 17:
                relativePath = "change_of_characterstring";
                break;
            case 18:
                relativePath = "change_of_status_flags";
                break;
            case 19:
                relativePath = "change_of_reliability";
                break;
            case 20:
                relativePath = "none";
                break;
            case 21:
                relativePath = "change_of_discrete_value";
                break;
            case 22:
                relativePath = "change_of_timer";
                break;
            default:
                return getErrorMsg(WRONG_ALARM_TYPE);
        }
        return relativePath;
    }

    /**
     * Builds the path from the event type and the stored name: event type 5 with name "in_alarm"
     * gives "out_of_range/status_flags/in_alarm". For type 5 only, "true" and "false" are changed
     * to "on" and "off", ignoring case; other types return the raw value or error text.
     */
    private String getNodeStatusFlags(CoreEventRecord eventRecord, CoreNode nodeEventValues) {
        // Handle the currently defined status flags
        if (eventRecord.getRecordType() != 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 0);
        }
        if (nodeEventValues == null) {
            return getErrorMsg(UNKNOWN_ALARM_VALUES);
        }

        String relativePath = getRelativePath(eventRecord);
        relativePath += "/status_flags/" + name;

        String strValue = getNodeValue(-1, eventRecord, nodeEventValues, relativePath);

        // Replace the word "true" or "false" with "on" or "off" for out of range alarms
        if (eventRecord.getEventType() == 5) {
            if (strValue.equalsIgnoreCase("true")) {
                return "on";
            } else if (strValue.equalsIgnoreCase("false")) {
                return "off";
            }
        }
        return strValue;
    }

    /**
     * Requires record type 0 and event type 2. The new_value node has either changed_bits, whose
     * child values are joined, or changed_value. If it has neither, or the values are null, the
     * result is UNKNOWN ALARM VALUES.
     */
    private String getNewValue(CoreEventRecord eventRecord, CoreNode nodeEventValues, String strChildPath) {
        // Handle the New Value field code
        if (eventRecord.getRecordType() != 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 0);
        }
        if (eventRecord.getEventType() != 2) {
            return getEventTypeError(eventRecord.getEventType(), 2);
        }
        if (nodeEventValues != null) {
            try {
                CoreNode newValueNode = nodeEventValues.evalToNode(strChildPath);
                if (newValueNode.hasChild("changed_bits")) {
                    return getBitStringValue(newValueNode.getExpectedChild("changed_bits"), "/*");
                } else if (newValueNode.hasChild("changed_value")) {
                    return newValueNode.getExpectedChild("changed_value").getValueString();
                }
            } catch (CoreExpressionException ex) {
                if (trace.general)
                    trace.error("Cannot evaluate expression " + strChildPath + " relative to " + nodeEventValues, ex);
                return getErrorMsg(ERROR, ex.getMessage());
            }

        }

        return getErrorMsg(UNKNOWN_ALARM_VALUES);
    }

    // eventType -1 accepts any event type
    private String getBitString(int eventType, CoreEventRecord eventRecord,
                                CoreNode nodeEventValues, String strChildPath) {
        if (eventRecord.getRecordType() != 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 0);
        }
        // -1 skips the event type check; the REFERENCED_BITSTRING case passes 0, so only
        // change_of_bitstring records are accepted.
        if (eventType != -1 && eventRecord.getEventType() != eventType) {
            return getEventTypeError(eventRecord.getEventType(), eventType);
        }
        if (nodeEventValues != null) {
            return getBitStringValue(nodeEventValues, strChildPath);
        }

        return getErrorMsg(UNKNOWN_ALARM_VALUES);

    }

    /**
     * Joins the value strings of every node matched by the path, in list order with no separator:
     * children "1", "0", "1" give "101". No matches give "".
     */
    private String getBitStringValue(CoreNode parent, String relativePath) {

        try {
            StringBuffer bitStringBuff = new StringBuffer();
            List bitChildren = parent.evalToNodes(relativePath);
            Iterator it = bitChildren.iterator();

            while (it.hasNext()) {
                CoreNode bitChild = (CoreNode) it.next();
                bitStringBuff.append(bitChild.getValueString());
            }

            return bitStringBuff.toString();

        } catch (CoreExpressionException ex) {
            if (trace.general)
                trace.error("getBitString() cannot evaluate expression :\"" + relativePath + "\": ", ex);
            return getErrorMsg(ERROR, ex.getMessage());
        }
    }

    /**
     * The new_state node's value names its active child, and that child's value is looked up by
     * KEY in the alarm source's state_text. Example: key "binary" leads to child value "1", and a
     * state_text entry keyed "1" with text "Running" gives "Running". Both eventValues and
     * alarmSource must be non-null.
     */
    private String getNewState(int eventType, CoreEventRecord eventRecord, CoreNode eventValues, String childPath, CoreNode alarmSource) {
        if (eventRecord.getRecordType() != 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 0);
        }
        if (eventRecord.getEventType() != eventType) {
            return getEventTypeError(eventRecord.getEventType(), eventType);
        }
        if (eventValues != null && alarmSource != null) {
            try {
                CoreNode newStateNode = eventValues.evalToNode(childPath);
                String key = newStateNode.getValueString();
                String value = null;
                try {
                    CoreNode newStateChild = newStateNode.getChild(key);
                    if (trace.verbose)
                        trace.info("Point node: " + alarmSource + ", Node Type: " + alarmSource.getNodeType()
                                + " child BACnetPropertyStates type: " + newStateChild.getSort());
                    value = newStateChild.getValueString();
                    CoreNode stateTextChild = alarmSource.getChild("state_text").getChildByAttribute(CoreNode.KEY, value);
                    String strValue = stateTextChild.getValueString();
                    // Empty state text falls back to the key, that is the active child's name,
                    // rather than the child's value.
                    return (strValue != null && strValue.length() > 0) ? strValue : key;
                } catch (CJException ex1) {
                    // An error occurred trying to access the state_text array.
                    if (trace.general) trace.error("Key value: " + key, ex1);
                    // If the child value was read before the state_text lookup failed, that value
                    // is returned; otherwise the key is returned.
                    if (value != null) {
                        return value;
                    }
                    return key;
                }
            } catch (CoreExpressionException ex) {
                if (trace.general)
                    trace.error("Cannot evaluate expression " + childPath + " relative to " + eventValues, ex);
                return getErrorMsg(ERROR, ex.getMessage());
            }
        }

        return getErrorMsg(UNKNOWN_ALARM_VALUES);
    }

    /**
     * Requires record type 4. The option must be a number from 1 to 10 and is made zero-based:
     * $latched_data_analog:3$ reads "2/real", so 21.5 gives "21.5". The digital form reads
     * "2/boolean" and gives "ON" or "OFF". Empty or non-numeric options give FORMAT ERROR, and 0
     * or 11 give OUT OF RANGE ERROR.
     */
    private String getLatchedDataValue(CoreEventRecord eventRecord, CoreNode eventValues, boolean isDigital) {
        if (eventRecord.getRecordType() != 4) {
            return getRecordTypeError(eventRecord.getRecordType(), 4);
        }
        if (eventValues == null) {
            return getErrorMsg(UNKNOWN_ALARM_VALUES);
        }
        if (options.length() == 0) {
            return getErrorMsg(FORMAT_ERROR);
        }

        int nPos;
        try {

            nPos = Integer.parseInt(options);

        } catch (NumberFormatException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            return getErrorMsg(FORMAT_ERROR);
        }

        if (nPos < 1 || nPos > 10) {
            return getErrorMsg(OUT_OF_RANGE_ERROR);
        }
        nPos--;


        String strEvalPath = Integer.toString(nPos);

        if (isDigital) {

            try {
                strEvalPath += "/boolean";

                CoreBooleanNode boolNode = (CoreBooleanNode) eventValues.evalToNode(strEvalPath);

                if (!boolNode.getValue()) {
                    return "OFF";
                } else {
                    return "ON";

                }
            } catch (CJException ex) {
                if (trace.general) trace.error("Could not get boolean child node! Exception: ", ex);
                return getErrorMsg(ERROR, ex.getMessage());
            }


        } else {

            // else if not digital
            try {
                strEvalPath += "/real";

                CoreRealNode realNode = (CoreRealNode) eventValues.evalToNode(strEvalPath);
                float fValue = realNode.getValue();
                return Float.toString(fValue);
            } catch (CJException ex) {
                if (trace.general) trace.error("Could not get real child node! Exception: ", ex);
                return getErrorMsg(ERROR, ex.getMessage());
            }

        }
    }

    private String resolveAlertFieldCode(String strText, CoreNode
            alarmSource, CoreEventRecord eventRecord) {

        // Rejects only record type 0; every other record type goes on to build a property key.
        if (eventRecord.getRecordType() == 0) {
            return getRecordTypeError(eventRecord.getRecordType(), 4);
        }

        if (alarmSource == null) {
            return getErrorMsg(ERROR);
        }

        String propertyName;
        String id;

        // For record type 5 the alert id comes from the record and is used as stored, with no
        // space replacement.
        if (eventRecord.getRecordType() == 5) {
            id = eventRecord.getAlertId();

            if (id == null) {
                return "Error: Unresolved Field code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". Alert Id cannot be determined";
            }
            propertyName = id + "." + strText;
        } else {
            if (alarmSource == null) {
                return "Error: Unresolved field code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". Alarm source not found in database";
            }

            // replace spaces in the alert id so it can be used in a property key
            String alertId = CMnetBindingUtility.getAlertId(alarmSource);
            if (alertId.indexOf(' ') != -1) {
                alertId = alertId.replaceAll(" ", "_");
            }

            if (trace.detail) trace.info("AlertId for " + alarmSource.getFullPath() + " is " + alertId);

            propertyName = alertId + "." + strText;
        }

        try {
            // Refreshes the shared cache before each lookup, so edits to the file take effect on
            // the next render.
            getLatestAlertProperties();

            String propertyValue = alertProperties.getProperty(propertyName);
            if (propertyValue != null) {
                return propertyValue;
            } else {
                return "Error: Property \"" + propertyName + "\" not specified in cmnet_alert_text.properties for alarm \" $FIELD_MESSAGE$ \"";
            }
        } catch (IOException e) {
            return "Error: Unresolved Field Code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". " + e.getMessage();
        }
    }

    /**
     * Reads cmnet_alert_text.properties from the system directory and throws IOException if the
     * file is missing. The file is reloaded only when its modified time is later than the recorded
     * load time. The same Properties object is cleared and refilled, so a reference returned
     * earlier sees the new contents. On the first call the recorded time is 0, so any existing
     * file is loaded.
     */
    static Properties getLatestAlertProperties() throws IOException {

        File propertiesFile = new File(Core.getSystemDirectory(), "cmnet_alert_text.properties");
        if (!propertiesFile.exists()) {
            throw new IOException("cmnet_alert_text.properties not found");
        }

        if (propertiesFile.lastModified() > apLastModifiedTime) {//have not loaded the latest
            InputStream is = null;
            try {
                if (alertProperties == null) {
                    alertProperties = new Properties();
                } else {
                    alertProperties.clear();
                }

                // load properties from the file on disk

                is = new FileInputStream(propertiesFile);

                alertProperties.load(is);
                // Records the clock time of the load, not the file's timestamp; a later edit makes
                // lastModified exceed it and triggers a reload.
                apLastModifiedTime = System.currentTimeMillis();
            } finally {
                // Runs even when the FileInputStream constructor threw, in which case the stream
                // is still null.
                IOUtils.closeQuietly(is);

            }
        }

        return alertProperties;

    }

    /**
     * Joins each configured prefix with commas and ends with a colon: "HVAC" and "Zone3" give
     * "HVAC,Zone3:". No prefixes or a null alarmSource give "". The adapter uses the alarm
     * source's own session.
     */
    private String getUserPrefix(CoreNode alarmSource, CoreEventRecord record) {
        try {
            StringBuffer buff = new StringBuffer();
            if (alarmSource != null) {
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
                List userPrefixes = EventConfigManager.getUserPrefixes(adapter);
                Iterator it = userPrefixes.iterator();
                while (it.hasNext()) {
                    CoreNode node = (CoreNode) it.next();
                    buff.append(node.getChild("user_prefix").getValueString());
                    if (it.hasNext()) {
                        buff.append(',');
                    } else {
                        buff.append(':');
                    }
                }
            }
            return buff.toString();
        } catch (CJException e) {
            return getErrorMsg(ERROR, e.getMessage());
        }
    }

    /**
     * A to-state of 0 selects the return notes and any other state the alarm notes. Empty entries
     * are skipped, and a newline follows a non-empty note whenever more configured entries remain.
     */
    private String getUserNotes(CoreNode alarmSource, CoreEventRecord record) {
        try {
            StringBuffer buff = new StringBuffer();
            if (alarmSource != null) {
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
                List userMessages = EventConfigManager.getUserMessages(adapter);
                String noteType;
                if (record.getToState() == 0) { // Return to normal
                    noteType = "user_return_notes";
                } else {  // Alarm
                    noteType = "user_alarm_notes";
                }
                Iterator it = userMessages.iterator();
                while (it.hasNext()) {
                    CoreNode node = (CoreNode) it.next();
                    String userDetail = node.getChild(noteType).getValueString();
                    if (userDetail != null && userDetail.length() != 0) {
                        buff.append(userDetail);
                        if (it.hasNext()) {
                            buff.append("\n");
                        }
                    }
                }
            }
            return buff.toString();
        } catch (CJException e) {
            return getErrorMsg(ERROR, e.getMessage());
        }
    }


    /**
     * A null alarm source gives "" rather than an error, and the to-state picks the return or
     * alarm notes from the adapter as in getUserNotes.
     */
    private String getDesignerNotes(CoreNode alarmSource, CoreEventRecord record) {
        try {
            if (alarmSource == null) {
                return "";
            }
            EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
            if (record.getToState() == 0) {  // Return to normal
                return adapter.getDesignerReturnNotes();
            } else {  // Alarm
                return adapter.getDesignerAlarmNotes();
            }
        } catch (CJException e) {
            return getErrorMsg(ERROR, e.getMessage());
        }
    }

    /**
     * Reads the VALUE attribute of four children and always lists them in the same order:
     * "(Fault:FALSE,In_Alarm:TRUE,Out_Of_Service:FALSE,Overridden:FALSE)". A missing child throws
     * to the caller.
     */
    private String getStatusFlags(CoreNode statusFlags) throws CoreExpressionException {
        boolean fault = statusFlags.evalToNode("fault").getBooleanAttribute(CoreNode.VALUE);
        boolean inAlarm = statusFlags.evalToNode("in_alarm").getBooleanAttribute(CoreNode.VALUE);
        boolean outOfService = statusFlags.evalToNode("out_of_service").getBooleanAttribute(CoreNode.VALUE);
        boolean overridden = statusFlags.evalToNode("overridden").getBooleanAttribute(CoreNode.VALUE);

        StringBuffer buff = new StringBuffer();
        buff.append("(");
        buff.append("Fault:").append(String.valueOf(fault).toUpperCase()).append(",");
        buff.append("In_Alarm:").append(String.valueOf(inAlarm).toUpperCase()).append(",");
        buff.append("Out_Of_Service:").append(String.valueOf(outOfService).toUpperCase()).append(",");
        buff.append("Overridden:").append(String.valueOf(overridden).toUpperCase());
        buff.append(")");

        return buff.toString();
    }

    // Formats the event values field code which provides a user friendly text of the currently active event values.
    // The result is a parenthesized list of (Name,value) pairs, e.g. for Change of State:
    // ((New_State,value),(Status_Flags,(Fault:FALSE,In_Alarm:TRUE,Out_Of_Service:FALSE,Overridden:FALSE)))
    //
    public String getEventValues(CoreNode alarmSource, CoreEventRecord record) {
        // The values are fetched through an adapter on the alarm source's session, not from the
        // eventValues passed to getValue. A null alarm source, or an event type with no case such
        // as 7, 8 or 20, gives "". Any CJException discards the partly built text and returns
        // ERROR text.
        StringBuffer buffer = new StringBuffer();

        try {
            if (alarmSource != null) {
                // Get the event values node
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
                CoreNode eValuesRoot = adapter.getEventValuesNode(record);

                int eventType = record.getEventType();

                switch (eventType) {
                    case 0: {
                        buffer.append("(");

                        //Get the bitstring
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_bitstring/reference_bitstring");
                        String bitString = tmp.getValueString();
                        buffer.append("(");
                        buffer.append("Referenced_Bitstring").append(",").append(bitString);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        buffer.append("(");
                        tmp = eValuesRoot.evalToNode("change_of_bitstring/status_flags");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 1: {
                        buffer.append("(");

                        //Get the new bacnet_state_t value
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_state/new_state");
                        // The displayed state comes from the child with sort value 1 and uses its
                        // display string rather than the raw value.
                        String newStateString = tmp.getChildBySort(1).getDisplayValueString();
                        buffer.append("(");
                        buffer.append("New_State").append(",").append(newStateString);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        buffer.append("(");
                        tmp = eValuesRoot.evalToNode("change_of_state/status_flags");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 2: {
                        buffer.append("(");

                        //Get new value value
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_value/new_value");
                        buffer.append("(");
                        // Both branches use the label "New_State", whether the new value is bits
                        // or a plain changed value.
                        if (tmp.hasChild("changed_bits")) {
                            tmp = eValuesRoot.evalToNode("change_of_value/new_value/changed_bits");
                            String newBitString = tmp.getDisplayValueString();
                            buffer.append("(");
                            buffer.append("New_State").append(",").append(newBitString);
                            buffer.append(")");
                        } else {
                            tmp = eValuesRoot.evalToNode("change_of_value/new_value/changed_value");
                            String newValueBitString = tmp.getDisplayValueString();
                            buffer.append("(");
                            buffer.append("New_State").append(",").append(newValueBitString);
                            buffer.append(")");
                        }
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("change_of_value/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 3: {
                        buffer.append("(");

                        //Get the commandFailure
                        CoreNode tmp = eValuesRoot.evalToNode("command_failure/command_value");
                        String commandFailure = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Command_Failure").append(",").append(commandFailure);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("command_failure/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        // For command failure the status flags sit between the command value and
                        // the feedback value.
                        buffer.append(",");

                        //Get the feedbackValue
                        tmp = eValuesRoot.evalToNode("command_failure/feedback_value");
                        String feedbackValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Feedback_Value").append(",").append(feedbackValue);
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 4: {
                        buffer.append("(");

                        //Get the referenceValue
                        CoreNode tmp = eValuesRoot.evalToNode("floating_limit/reference_value");
                        String referenceValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Reference_Value").append(",").append(referenceValue);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("floating_limit/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");
                        buffer.append(",");

                        //Get the setPointValue
                        tmp = eValuesRoot.evalToNode("floating_limit/setpoint_value");
                        String setpointValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Setpoint_Value").append(",").append(setpointValue);
                        buffer.append(")");
                        buffer.append(",");

                        //Get the errorLimit
                        tmp = eValuesRoot.evalToNode("floating_limit/error_limit");
                        String errorLimit = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Error_Limit").append(",").append(errorLimit);
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 5:
                    case 11:
                    case 14:
                    case 15:
                    case 16: {
                        // These five types all map in getRelativePath, so the prefix is always a
                        // real path. Type 5 gives
                        // "((Exceeding_Value,v),(Status_Flags,(...)),(Deadband,d),(Exceeded_Limit,l))";
                        // type 11 leaves out the Deadband group.
                        String relativePath = getRelativePath(record);

                        buffer.append("(");
                        //Get the exceeding_value
                        CoreNode tmp = eValuesRoot.evalToNode(relativePath + "/exceeding_value");
                        String exceedingValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Exceeding_Value").append(",").append(exceedingValue);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode(relativePath + "/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        if (eventType != 11) {
                            buffer.append(",");
                            //Get the deadband
                            tmp = eValuesRoot.evalToNode(relativePath + "/deadband");
                            String deadband = tmp.getDisplayValueString();
                            buffer.append("(");
                            buffer.append("Deadband").append(",").append(deadband);
                            buffer.append(")");
                        }

                        buffer.append(",");
                        //Get the exceeded limit
                        tmp = eValuesRoot.evalToNode(relativePath + "/exceeded_limit");
                        String exceededLimit = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Exceeded_Limit").append(",").append(exceededLimit);
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 17: {
                        buffer.append("(");

                        //Get the changedValue
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_characterstring/changed_value");
                        String changedValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Changed_Value").append(",").append(changedValue);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("change_of_characterstring/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");
                        buffer.append(",");

                        //Get the alarm_value
                        tmp = eValuesRoot.evalToNode("change_of_characterstring/alarm_value");
                        String alarmValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Alarm_Value").append(",").append(alarmValue);
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 18: {
                        buffer.append("(");

                        //Get the presentValue
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_status_flags/present_value");
                        String presentValue = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Present_Value").append(",").append(presentValue);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("change_of_status_flags/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");

                        buffer.append(")");
                    }
                    break;

                    case 6: {
                        // Lists each child as (reference name, value string) pairs in order; with
                        // no children, nothing is added, not even parentheses.
                        CoreNode complexEventTypeNode = eValuesRoot.evalToNode("complex_event_type");

                        List children = complexEventTypeNode.getChildren();
                        if (!children.isEmpty()) {
                            buffer.append("(");

                            Iterator it = children.iterator();
                            while (it.hasNext()) {
                                CoreNode coreNode = (CoreNode) it.next();
                                buffer.append("(");
                                buffer.append(coreNode.getReferenceName());
                                buffer.append(",");
                                buffer.append(coreNode.getValueString());
                                buffer.append(")");
                                if (it.hasNext()) {
                                    buffer.append(",");
                                }
                            }

                            buffer.append(")");
                        }
                    }
                    break;

                    case 19: {
                        // Builds two groups joined by a comma, and each property block ends with
                        // its own comma. With one block the result is
                        // "((Reliability,r),(Status_Flags,(...))),((Property_Value_0,(Property_Identifier,p),(Value,v)),)".
                        buffer.append("(");
                        //Get reliability
                        CoreNode tmp = eValuesRoot.evalToNode("change_of_reliability/reliability");
                        String reliability = tmp.getDisplayValueString();
                        buffer.append("(");
                        buffer.append("Reliability").append(",").append(reliability);
                        buffer.append(")");
                        buffer.append(",");

                        //get status flags
                        tmp = eValuesRoot.evalToNode("change_of_reliability/status_flags");
                        buffer.append("(");
                        buffer.append("Status_Flags").append(",").append(getStatusFlags(tmp));
                        buffer.append(")");
                        buffer.append(")");

                        buffer.append(",");
                        buffer.append("(");
                        List<CoreNode> nodes = eValuesRoot.evalToNodes("change_of_reliability/*");
                        int valuecount = 0;
                        for (int i = 0; i < nodes.size(); i++) {
                            CoreNode node = nodes.get(i);
                            if (node.getReferenceName().startsWith("propertyvalue")) {
                                //Get the propertyvalue_N blocks
                                buffer.append("(");
                                // The block path comes from a counter of matching children, not
                                // from the child's own name. The blocks must therefore be named
                                // propertyvalue_0, propertyvalue_1 and so on without gaps, or
                                // evaluation throws.
                                tmp = eValuesRoot.evalToNode("change_of_reliability/propertyvalue_" + valuecount + "/propertyidentifier");
                                String propid = tmp.getDisplayValueString();
                                tmp = eValuesRoot.evalToNode("change_of_reliability/propertyvalue_" + valuecount + "/value");
                                String value = tmp.getDisplayValueString();
                                buffer.append("Property_Value_").append(valuecount);
                                buffer.append(",");
                                buffer.append("(").append("Property_Identifier").append(",").append(propid).append(")").append(",");
                                buffer.append("(").append("Value").append(",").append(value).append(")");
                                buffer.append(")");
                                buffer.append(",");
                                valuecount++;
                            }
                        }
                        buffer.append(")");
                    }
                    break;
                }
            }

            return buffer.toString();

        } catch (CJException e) {
            return getErrorMsg(ERROR, e.getMessage());
        }
    }
}

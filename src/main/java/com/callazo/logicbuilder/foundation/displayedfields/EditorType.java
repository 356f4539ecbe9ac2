/*
 * Defines a fixed set of editor type constants. Each constant is identified by a lowercase text
 * key and registered in a static map as it is constructed, so getEditorType can find a type by
 * name in any case. Each constant carries searchable and number flags. A few constants are
 * anonymous subclasses that override the hint methods to turn a stored hint string into an object
 * and back, such as the BOOL 'reverse' flag or an EnumHint parsed from comma-separated options.
 * Constants that do not override keep the base behavior: no hint support and null conversions.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.ColorConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uses raw Comparable, so compareTo takes Object; ordering is by the lowercase text key.
 */
public class EditorType implements Comparable
{
    /**
     * Always lowercase, set by the constructor; it is both the registry key and the value returned
     * by toString and getText, e.g. FLOAT's text is 'float'.
     */
    private String text;
    /**
     * Stored as given and only read back through isSearchable.
     */
    private boolean isSearchable;
    /**
     * True only for the six constants built with the three-argument constructor (FLOAT,
     * UNSIGNED_INT, UNSIGNED_INT_2, UNSIGNED_LONG, REAL, INT); every other constant gets false.
     */
    private boolean isNumber;

    /**
     * Hint string that BOOL maps to Boolean.TRUE; it is compared with equals, so the match is
     * case-sensitive and exact.
     */
    private static final String REVERSE = "reverse";
    /**
     * Hint string that BIT maps to Boolean.TRUE, matched case-sensitively like REVERSE.
     */
    private static final String STORE_AS_ONE_ZERO = "store-as-one-zero";

    /**
     * Registry from lowercase text to constant, filled by the constructor. It must be declared
     * before every constant below: static fields initialize in source order, so a constant created
     * above this line would call put on a null map and fail class initialization.
     */
    private static final HashMap<String, EditorType> types = new HashMap<>();
    /**
     * Each constant registers itself while the class initializes; two constants whose texts match
     * after lowercasing make the constructor throw, which stops EditorType from loading at all.
     */
    public static final EditorType FONT = new EditorType("font", false);
    /**
     * Overrides only the two conversions; supportsHints and getHintDescription keep the base false
     * and null.
     */
    public static final EditorType BIT = new EditorType("bit", false) {
        @Override
        public Object convertHintStringToObject(String hint) {
            // Only the exact string 'store-as-one-zero' yields TRUE; null, blank or any other text
            // yields FALSE, never null.
            if (STORE_AS_ONE_ZERO.equals(hint))
                return Boolean.TRUE;
            return Boolean.FALSE;
        }

        @Override
        public String convertHintObjectToString(Object hint) {
            if (hint == null)
                return null;
            // Casts without checking, so a non-Boolean hint throws ClassCastException; FALSE
            // returns null rather than a string, so FALSE and no hint are stored the same way.
            if ((Boolean)hint)
                return STORE_AS_ONE_ZERO;
            return null;
        }
    };
    public static final EditorType BIT_ONE_ZERO = new EditorType("bit-one-zero", false);
    public static final EditorType BYTE = new EditorType("byte", false);
    public static final EditorType NAME = new EditorType("name", false);
    public static final EditorType TEXT = new EditorType("text", true);
    public static final EditorType MULTILINE_TEXT = new EditorType("multiline-text", true);
    public static final EditorType LABEL_TEXT = new EditorType("label-text", true);
    public static final EditorType LABEL_DIRECTION = new EditorType("label-direction", true);
    public static final EditorType LINE_PATTERN = new EditorType("line-pattern", false);
    public static final EditorType FILL_PATTERN = new EditorType("fill-pattern", false);
    /**
     * Text 'boolean' differs from BOOL's 'bool' after lowercasing, so both register;
     * getEditorType("BOOLEAN") finds this one.
     */
    public static final EditorType BOOLEAN = new EditorType("Boolean", false);
    /**
     * Same shape as BIT but with 'reverse' as the hint, and it reports hint support and supplies a
     * description.
     */
    public static final EditorType BOOL = new EditorType("BOOL", false) {
        @Override
        public String convertHintObjectToString(Object hint) {
            if (hint == null)
                return null;
            // TRUE becomes 'reverse'; FALSE becomes null so no hint is written, and
            // convertHintStringToObject turns that null back into FALSE.
            if ((Boolean)hint)
                return REVERSE;
            return null;
        }

        @Override
        public Object convertHintStringToObject(String hint) {
            if (REVERSE.equals(hint))
                return Boolean.TRUE;
            return Boolean.FALSE;
        }

        @Override public boolean supportsHints() { return true; }

        @Override
        public String getHintDescription() {
            return "Either 'reverse' or blank. Reverse means that we always\n" +
                    "edit the opposite of this value. True is edited as false,\n" +
                    "false is edited as true. Example: This is used in places\n" +
                    "where we show 'is-present' but we're setting a flag for\n" +
                    "'is-absent'.";
        }
    };
    public static final EditorType COLOR = new EditorType("Color", false);
    public static final EditorType COLOR_STATUS = new EditorType("color-status", false);
    /**
     * Hints here are logic color numbers: the string form is the decimal value and the object form
     * is a ColorConstants.ColorConstant.
     */
    public static final EditorType COLOR_CHECK_BOX = new EditorType("color-check-box", false) {
        @Override
        public Object convertHintStringToObject(String hint) {
            // Integer.parseInt throws NumberFormatException on null, blank or non-decimal text, so
            // a hint must be present; e.g. '15' becomes ColorConstants.getColor(15).
            int value = Integer.parseInt(hint);
            return ColorConstants.getColor(value);
        }

        @Override
        public String convertHintObjectToString(Object hint) {
            // Expects a non-null ColorConstant: the cast throws ClassCastException for other
            // types, and a null hint fails when value is read. Writes the value field in decimal,
            // the same form the string converter parses.
            ColorConstants.ColorConstant color = (ColorConstants.ColorConstant)hint;
            return Integer.toString(color.value);
        }

        @Override public boolean supportsHints() { return true; }

        @Override
        public String getHintDescription() {
            return "The number of the logic color for this check box, written in decimal.\n" +
                    "Purple, for example, would be 15.";
        }
    };
    /**
     * The three-argument constructor marks these five, along with INT, as numbers; all are also
     * searchable.
     */
    public static final EditorType FLOAT = new EditorType("FLOAT", true, true);
    public static final EditorType UNSIGNED_INT = new EditorType("UINT", true, true);
    public static final EditorType UNSIGNED_INT_2 = new EditorType("UNS", true, true);
    public static final EditorType UNSIGNED_LONG = new EditorType("ULONG", true, true);
    public static final EditorType REAL = new EditorType("REAL", true, true);
    public static final EditorType PTEXT = new EditorType("PText", true);
    /**
     * Delegates both directions to EnumHint. A comma-separated string of 'show-key-value',
     * 'filter-by-definition' and 'sort-by-key' becomes an EnumHint with those flags set, unknown
     * tokens are ignored, and even a null string yields an EnumHint with all flags false. The
     * reverse writes the set flags in that fixed order joined by commas, or null if none is set.
     */
    public static final EditorType ENUM = new EditorType("ENUM", false) {
        @Override
        public Object convertHintStringToObject(String hint) {
            return EnumHint.convertHintStringToObject(hint);
        }

        @Override
        public String convertHintObjectToString(Object hint) {
            return EnumHint.convertHintObjectToString(hint);
        }

        @Override public boolean supportsHints() { return true; }

        @Override public String getHintDescription() {
            return EnumHint.getHintDescription();
        }
    };
    public static final EditorType ENUM_TREE = new EditorType("enum-tree", true);
    public static final EditorType BOOLSET = new EditorType("BOOLSET", false);
    public static final EditorType BTRN = new EditorType("BTRN", false);
    public static final EditorType ARRAY = new EditorType("ARRAY", false);
    public static final EditorType OBJID = new EditorType("OBJID", true);
    /**
     * Hint objects are ChrstrHints values, or the raw String when no value matches.
     */
    public static final EditorType CHRSTR = new EditorType("CHRSTR", true) {
        @Override
        public String convertHintObjectToString(Object hint) {
            if (hint == null)
                return null;
            // A ChrstrHints gives its hyphenated text and a String gives itself, so either object
            // form comes back unchanged through convertHintStringToObject.
            return hint.toString();
        }

        @Override
        public Object convertHintStringToObject(String hint) {
            if (hint == null)
                return null;
            // Compares against each value's toString, the hyphenated text such as 'alarm-text',
            // not the enum name 'AlarmText'; the match is case-sensitive.
            ChrstrHints[] chrstrHints = ChrstrHints.values();
            for (int i = 0; i < chrstrHints.length; i++) {
                ChrstrHints chrstrHint = chrstrHints[i];
                if (chrstrHint.toString().equals(hint))
                    return chrstrHint;
            }
            // An unknown hint is printed to standard output and handed back unchanged as a String,
            // so callers may receive either a ChrstrHints or a String.
            System.out.println("Unknown CHRSTR hint: '" + hint + "'");
            return hint;
        }

        @Override
        public boolean supportsHints() {
            return true;
        }

        @Override
        public String getHintDescription() {
            return "Either 'alarm-text' if the property is alarm text;\n" +
                    "'property-page-text' if the property is for property page text.\n" +
                    "Otherwise, leave this blank.";
        }
    };

    /**
     * toString returns the hyphenated hint text rather than the constant name, and CHRSTR relies
     * on that for both parsing and writing hints.
     */
    public static enum ChrstrHints {
        AlarmText("alarm-text"), PropertyPageText("property-page-text");
        private String text;
        private ChrstrHints(String text) {
            this.text = text;
        }
        @Override
        public String toString() {
            return text;
        }
    };

    public static final EditorType URL = new EditorType("URL", true);
    /**
     * Text lowercases to 'int'; marked as a number like FLOAT and REAL.
     */
    public static final EditorType INT = new EditorType("Int", true, true);
    public static final EditorType META = new EditorType("meta", false);
    public static final EditorType STRUCTURE = new EditorType("structure", false);
    public static final EditorType FIXEDBOOLSET = new EditorType("FIXEDBOOLSET", false);
    public static final EditorType BLKD = new EditorType("BLKD", false);
    public static final EditorType DIR = new EditorType("DIR", false);
    public static final EditorType PGRP = new EditorType("PGRP", false);
    public static final EditorType BAV = new EditorType("BAV", false);
    public static final EditorType UBYTE = new EditorType("UBYTE", true);
    public static final EditorType SPARE = new EditorType("SPARE", false);
    public static final EditorType CHOICE = new EditorType("CHOICE", false);
    public static final EditorType SEQ = new EditorType("SEQ", false);
    public static final EditorType DATE = new EditorType("DATE", true);
    public static final EditorType TIME = new EditorType("TIME", true);
    public static final EditorType BSCH = new EditorType("BSCH", false);
    public static final EditorType FILESET = new EditorType("FILESET", false);
    public static final EditorType FILE = new EditorType("FILE", false);
    public static final EditorType VIEWINFO = new EditorType("VIEWINFO", false);
    public static final EditorType CATEGORY = new EditorType("CATEGORY", true);
    public static final EditorType TEMPLATE = new EditorType("TEMPLATE", true);
    public static final EditorType ALARM_TEXT = new EditorType("ALARM_TEXT", true);
    public static final EditorType RETURN_TEXT = new EditorType("RETURN_TEXT", true);
    public static final EditorType ALARM_SOURCE = new EditorType("ALARM_SOURCE", false);
    public static final EditorType ALARM_ACKED = new EditorType("ALARM_ACKED", true);
    public static final EditorType RETURN_ACKED = new EditorType("RETURN_ACKED", true);
    public static final EditorType CRITICAL = new EditorType("CRITICAL", false);
    public static final EditorType LPOINT = new EditorType("LPOINT", false);
    public static final EditorType BAF = new EditorType("BAF", false);
    public static final EditorType BAI = new EditorType("BAI", false);
    public static final EditorType BYPASS = new EditorType("BYPASS", false);
    public static final EditorType CLONE = new EditorType("CLONE", false);
    /**
     * A real registered type with text 'null', distinct from the null reference that getEditorType
     * returns for unknown names.
     */
    public static final EditorType NULL = new EditorType("NULL", false);
    public static final EditorType BTB = new EditorType("BTB", false);
    public static final EditorType SETDEF = new EditorType("SETDEF", false);
    public static final EditorType NODE = new EditorType("NODE", false);
    public static final EditorType BAO = new EditorType("BAO", false);
    public static final EditorType BBI = new EditorType("BBI", false);
    public static final EditorType BBO = new EditorType("BBO", false);
    public static final EditorType BBV = new EditorType("BBV", false);    
    public static final EditorType BFM = new EditorType("BFM", false);
    public static final EditorType BMSV = new EditorType("BMSV", false);
    public static final EditorType LIST = new EditorType("LIST", false);
    public static final EditorType BPTA = new EditorType("BPTA", false);
    public static final EditorType BPWM = new EditorType("BPWM", false);
    public static final EditorType BTLO = new EditorType("BTLO", false);
    public static final EditorType EVT = new EditorType("EVT", false);
    public static final EditorType BAIRFLOW = new EditorType("BAIRFLOW", false);
    public static final EditorType EMSTIME = new EditorType("EMSTIME", true);
    public static final EditorType EMSDATE = new EditorType("EMSDATE", true);
    public static final EditorType BLSTAT = new EditorType("BLSTAT", false);
    public static final EditorType EMSREAL = new EditorType("EMSREAL", true);
    public static final EditorType BRS = new EditorType("BRS", false);
    public static final EditorType BRSF = new EditorType("BRSF", false);
    public static final EditorType EMSSTR = new EditorType("EMSSTR", false);
    public static final EditorType DBCHOICE = new EditorType("DBCHOICE", false);
    public static final EditorType COMPOUND = new EditorType("COMPOUND", true);
    public static final EditorType PROPERTY_GROUP = new EditorType("property-group", true);
    public static final EditorType REFERENCE_NAME = new EditorType("reference-name", true);
    public static final EditorType NOTE = new EditorType("note", false);
    public static final EditorType HEADER = new EditorType("header", false);
    public static final EditorType DURATION_HMS = new EditorType("duration", false);
    public static final EditorType DURATION_HM = new EditorType("duration-hours-minutes", false);
    public static final EditorType DURATION_MILLISECONDS_MS = new EditorType("duration-milliseconds-ms", false);
    public static final EditorType CUSTOM = new EditorType("custom", false);
    public static final EditorType PERW = new EditorType("perw", false);
    public static final EditorType MISSING_PROPERTY = new EditorType("missing-property", false);
    public static final EditorType BCREVT = new EditorType("BCREVT", false);
    public static final EditorType BCRAP = new EditorType("BCRAP", false);
    public static final EditorType CRAV = new EditorType("CRAV", false);
    public static final EditorType BCRBP = new EditorType("BCRBP", false);
    public static final EditorType CRBV = new EditorType("CRBV", false);
    public static final EditorType CRDEV = new EditorType("CRDEV", false);
    public static final EditorType CRSW = new EditorType("CRSW", false);
    public static final EditorType TEXT_DIRECTION = new EditorType("direction", false);
    public static final EditorType FONT_SIZE = new EditorType("font-size", false);
    public static final EditorType FONT_STYLE = new EditorType("font-style", false);
    public static final EditorType OCL = new EditorType("OCL", true);
    public static final EditorType BCRANP = new EditorType("BCRANP", false);
    public static final EditorType CRANV = new EditorType("CRANV", false);
    public static final EditorType BCRBINP = new EditorType("BCRBINP", false);
    public static final EditorType CRBINV = new EditorType("CRBINV", false);
    public static final EditorType CRSCHWR = new EditorType("CRSCHWR", false);
    public static final EditorType BMAI = new EditorType("BMAI", false);
    public static final EditorType BMAO = new EditorType("BMAO", false);
    public static final EditorType BMAV = new EditorType("BMAV", false);
    public static final EditorType BMBI = new EditorType("BMBI", false);
    public static final EditorType BMBO = new EditorType("BMBO", false);
    public static final EditorType BMBV = new EditorType("BMBV", false);
    public static final EditorType BMCAL = new EditorType("BMCAL", false);
    public static final EditorType OCTSTR = new EditorType("OCTSTR", false);
    public static final EditorType BMDEV = new EditorType("BMDEV", false);
    public static final EditorType BMEE = new EditorType("BMEE", false);
    public static final EditorType BITSTR = new EditorType("BITSTR", false);
    public static final EditorType BMSI = new EditorType("BMSI", false);
    public static final EditorType BMSO = new EditorType("BMSO", false);
    public static final EditorType BMNC = new EditorType("BMNC", false);
    public static final EditorType BMPRG = new EditorType("BMPRG", false);
    public static final EditorType BMSCH = new EditorType("BMSCH", false);
    public static final EditorType SEQOF = new EditorType("SEQOF", false);
    public static final EditorType BMTRN = new EditorType("BMTRN", false);
    public static final EditorType TREND = new EditorType("TREND", false);
    public static final EditorType CRALARM = new EditorType("CRALARM", false);
    public static final EditorType CRTXT = new EditorType("CRTXT", false);
    public static final EditorType SETPOINT = new EditorType("setpoint", false);
    public static final EditorType BSPT = new EditorType("BSPT", false);
    public static final EditorType BPD = new EditorType("BPD", false);
    public static final EditorType MOMENTARY_BUTTON = new EditorType("momentary-button", false);
    /**
     * Registered under the text 'mulitply', so getEditorType finds it only by that spelling, in
     * any letter case.
     */
    public static final EditorType MULTIPLY = new EditorType("mulitply", false) {
        @Override
        public Object convertHintStringToObject(String hint) {
            // A missing hint yields Integer 0; otherwise the text must parse as a decimal int,
            // e.g. '4' gives 4, or NumberFormatException is thrown.
            if (hint == null)
                return 0;
            return Integer.parseInt(hint);
        }

        @Override
        public String convertHintObjectToString(Object hint) {
            if (hint == null)
                return null;
            return hint.toString();
        }
    };
    /**
     * Like MULTIPLY, it converts hints but keeps the base supportsHints of false.
     */
    public static final EditorType DIVIDE_AMOUNT_BY_VALUE = new EditorType("divide-amount-by-value", false) {
        @Override
        public Object convertHintStringToObject(String hint) {
            // A missing hint yields the boxed int 0, an Integer, while a present one goes through
            // Float.parseFloat and yields a Float, e.g. '2.5' gives 2.5f, so the object is a
            // Number of either type.
            if (hint == null)
                return 0;
            return Float.parseFloat(hint);
        }

        @Override
        public String convertHintObjectToString(Object hint) {
            if (hint == null)
                return null;
            // Writes the object's toString, so Float 2.5 becomes '2.5', which parses back to the
            // same value.
            return hint.toString();
        }
    };
    public static final EditorType DEVICE_ALIAS = new EditorType("device-alias", true);
    public static final EditorType DEVICE_ALIAS_REFERENCE = new EditorType("device-alias-reference", true);
    public static final EditorType MULTI_SEGMENT_CHARACTER_DISPLAY = new EditorType("multi-segment", false);
    public static final EditorType N2_POINT_ADDRESS = new EditorType("n2-point-address", false);
    public static final EditorType MODBUS_REGISTER_NUMBER = new EditorType("modbus-register-number", false);
    public static final EditorType PROGRAM_ID = new EditorType("program-id", false);
    public static final EditorType NETWORK_VARIABLE_NAME = new EditorType("network-variable-name", false);

    /**
     * Defaults isNumber to false; most constants use this form.
     */
    private EditorType(String text, boolean isSearchable)
    {
        this(text, isSearchable, false);
    }

    private EditorType(String text, boolean isSearchable, boolean isNumber)
    {
        // Lowercasing here is what makes getEditorType case-insensitive; e.g. 'FLOAT' and 'float'
        // both store under 'float'.
        this.text = text.toLowerCase();
        this.isSearchable = isSearchable;
        this.isNumber = isNumber;
        // The duplicate check runs on the lowercased key, so 'Int' and 'INT' would collide; the
        // throw happens during static initialization of the class.
        if (types.get(this.text) != null)
            throw new RuntimeException("Editor type: " + text + " entered mutliple times!");
        types.put(this.text, this);
    }

    /**
     * Convert a hint string to an object.
     * @param hint the hint string.
     * @return a String, number, enum, or null if no hint.
     */
    public Object convertHintStringToObject(String hint) {
        // Base behavior for types without hints: every string, including null, maps to null.
        return null;
    }

    /**
     * Convert a hint object to a string.
     * @param hint the object to convert to a string.
     * @return a string, or null if the hint is null (or meaningless.).
     */
    public String convertHintObjectToString(Object hint) {
        // Base behavior returns null for any object, so no hint string is produced for these
        // types.
        return null;
    }

    /**
     * Overridden to true only by BOOL, COLOR_CHECK_BOX, ENUM and CHRSTR; BIT, MULTIPLY and
     * DIVIDE_AMOUNT_BY_VALUE convert hints but keep this false.
     */
    public boolean supportsHints() {
        return false;
    }

    /**
     * Null unless overridden; the four types that report hint support each supply their own text.
     */
    public String getHintDescription() {
        return null;
    }    

    @Override
    public String toString()
    {
        // Returns the lowercased registry key, not the text as passed to the constructor, so
        // BOOLEAN prints as 'boolean'.
        return text;
    }

    public String getText() {
        return text;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public boolean isNumber() {
        return isNumber;
    }

    /**
     * A null name returns null without touching the map; any other name is lowercased before
     * lookup, and an unregistered name also returns null, e.g. 'Float' gives FLOAT and 'nosuch'
     * gives null.
     */
    public static EditorType getEditorType(String name)
    {
        if (name == null)
            return null;
        return types.get(name.toLowerCase());
    }
    
    /**
     * Returns a new ArrayList copied from the map's values, so callers may modify or sort it
     * without changing the registry; HashMap gives no defined order, and compareTo can sort it by
     * text.
     */
    public static List<EditorType> getAllEditorTypes()
    {
        return new ArrayList<>(types.values());
    }

    /**
     * Returns -1 for null or any non-EditorType argument, since instanceof is false for null.
     */
    public int compareTo(Object o) {
        // instanceof also accepts the anonymous subclasses (BIT, BOOL, ENUM, ...)
        if (!(o instanceof EditorType))
            return -1;
        EditorType other = (EditorType)o;
        // Delegates to String.compareTo on the lowercase keys, so e.g. 'bool' sorts before
        // 'boolean' because it is a prefix.
        return text.compareTo(other.text);
    }
}

/*
 * Holds the numeric codes and names that the page compiler's classes share: HTML tag codes, input
 * and button type codes, access levels, number alignment options and the names of predefined
 * screens. The compiled objects write these codes into their records. For example, HotKeyObject
 * stores HOTKEY as its one-byte type code, and InputButtonObject stores BUTTON as its two-byte
 * type. Most fields are static but not final, so any class can reassign them at run time.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

/**
 * CompilerConstants contains all constants that are used by multiple classes of
 * the compiler.
 */
public class CompilerConstants {

    //==================================================================================================================
    //              ***   HTML Page parsing information   ***

    /* the following are constants needed for parsing input pages */
    public static byte PLACEHOLDER = 20;    // place holder
    /* BacView5 specific */
    private static short BV_PARSER_VER_BV5 = 5;

    /**
     * The current parser version
     */
    public static short BV_PARSER_VER_CURR = BV_PARSER_VER_BV5;

    /* The following constants are HTML tag values */
    public static short INPUT = 1;
    /**
     * Each closing tag code is one more than its opening tag, so A is 4 and _A is 5, SELECT is 6
     * and _SELECT is 7.
     */
    public static short BR = 2;
    public static short P = 3;
    public static short A = 4;
    public static short _A = 5;
    public static short SELECT = 6;
    public static short _SELECT = 7;
    public static short OPTION = 8;
    public static short _OPTION = 9;
    public static short FORM = 10;
    public static short _FORM = 11;
    public static short PRE = 12;
    public static short _PRE = 13;
    public static short TABLE = 14;
    public static short _TABLE = 15;
    public static short THEAD = 16;
    public static short _THEAD = 17;
    public static short TBODY = 18;
    public static short _TBODY = 19;
    public static short TFOOT = 20;
    public static short _TFOOT = 21;
    public static short TR = 22;
    public static short _TR = 23;
    public static short TD = 24;
    public static short _TD = 25;
    public static short TH = 26;
    public static short _TH = 27;
    public static short BODY = 28;
    public static short _BODY = 29;
    public static short META = 30;
    /**
     * COND and _COND mark the start and end of a conditional section, paired the same way as the
     * HTML tags.
     */
    public static short COND = 31;
    public static short _COND = 32;


    /* These are the values for input types */
    public static int TEXT = 1;
    /**
     * Input types TEXT through SUBMIT take the values 1 to 5.
     */
    public static int PASSWORD = 2;
    public static int BUTTON = 3;
    public static int RESET = 4;
    public static int SUBMIT = 5;

    /* These are the values for button types */
    public static int NO_ACTION = 6;
    /**
     * Button sub types continue the numbering after the input types, from NO_ACTION at 6 upward.
     * InputButtonObject stores a sub type as a single byte, so every value here fits.
     */
    public static int LOGIN = 7;
    public static int LOGOUT = 8;
    public static int DECR = 9;
    public static int INCR = 10;
    public static int LINK = 11;
    public static int PREV = 12;
    public static int HOME = 13;
    public static int CLOCKSET = 14;
    public static int SCHED = 15;
    public static int ALARM = 16;
    public static int USERPW = 17;
    public static int BVVER = 18;
    /**
     * HOTKEY is also written as the one-byte type code at the start of each HotKeyObject record.
     */
    public static int HOTKEY = 19;
    public static int ALARM_ID = 20;
    public static int COMM = 21;

    public static int KEYPAD = 23;
    public static int BACNET_DEVICE = 24;
    public static int BACNET_ROUTER = 25;
    public static int BACNET_IP = 26;
    public static int EXPRESSION = 28;
    public static int BACNET_TIME_MSTR = 29;
    public static int LOCAL_SCHEDULE = 30;


    /* These are the valid values for pre-defined screen codes */
    public static int NOT_PREDEFINED_SCREEN = 0;

    /* These are the valid values for access levels */
    public static int NOT_LOGGED_IN = 0;
    /**
     * AnchorObject, InputButtonObject and HotKeyObject each write the access level as a single
     * byte.
     */
    public static int USER_LEVEL = 1;
    public static int ADMIN_LEVEL = 2;

    /**
     * These values go into a two-bit field of InputObject's packed format specifier, so only 0 to
     * 3 fit. LEADING_ZEROS also changes the C-style prefix from "%" to "%0": a width of 7 with 2
     * decimals gives "%07.2f" instead of "%7.2f".
     */
    public static byte RIGHT_ALIGN = 0;
    public static byte LEADING_ZEROS = 1;
    public static byte LEFT_JUSTIFIED = 2;


    // ========================================================================================
    //          *****  HTML Known Page Names ***

    /* screens names for prompts */
    public static final String CLOCKSET_SCREEN_NAME = "CLOCKSET";
    /**
     * Unlike the numeric codes above, these screen names are final, so their text cannot be
     * reassigned at run time.
     */
    public static final String ALARM_SCREEN_NAME = "ALARM";
    public static final String USERPW_SCREEN_NAME = "USERPW";

    public static final String LOGIN_SCREEN_NAME = "LOGIN";
    public static final String COMM_SCREEN_NAME = "COMM";
    public static final String BACNET_SCREEN_NAME = "BACNET";
    public static final String BACNET_ROUTER_SCREEN_NAME = "ROUTER";
    public static final String KEYPAD_SCREEN_NAME = "KEYPAD";
    public static final String PREV_SCREEN_NAME = "PREV";
    public static final String DST_SCREEN_NAME = "DST";
    public static final String BACNET_TIME_MASTER_SCREEN_NAME = "TIME MSTR";
    public static final String LOCAL_SCHEDULE_SCREEN_NAME = "SCHED";
    public static final String BACNET_IP_SCREEN_NAME = "IP";
    public static final String BACNET_IP_SETUP_SCREEN_NAME = "SETUP";
    public static final String COMM_PROTOCOL_SETUP_SCREEN_NAME = "PROTOCOL SETUP";

    public static final String NO_OPERATION = "NOP";


    /* Compiler constants */
    public static int DEGREE_SYMBOL = 223;

}

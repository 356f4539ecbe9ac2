/*
 * Defines the known pairs of on/off texts for discrete values, each keyed by a numeric code,
 * together with the definition path used for that pair. findDiscreteText looks a code up in the
 * enums array and, when it is not there, builds an unknown entry instead of failing. getText picks
 * the first or second text of a pair from a point value.
 */
package com.callazo.green.ccn.tables.formats;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class CcnDiscreteText extends NumericConstant {
    /**
     * Every definition path is this prefix followed by the first constructor argument, for example
     * ON_OFF maps to this prefix plus on_off.
     */
    public static final String SET_DEF_PATH = "/defs/ccn/cjc/datatypes/";

    // Don't forget to add new enums to list!

    public static final CcnDiscreteText NUM_DISPLAY = new CcnDiscreteText("num_display", "1", "0", 0);
    public static final CcnDiscreteText START_STOP = new CcnDiscreteText("start_stop", "Start", "Stop", 1);
    public static final CcnDiscreteText STOP_START = new CcnDiscreteText("stop_start", "Stop", "Start", 2);
    public static final CcnDiscreteText ENABLE_DISABLE = new CcnDiscreteText("enable_disable", "Enable", "Disable", 3);
    public static final CcnDiscreteText DISABLE_ENABLE = new CcnDiscreteText("disable_enable", "Disable", "Enable", 4);
    public static final CcnDiscreteText ON_OFF = new CcnDiscreteText("on_off", "On", "Off", 5);
    public static final CcnDiscreteText OFF_ON = new CcnDiscreteText("off_on", "Off", "On", 6);
    public static final CcnDiscreteText OPEN_CLOSE = new CcnDiscreteText("open_close", "Open", "Close", 7);
    public static final CcnDiscreteText CLOSE_OPEN = new CcnDiscreteText("close_open", "Close", "Open", 8);
    public static final CcnDiscreteText HIGH_LOW = new CcnDiscreteText("high_low", "High", "Low", 9);
    public static final CcnDiscreteText LOW_HIGH = new CcnDiscreteText("low_high", "Low", "High", 10);
    public static final CcnDiscreteText ALARM_NORMAL = new CcnDiscreteText("alarm_normal", "Alarm", "Normal", 11);
    public static final CcnDiscreteText NORMAL_ALARM = new CcnDiscreteText("normal_alarm", "Normal", "Alarm", 12);
    public static final CcnDiscreteText ENABLE_EMSTOP = new CcnDiscreteText("enable_emstop", "Enable", "Emstop", 13);
    public static final CcnDiscreteText EMSTOP_ENABLE = new CcnDiscreteText("emstop_enable", "Emstop", "Enable", 14);
    public static final CcnDiscreteText YES_NO = new CcnDiscreteText("yes_no", "Yes", "No", 15);
    public static final CcnDiscreteText NO_YES = new CcnDiscreteText("no_yes", "No", "Yes", 16);
    public static final CcnDiscreteText TRUE_FALSE = new CcnDiscreteText("true_false", "True", "False", 17);
    public static final CcnDiscreteText FALSE_TRUE = new CcnDiscreteText("false_true", "False", "True", 18);
    public static final CcnDiscreteText ANALOG_DISCRETE = new CcnDiscreteText("analog_discrete", "Analog", "Discr", 19);
    public static final CcnDiscreteText NONLINEAR_LINEAR = new CcnDiscreteText("nonlinear_linear", "Nonlin", "Linear", 20);
    public static final CcnDiscreteText ENERGY_FLOW = new CcnDiscreteText("energy_flow", "Energy", "Flow", 21);
    public static final CcnDiscreteText INVERT_NORMAL = new CcnDiscreteText("invert_normal", "Invert", "Normal", 22);
    public static final CcnDiscreteText BLANKS = new CcnDiscreteText("blanks", "      ", "      ", 23);
    public static final CcnDiscreteText DIRTY_CLEAN = new CcnDiscreteText("dirty_clean", "Dirty", "Clean", 24);
    public static final CcnDiscreteText HEAT_COOL = new CcnDiscreteText("heat_cool", "Heat", "Cool", 25);
    /**
     * The codes jump from 25 to 42, so any code from 26 to 41 resolves to an unknown entry.
     */
    public static final CcnDiscreteText UP_DOWN = new CcnDiscreteText("up_down", "Up", "Down", 42);
    public static final CcnDiscreteText FAST_SLOW = new CcnDiscreteText("fast_slow", "Fast", "Slow", 43);
    public static final CcnDiscreteText AUTO_MANUAL = new CcnDiscreteText("auto_manual", "Auto", "Manual", 44);
    public static final CcnDiscreteText ON_AUTO = new CcnDiscreteText("on_auto", "On", "Auto", 45);
    public static final CcnDiscreteText BRINE_WATER = new CcnDiscreteText("brine_water", "Brine", "Water", 46);
    public static final CcnDiscreteText FULL_REDUCE = new CcnDiscreteText("full_reduce", "Full", "Reduce", 47);
    public static final CcnDiscreteText CNN_LOCAL = new CcnDiscreteText("cnn_local", "CCN", "Local", 48);
    public static final CcnDiscreteText TONE_PULSE = new CcnDiscreteText("tone_pulse", "Tone", "Pulse", 49);
    public static final CcnDiscreteText OR_AND = new CcnDiscreteText("or_and", "Or", "And", 50);
    public static final CcnDiscreteText METRIC_US = new CcnDiscreteText("metric_us", "Metric", "U.S.", 51);
    public static final CcnDiscreteText SLAVE_MASTER = new CcnDiscreteText("slave_master", "Slave", "Master", 52);

    // Keep this list up to date!
    private static final CcnDiscreteText[] enums = {
            NUM_DISPLAY, START_STOP, STOP_START, ENABLE_DISABLE, DISABLE_ENABLE, ON_OFF, OFF_ON, OPEN_CLOSE,
            CLOSE_OPEN, HIGH_LOW, LOW_HIGH, ALARM_NORMAL, NORMAL_ALARM, ENABLE_EMSTOP, EMSTOP_ENABLE, YES_NO,
            NO_YES, TRUE_FALSE, FALSE_TRUE, ANALOG_DISCRETE, NONLINEAR_LINEAR, ENERGY_FLOW, INVERT_NORMAL,
            BLANKS, DIRTY_CLEAN, HEAT_COOL, UP_DOWN, FAST_SLOW, AUTO_MANUAL, ON_AUTO, BRINE_WATER, FULL_REDUCE,
            CNN_LOCAL, TONE_PULSE, OR_AND, METRIC_US, SLAVE_MASTER
    };

    private String gqlExp;
    private String text1;
    private String text0;

    /**
     * The string form handed to the parent is the two texts joined, for example START_STOP gives
     * StartStop.
     */
    private CcnDiscreteText(String gqlExp, String text1, String text0, int value) {
        super(text1 + text0, value);
        // text1 has to be assigned before isCustom runs just below, because isCustom reads it.
        this.text1 = text1;
        this.text0 = text0;
        // An unknown entry such as code 30 has text1 unknown_30_1, so its path becomes the
        // num_display definition instead of one named after the code.
        if (isCustom())  { // Unknown discretes use the numeric display definition.
            this.gqlExp = SET_DEF_PATH + "num_display";
        } else
            this.gqlExp = SET_DEF_PATH + gqlExp;
    }

    public String getText(int value) {
        // Any value of zero or below selects text0, and any positive value selects text1: ON_OFF
        // gives On for 1 and Off for 0 or -3.
        return value <= 0 ? text0 : text1;
    }

    public String getGqlExpression() {
        return gqlExp;
    }

    public boolean isCustom() {
        return text1.startsWith("unknown_");
    }

    /**
     * A code not found, such as 30, yields a new entry with texts unknown_30_1 and unknown_30_0
     * and the num_display path; a new object is built on every such call.
     */
    public static CcnDiscreteText findDiscreteText(int code) throws CJDataValueException {
        try {
            return (CcnDiscreteText) findConstant(enums, code);
        }
        catch (CJDataValueException e) { // if the def isn't found...
            // ...return an unknown text def.
            return new CcnDiscreteText("unknown_" + code, "unknown_" + code + "_1", "unknown_" + code + "_0", code);
        }
    }
}

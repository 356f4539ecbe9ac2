package com.callazo.green.web.reports.datasource;

import com.callazo.green.core.data.CoreNode;

/**
 * Field Options for building Dynamic Points List; default values
 */
public class PointsListFieldOptions {
    private boolean getfieldvalues = false;
    private boolean showvalue = false;
    private boolean showpointtype = false;
    private boolean showbac = false;
    private boolean showcon = false;
    private boolean showiotype = false;
    private boolean showlocked = false;
    private boolean showfault = false;
    private boolean showalarm = false;
    private boolean onlybac = false;
    private boolean onlyphys = false;
    private boolean onlylocked = false;
    private boolean onlyalarm = false;
    private boolean onlyfault = false;

    /**
     * Only these nine flags are read from the parameters; the only... filters always stay false.
     */
    public PointsListFieldOptions(CoreNode operatorParametersNode) {
        // getfieldvalues also gates the value, alarm and fault fields in the datasource, so
        // without it the show flags for those fields have no effect.
        getfieldvalues = getBooleanParameter(operatorParametersNode, "getfieldvalues", false);
        showvalue = getBooleanParameter(operatorParametersNode, "showvalue", false);
        showpointtype = getBooleanParameter(operatorParametersNode, "showpointtype", false);
        showbac = getBooleanParameter(operatorParametersNode, "showbac", false);
        showcon = getBooleanParameter(operatorParametersNode, "showcon", false);
        showiotype = getBooleanParameter(operatorParametersNode, "showiotype", false);
        showlocked = getBooleanParameter(operatorParametersNode, "showlocked", false);
        showfault = getBooleanParameter(operatorParametersNode, "showfault", false);
        showalarm = getBooleanParameter(operatorParametersNode, "showalarm", false);
    }

    /**
     * Returns the Boolean value of the parameter or defaultValue if not found or not a boolean type.
     *
     * @param node         - the node to eval to to get the parameter
     * @param expression   - the xpath to the parameter
     * @param defaultValue - value to return if parameter is not found
     * @return parameter Boolean value or defaultValue if not found.
     */
    private boolean getBooleanParameter(CoreNode node, String expression, boolean defaultValue) {
        String value;
        try {
            // A missing parameter or any eval failure falls back to defaultValue instead of
            // stopping construction.
            value = node.eval(expression);
            if (value.equals("true")) {
                return true;
            } else if (value.equals("false")) {
                return false;
            } else {
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public boolean isGetfieldvalues() {
        return getfieldvalues;
    }

    public boolean isShowvalue() {
        return showvalue;
    }

    public boolean isShowpointtype() {
        return showpointtype;
    }

    public boolean isShowbac() {
        return showbac;
    }

    public boolean isShowcon() {
        return showcon;
    }

    public boolean isShowiotype() {
        return showiotype;
    }

    public boolean isShowlocked() {
        return showlocked;
    }

    public boolean isShowfault() {
        return showfault;
    }

    public boolean isShowalarm() {
        return showalarm;
    }


    public boolean isOnlybac() {
        return onlybac;
    }

    public boolean isOnlyphys() {
        return onlyphys;
    }

    public boolean isOnlylocked() {
        return onlylocked;
    }

    public boolean isOnlyalarm() {
        return onlyalarm;
    }

    public boolean isOnlyfault() {
        return onlyfault;
    }
}

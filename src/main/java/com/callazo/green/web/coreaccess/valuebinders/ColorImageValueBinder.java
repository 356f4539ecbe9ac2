/*
 * Turns an association's primitive value into a colour image file name by looking it up in a fixed
 * table. A null value becomes the "missing" key when the user's time machine is running and the
 * faded state's microblock check returns true for the association's expression info; otherwise it
 * becomes the "null" key. Any value without an entry maps to the "invalid" image, and writes are
 * ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to translate a numeric value to a color image name.
 */
public class ColorImageValueBinder  extends PrimitiveValueBinder  {
    /**
     * Keys are the exact strings returned by the superclass. Codes 11 and 12 have no entry, so
     * they resolve to notused.gif through the "invalid" fallback.
     */
    public static final Map<String, String> colorMapping = new HashMap<String, String>();


    static {
        colorMapping.put("0","purple.gif");
        colorMapping.put("1","gray.gif");
        colorMapping.put("2","red.gif");
        colorMapping.put("3","darkblue.gif");
        colorMapping.put("4","lightblue.gif");
        colorMapping.put("5","green.gif");
        colorMapping.put("6","speckledgreen.gif");
        colorMapping.put("7","yellow.gif");
        colorMapping.put("8","orange.gif");
        colorMapping.put("9","red.gif");
        colorMapping.put("10","white.gif");
        colorMapping.put("13","coral.gif");
        colorMapping.put("14","charcoal.gif");
        colorMapping.put("15","purple.gif");
        colorMapping.put("null","purple.gif");
        colorMapping.put("missing", "faded_gray.gif");
        colorMapping.put("invalid","notused.gif");
    }


    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String value = super.getValue(assoc);
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        coreAssoc.getNode().getSession();

        String colorImage;
        if (value == null) {
            if (isMissingTimeLapseValue(coreAssoc)) {
                value = "missing";
            } else {
                value = "null";
            }

        }
        // The lookup matches the exact string, so a value such as "5.0" or " 5" finds no entry and
        // falls back to the invalid image.
        colorImage = colorMapping.get(value);
        if (colorImage == null) {
            colorImage = colorMapping.get("invalid");
        }

        return colorImage;
    }

    private boolean isMissingTimeLapseValue(CoreAssociation coreAssoc) {
        if (isTimeMachineStarted(coreAssoc)) {
            return StateStyleUpdater.StateType.faded.getDetails().getMicroblockState(coreAssoc.getExpInfo());
        }
        return false;
    }

    private boolean isTimeMachineStarted(CoreAssociation coreAssoc) {
        // The cast requires the user session to be a WebBrowserSession; any other session type
        // throws ClassCastException here.
        WebBrowserSession session = (WebBrowserSession)coreAssoc.getNode().getSession().getUserSession();

        if (session.isTimeMachineStarted()) {
            return true;
        }
        return false;
    }

    @Override
    public void setValue(Association assoc, String value) {

    }

}

/*
 * Gives the update-request flags and the after-update callback name from the parameters held by
 * XmlPrimitiveParameters. Each value is read on the first call and cached in a field where null
 * means not yet read.
 */
package com.callazo.green.web.coreaccess.primitive;

import org.dom4j.Element;

public class XmlUpdateRequestImpl extends XmlPrimitiveParameters implements UpdateRequest {
    private Boolean showPerformance = null;
    private Boolean getValuesFromField = null;
    private Boolean updateDeferredValues = null;
    private Boolean firstUpdate = null;
    private String afterUpdateCallback = null;

    public XmlUpdateRequestImpl(Element element) {
        super(element);
    }

    /**
     * Only the exact string "true" counts; a missing parameter or a different case gives false.
     * The first answer is kept for the object's lifetime.
     */
    public boolean doesShowPerformance() {
        if(showPerformance == null)
            showPerformance = getBoolean(getParameter("showperformance"));
        return showPerformance;
    }
    private boolean getBoolean(String booleanAsString){
        return booleanAsString != null && booleanAsString.equals("true");
    }

    public boolean doesGetValuesFromField() {
        if(getValuesFromField == null)
            getValuesFromField = getBoolean(getParameter("getFieldValues"));
        return getValuesFromField;
    }

    public boolean doesUpdateDeferredValues() {
        if(updateDeferredValues == null)
            updateDeferredValues = getBoolean(getParameter("updateDeferredValues"));
        return updateDeferredValues;
    }

    public boolean doesFirstUpdate() {
        if(firstUpdate == null)
            firstUpdate = getBoolean(getParameter("firstUpdate"));
        return firstUpdate;
    }

    /**
     * If the callback parameter is absent, the field stays null and the parameter is looked up
     * again on each call.
     */
    public String getAfterUpdateCallback() {
        if(afterUpdateCallback == null)
            afterUpdateCallback = getParameter("cjAfterUpdateCallback");
        return afterUpdateCallback;
    }
}

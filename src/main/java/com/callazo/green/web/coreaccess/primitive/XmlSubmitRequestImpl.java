/*
 * Reads the submit-specific flags, audit fields and callback name from the parameters held by the
 * XML update request base, and caches each on first access. The audit-enabled flag is parsed at
 * once in the constructor and stays null when the parameter is absent, so callers can tell "not
 * sent" apart from false. processParameters returns the remaining parameter names in sorted order,
 * minus the control and audit keys.
 */
package com.callazo.green.web.coreaccess.primitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.dom4j.Element;

public class XmlSubmitRequestImpl extends XmlUpdateRequestImpl implements SubmitRequest {
    /**
     * Each cached field is null until its getter first runs.
     */
    private Boolean doCommit = null;
    private Boolean updateActionSet = null;
    /**
     * Set only in the constructor and never loaded lazily, so null here means the request carried
     * no auditenabled parameter.
     */
    private Boolean auditEnabled = null;
    private String auditReason = null;
    private String auditString = null;
    private String auditDetails = null;
    private String afterSubmitCallback = null;
    private String auditPassword = null;

    public XmlSubmitRequestImpl(Element element) {
        super(element);
        String enabledStr = getParameter("auditenabled");
        if(enabledStr != null){
            auditEnabled = getBoolean(enabledStr);
        }
    }

    /**
     * The first result is kept for the life of the object, so later changes to the parameter are
     * not seen.
     */
    public boolean doesDoCommit() {
        if(doCommit == null)
            doCommit = getBoolean(getParameter("cjDoCommit"));
        return doCommit;
    }

    public boolean doesUpdateActionSet() {
        if(updateActionSet == null)
            updateActionSet = getBoolean(getParameter("updateActionSet"));
        return updateActionSet;
    }

    public Boolean doesAuditEnabled(){
        return auditEnabled;
    }
    /**
     * Case-sensitive: only the exact string "true" gives true, so "True", "1" and null all give
     * false.
     */
    private boolean getBoolean(String booleanAsString){
        return booleanAsString != null && booleanAsString.equals("true");
    }

    /**
     * An absent parameter leaves the field null, so the lookup repeats on every call. Reason,
     * callback and password go through getInternationalParameter, while the audit log and details
     * use getParameter.
     */
    public String getAuditReason() {
        if (auditReason == null)
            auditReason = getInternationalParameter("auditreason");
        return auditReason;
    }

    public String getAfterSubmitCallback() {
        if (afterSubmitCallback == null)
            afterSubmitCallback = getInternationalParameter("cjAfterSubmitCallback");
        return afterSubmitCallback;
    }

    public String getAuditString() {
        if (auditString == null)
            auditString = getParameter("auditlog");
        return auditString;
    }

    public String getAuditDetails() {
        if (auditDetails == null)
            auditDetails = getParameter("auditdetails");
        return auditDetails;
    }

    /**
     * Filters out the twelve keys listed below and sorts the rest in natural String order, with
     * upper case before lower case. For example, names {"b", "auditlog", "A"} give ["A", "b"].
     */
    public List<String> processParameters() {
        Enumeration<String> en = getParameterNames();
        ArrayList<String> sortedParams = new ArrayList<String>();
        while (en.hasMoreElements()) {
            String param = en.nextElement();
            // Keys that the parent class reads, such as showperformance, firstUpdate and
            // cjAfterUpdateCallback, are not in this list, so they come back with the other names.
            if (param.equals("wbs")
                    || param.equals("cjDoCommit")
                    || param.equals("cjGetChangesFromCore")
                    || param.equals("getFieldValues")
                    || param.equals("updateDeferredValues")
                    || param.equals("auditlog")
                    || param.equals("auditenabled")
                    || param.equals("auditdetails")
                    || param.equals("auditreason")
                    || param.equals("auditpassword")
                    || param.equals("updateActionSet")
                    || param.equals("cjAfterSubmitCallback")) {
                continue;
            }
            sortedParams.add(param);
        }

        // Sorting makes the order the same whatever order the enumeration gives.
        Collections.sort(sortedParams);

        return sortedParams;
    }

    public String getAuditPassword() {
        if (auditPassword == null)
            auditPassword = getInternationalParameter("auditpassword");
        return auditPassword;
    }
}

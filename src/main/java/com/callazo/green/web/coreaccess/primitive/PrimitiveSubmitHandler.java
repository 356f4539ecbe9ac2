package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.ContentSubmitManager;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.AuditPasswordValidationValueBinder;
import com.callazo.green.web.servlets.lvl5.util.JscriptClearChangedFlag;
import com.callazo.green.web.servlets.lvl5.util.JscriptMarkInvalidFlag;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class PrimitiveSubmitHandler {
    private static final CJTrace trace = new CJTrace(PrimitiveSubmitHandler.class);

    SubmitRequest req;

    public PrimitiveSubmitHandler(SubmitRequest req) {
        setReq(req);
    }

    public void setReq(SubmitRequest req) {
        this.req = req;
    }

    /**
     * Checks run in a fixed order and each early exit sends exactly one client outcome. Deleted or
     * reloaded location comes first, then busy network, then field readiness, then reason prompt,
     * then password, then audit, set, validate and commit. Nothing is written to the binder before
     * the reason prompt.
     */
    public void submitValues(ContentSubmitManager submitManager, ContentUpdateManager updateManager, UserSession userSession, JscriptMsgList list) {
        // location has been deleted?
        if (updateManager.isLocationDeleted()) {
            list.addItem(new JscriptSimple("frameManager.locationDeleted();"));
            return;
        }

        if (updateManager.isLocationReloaded()) {
            list.addItem(new JscriptSimple("frameManager.locationReloaded();"));
            return;
        }

        // A busy network rejects the whole submit before any parameter is read, so no value
        // reaches the binder.
        if (isTooBusyToAcceptChanges()) {
            PropertyResource pr = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");
            list.addItem(new JscriptSimple("frameManager.postInvalid(false);"));
            list.addItem(new JscriptSimple("alert('" + CJIO.js(pr.lookup("System_Changes_in_Progress")) + "');"));
            return;
        }

        // Parsed once here and reused for the readiness, reason, set and validate steps, so all of
        // them see the same ids.
        final List<String> parameterList = req.processParameters();

        final ArrayList<String> invalids = new ArrayList<String>();
        // All or nothing: one field that is not ready rejects every field, with the same alert as
        // the busy case.
        if(!isFieldReadyForChanges(parameterList, submitManager)) {
            PropertyResource pr = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");
            
            list.addItem(new JscriptSimple("frameManager.postInvalid(false);"));
            list.addItem(new JscriptSimple("alert('" + CJIO.js(pr.lookup("System_Changes_in_Progress")) + "');"));
            return;
        }

        // Do we need to ask for a reason?
        if(req.doesDoCommit() && requiresChangeReason(parameterList, submitManager, req.getAuditReason())) {
            promptUserForChangeReason(list);
        }else{
          // Validate password
            if (req.doesDoCommit()) {
                // The password is only checked when both reason and password are non-blank.
                // Otherwise this step is skipped and the audit log is still written.
                if (req.getAuditReason() != null && req.getAuditPassword() != null && req.getAuditReason().trim().length() > 0 && req.getAuditPassword().trim().length() > 0) {
                    AuditPasswordValidationValueBinder auditPasswordValidationValueBinder = new AuditPasswordValidationValueBinder();
                    ValidationDetails validationDetails = auditPasswordValidationValueBinder.validatePassword(userSession.getOperator().getLoginName(), req.getAuditPassword(), userSession);
                    if (validationDetails.getFailureActions(userSession).size() > 0) {
                        for (JscriptMsg jscriptMsg : validationDetails.getFailureActions(userSession)) {
                            list.addItem(jscriptMsg);
                        }
                        return;
                    }
                }

                // Log whatever stuff we get
                logAuditLogInfo(userSession, submitManager, req.getAuditReason());
            }

            // Update the values in the binder
            setValues(parameterList, req, submitManager);

            // validate all of them
            if (validate(userSession, parameterList, req, submitManager, req.doesDoCommit(), list, invalids)) {
                // commit the values
                if (req.doesDoCommit()) {
                    // Reached only when every field validated. A single failure means commit is
                    // never called.
                    submitManager.commit();
                    if (trace.general)
                        trace.info("Changes commited");
                }

                // get all of the changes
                getChanges(updateManager, list);

                // Are these simply posted changes?
                if(req.doesDoCommit())
                    list.addItem(new JscriptSimple("frameManager.postComplete();"));

                // The callback text is sent as raw script, with nothing appended.
                if(req.getAfterSubmitCallback() != null)
                    list.addItem(new JscriptSimple(req.getAfterSubmitCallback()));
            } else {
                // get all of the changes
                getChanges(updateManager, list);

                // Validation can fail with an empty invalids list, for example when an association
                // is missing. Then only postInvalid is sent, without the error dialog.
                list.addItem(new JscriptSimple("frameManager.postInvalid();"));
                if (invalids.size() > 0) {
                    // Messages are joined with newlines, e.g. ["a","b"] becomes "a\nb", then
                    // escaped by CJIO.js before going inside the quoted script.
                    final StringBuffer errorList = new StringBuffer();
                    Iterator errorIter = invalids.iterator();
                    while (errorIter.hasNext()) {
                        if (errorList.length() > 0)
                            errorList.append("\n");
                        errorList.append((String) errorIter.next());
                    }

                    list.addItem(new JscriptSimple("main.DisplayError.coreError('" + CJIO.js(ErrorNumber.numberToText(3045)) + "', '" + CJIO.js(errorList.toString()) + "', false)"));
                }
            }
        }
    }

    /**
     * Determines if the system is too busy to accept changes at the moment.  This is the case when the network is busy and either
     * the product restricts inputs during downloads ({@link CoreProduct#doesRestrictInputDuringDownload()}) or RNet is in use.
     *
     * @return <code>true</code> if this change should be rejected otherwise <code>false</code>.
     */
    protected boolean isTooBusyToAcceptChanges() {
        // NetworkStatus is only queried when one of the two product conditions holds.
        return (CoreProduct.doesRestrictInputDuringDownload() || DiscoveryUtility.isUsingRnet()) && new NetworkStatus().isAnythingBusy();
    }

    /**
     * Validates all of the parameters contained in the params list returning whether or not there was a successful validation.
     *
     * @param userSession The user session for which we will perform the validation
     * @param params The list of parameters to validate
     * @param req The request that contains the parameter details
     * @param submitManager The prepared set of associations
     * @param doCommit If specified the changed flag of each successfully validated field is cleared
     * @param list The list that will collect the set of failure action messages
     * @param invalidMessage The associated message for the list of exceptions or invalids that occurred.  One entry will be created for each problem
     * discovered.
     * @return <code>true</code> if there were no exceptions or invalids identified during the validation
     */
    private boolean validate(UserSession userSession, List params, ParameterRequest req, ContentSubmitManager submitManager, boolean doCommit, JscriptMsgList list, List<String> invalidMessage) {
        // Does not stop at the first failure, so every field gets its invalid mark and every
        // failure message is collected.
        boolean retVal = true;
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            String value = req.getInternationalParameter(id);

            // A missing association fails validation but adds no message to invalidMessage.
            if(! submitManager.hasAssociation(id)) {
                trace.error("Cannot validate value=" + value + " for id =" + id + "\", could not find the association\n");
                retVal = false;
                continue;
            }

            try {
                if(trace.verbose) trace.info("Validating value=" + value + " for id =" + id);
                final ValidationDetails validationDetails = submitManager.validate(id, value);
                if (validationDetails.isFailure()) {
                    if (validationDetails.hasFailureMessage()) {
                        invalidMessage.add(validationDetails.createFailureMessage(userSession));
                    }

                    for (JscriptMsg jscriptMsg : validationDetails.getFailureActions(userSession)) {
                        list.addItem(jscriptMsg);
                    }

                    // Only a field that succeeded on commit gets its changed flag cleared.
                    retVal = false; // failed to validate
                } else if (doCommit) {
                    list.addItem(new JscriptClearChangedFlag(id)); // clear id's change status
                }
                // Sent for both outcomes so the client can clear a previous invalid mark.
                list.addItem(new JscriptMarkInvalidFlag(id, validationDetails.isInvalid()));
            } catch (Exception ex) {
                // An exception adds the bare id as the message.
                invalidMessage.add(id);
                trace.error("Cannot validate value=" + value + " for id =" + id + "\"\n", ex);
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Verifies that all of the associations represented by the supplied set of parameters is ready to accept a write operation.
     *
     * @param params The set of parameters for which we need to validate that the underlying associations are ready to accept changes
     * @param submitManager The manager containing the association details
     * @return <code>true</code> if all of the association(s) associated to the parameters are ready to accept changes otherwise <code>false</code>.
     */
    private boolean isFieldReadyForChanges(List params, ContentSubmitManager submitManager) {
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();

            // Is the field initialized and ready to accept changes from the client at the moment?
            if(! submitManager.isFieldValueReadyForChange(id))
                return false;
        }
        
        return true;
    }

    /**
     * Sets all of the parameters contained in the params lists
     *
     * @param params The list of parameters to set
     * @param req The request that contains the parameter details
     * @param submitManager The prepared set of associations
     */
    private void setValues(List params, ParameterRequest req, ContentSubmitManager submitManager) {
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            String value = req.getInternationalParameter(id);
            // A failing setValue is only traced, so the remaining fields are still set; the
            // validate step reports the problem.
            try {
                if(trace.verbose) trace.info("Setting id=" + id + " to value=" + value);
                submitManager.setValue(id, value);
            } catch (Exception ex) {
                trace.error("Cannot set id=\"" + id + "\" to value \"" + value + "\"\n" + ex);
            }
        }
    }

    private void getChanges(ContentUpdateManager update, JscriptMsgList list) {
        // SubmitRequest extends UpdateRequest, so the submit request drives which changes are
        // collected. The returned count is ignored.
        new PrimitiveUpdateHandler(req).getChangesFromCore(update, list);
        if(req.doesUpdateActionSet() && update.isActionSetChanged()) {
            list.addItem(new JscriptSimple("frameManager.messageManager.requestActionSetUpdate();"));
        }
        // Always sent last so the client's busy state is cleared on both the valid and invalid
        // paths.
        list.addItem(new JscriptSimple("main.setActBusy(false);"));
    }

    private void logAuditLogInfo(UserSession userSession, ContentSubmitManager submitManager, String reason){
        //set the audit enabled accordingly
        final Boolean auditEnabled = req.doesAuditEnabled();
        // Null leaves the manager's audit setting untouched; true or false overrides it.
        if(auditEnabled != null)
            submitManager.setAuditEnabled(auditEnabled);
        //whether set to true/false or not set at all (meaning it leaves the property untouched)
        if(req.getAuditString() != null && !"".equals(req.getAuditString())){
            // With details, the entry gets the '|'-split list; without them, a plain entry is made
            // with a null reason turned into "".
            if(req.getAuditDetails() != null && !"".equals(req.getAuditDetails()))
                submitManager.createAuditLogEntry(userSession, req.getAuditString(), getDetailsList(req.getAuditDetails()), reason);
            else
                submitManager.createAuditLog(userSession, req.getAuditString(), reason != null ? reason : "");
        }
    }

    private List<String> getDetailsList(String auditDetails){
        List<String> list = new ArrayList<String>();
        if(auditDetails != null && !"".equals(auditDetails)){
            // StringTokenizer drops empty tokens: "a||b|" gives ["a","b"].
            StringTokenizer tokens = new StringTokenizer(auditDetails, "|");
            try{
                int n = tokens.countTokens();
                for(int i = 0; i < n; i++)
                    list.add(tokens.nextToken());
            }
            catch(NoSuchElementException ex){
                if(trace.general)
                    trace.error("String token not found! Exception: " + ex);
            }
            return list;
        }
        return list;
    }

    /**
     * Factory method for requesting a change reason from the user.
     *
     * @param list The list for which this message will be contained.
     */
    protected void promptUserForChangeReason(JscriptMsgList list) {
        list.addItem(new JscriptSimple("window.promptAndRepost();"));
    }

    /**
     * Determines if this change will require a reason for change.
     *
     * @param submitManager The manager containing the set of associations that defined the set of change fields.
     * @param reason The reason for this change.  If not null then no further reason is required.
     * @param params The set of parameters that represent the changed field.
     *
     * @return <code>true</code> if this change does require a reason otherwise <code>false</code>.
     */
    protected boolean requiresChangeReason(List<String> params, ContentSubmitManager submitManager, String reason) {
        // Any non-null reason, even an empty one, counts as supplied. Prompting only happens with
        // security domains on and at least one field that requires a reason.
        if(reason == null && CoreProduct.doesSecurityDomains()) {
            for(String id : params) {
                if(submitManager.requiresChangeReason(id))
                    return true;
            }
        }

        return false;
    }
}

/*
 * Update request plus submit options: whether to commit, audit settings and password, a
 * post-submit script, and the parameter ids to set and validate; a null audit-enabled flag leaves
 * the manager's setting unchanged.
 */
package com.callazo.green.web.coreaccess.primitive;

import java.util.List;

public interface SubmitRequest extends UpdateRequest {
    public boolean doesDoCommit();

    public boolean doesUpdateActionSet();

    public Boolean doesAuditEnabled();

    public String getAuditReason();

    public String getAuditString();

    public String getAuditDetails();

    public String getAfterSubmitCallback();

    public List<String> processParameters();

    public String getAuditPassword();
}

package com.callazo.green.web.coreaccess;

/**
 * Accepts submitted field values by JSP id, checks them, and commits them. Callers check readiness
 * and change-reason needs before committing.
 */
public abstract interface ContentSubmitManager extends ContentAuditManager
{
    /**
     * Check to see if the value for the input is required prior to commit
     * @param id the JSP id for the association to check
     * @return true if the value is ready to be changed
     */
    public abstract boolean isFieldValueReadyForChange(String id);

    /**
     * Check to see if the value for the input requires a change reason
     * @param id the JSP id for the association to check
     * @return true if the change reason is required
     */
    public abstract boolean requiresChangeReason(String id);

    /**
     * Check to see if the value for the input corresponds to a managed association
     * @param id the JSP id for the association to check
     * @return true if an association exists
     */
    public abstract boolean hasAssociation(String id);


    public abstract void setValue(String id, String valueStr);

    public abstract ValidationDetails validate(String id, String valueStr);

    public abstract void commit();

}

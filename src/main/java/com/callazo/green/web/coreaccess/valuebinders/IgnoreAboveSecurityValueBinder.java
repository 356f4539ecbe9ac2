package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.security.SecurityDomainHandler;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

/**
 * This class is used to set the Ignore Above Security value because we need to do some security checking
 * every time it changes.
 */
public class IgnoreAboveSecurityValueBinder extends PrimitiveValueBinder
{
    private static final CJTrace trace = new CJTrace(IgnoreAboveSecurityValueBinder.class);

    /**
     * Sets the value of the ignore above security. Then calls the security domain handler to make sure everything is
     * happy.
     * @param assoc Association that is being set
     * @param value New value
     */
    @Override
    public void setValue(Association assoc, String value)
    {
        // The cast runs before the write, so a non-core association fails before any value is
        // stored.
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        super.setValue(assoc, value);
        if (trace.verbose)
            trace.info("Fixing security as a result of changing ignoreAboveSecurity at "+coreAssoc.getNode().getPath());
        PrimitiveAssociator associator = ((WebBrowserSession) coreAssoc.getNode().getSession().getUserSession()).getAssociator();
        SecurityDomainHandler handler = new SecurityDomainHandler(associator);
        try {
            // Security must be recomputed after the write because the stored value changes how
            // security domains apply. A handler failure is only printed, so the write stays in
            // place even if the fix-up fails.
            handler.handlePostChanges(null);
        } catch (AbstractDatasourcePrePostHandlerException e) {
            // Can't throw exception here :(
            e.printStackTrace();
        }
    }

}

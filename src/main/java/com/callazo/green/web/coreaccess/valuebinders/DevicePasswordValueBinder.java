/*
 * Checks a device password against the site password policy and, when it passes, stores it on the
 * password node and asks the parent site node to update the device password. setValue records its
 * validation outcome in result, and validate then returns that recorded outcome instead of
 * checking again, so the setting and validation steps share one verdict. Both paths take the
 * password node's parent as the site.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.data.SitePasswordValidator;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates device passwords against the password policy, sets the value and
 * updates the device password on the site.
 */
public class DevicePasswordValueBinder extends PrimitiveValueBinder
{
    private static final CJTrace trace = new CJTrace(DevicePasswordValueBinder.class);
    /**
     * Outcome of the last setValue; null until setValue runs, after which validate returns it
     * unchanged.
     */
    private ValidationDetails result;

    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        if (result != null)
        {
            return result;
        }
        return validatePassword(assoc, value);
    }

    private ValidationDetails validatePassword(Association assoc, String value)
    {
        // With the policy disabled, any value is reported as valid.
        if (PasswordPolicyManager.getInstance().isPasswordPolicyEnabled())
        {
            try
            {
                CoreAssociation devicePasswordAssoc = (CoreAssociation) assoc;
                CoreNode passwordNode = devicePasswordAssoc.getNode();
                CoreNode siteNode = passwordNode.getParent();
                SitePasswordValidator.validatePassword(siteNode, value);

            }
            catch (CJException e)
            {
                // A policy failure carries no field message; instead the client is given a script
                // action that shows the password policy.
                List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();
                failureActions.add(new JscriptSimple("window.showPwdPolicy();"));
                if(trace.general)
                {
                    trace.error(e.getMessage());
                }
                return new ValidationDetails(failureActions);
            }
        }
        return ValidationDetails.VALID;
    }

    @Override
    public void setValue(Association assoc, String value)
    {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        try
        {
            result = validatePassword(assoc, value);
            // Identity comparison works because validatePassword returns the shared VALID constant
            // on success.
            if (result == ValidationDetails.VALID)
            {
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
                PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
                CoreSiteNode site = (CoreSiteNode) primAssoc.getNode().getParent();
                site.updateDevicePassword();
            }
        }
        catch (CJDataValueException e)
        {
            // A failed write records a result with an empty action list, and validate returns that
            // result from then on.
            result = new ValidationDetails(new ArrayList<JscriptMsg>());
            trace.error("Attribute named " + coreAssoc.getAttribute().getKey() +
                    " value not set for node at " + coreAssoc.getNode().getPath());
        }
    }

}

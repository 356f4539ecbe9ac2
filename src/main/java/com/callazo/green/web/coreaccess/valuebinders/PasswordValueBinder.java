package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Binds an operator's password attribute. Reads never expose the stored value, and writes happen
 * only after the password policy accepts the new value.
 */
public class PasswordValueBinder extends ValueBinder
{
    private static final CJTrace trace = new CJTrace(PasswordValueBinder.class);
    private int errorNumber;
    private ValidationDetails result;
    private String resultValue;

    public PasswordValueBinder()
    {
        super();
    }

    // returns empty string because we don't actually want to return an operator's
    // password.
    @Override
	@SuppressWarnings({ "RedundantThrows" })
    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        return "";		// we don't actually want to return an operator's password!
    }


    @Override
    @SuppressWarnings({ "RedundantThrows" })
    public void setValue(Association assoc, String value)
    {
        // Clears the outcome of any earlier write, so validate() never reuses a stale result if
        // this call throws before validating.
        result = null;
        resultValue = value;
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        try
        {
            // The outcome is kept in a field so a later validate() call can report it without
            // checking the policy a second time.
            result = validatePassword(assoc, value);
            if (result == ValidationDetails.VALID) {
                // only set the password if it's valid.
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
            }
        }
        catch (CJDataValueException e)
        {
            trace.error("Attribute named " + coreAssoc.getAttribute().getKey() + " value not set for node at " + coreAssoc.getNode().getFullPath());
            result = new ValidationDetails(e.getErrorNumber(), new String[] {value});
        }
    }

    /**
     * This method validates a password if the password policies are enabled.
     *
     * @param assoc
     * @param value the password being validated
     * @return a details with an error message is the password is invalid, one with VALID for its type if valid
     */
    @Override
	public ValidationDetails validate(Association assoc, String value)
    {
        // The association's node is the password node, and its parent is the operator node.
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        CoreNode operatorNode = cAssoc.getNode().getParent();
        // An installer-password failure takes priority over any stored or fresh policy result.
        ValidationDetails installerResult = validateIvuInstallerPassword(operatorNode);
        if (installerResult != ValidationDetails.VALID) {
            return installerResult;
        }

        // A result cached by setValue for this same value is reported, so the outcome matches the
        // write that was attempted; any other value is checked afresh.
        if (result != null && Objects.equals(value, resultValue)) {
            return result;
        } else {
            return validatePassword(assoc, value);
        }
    }

    private ValidationDetails validatePassword(Association assoc, String value) {
        // make sure the password is valid
        if(PasswordPolicyManager.getInstance().isPasswordPolicyEnabled())
        {
            try
            {
                CoreNode passwordNode = ((CoreAssociation)assoc).getNode();
                CoreNode operatorNode = passwordNode.getParent();
                // Single sign-on operators and operators whose operator_exempt child reads "false"
                // in any case skip the policy check. Any other exempt value also skips it.
                if (Operator.getSignInModeFromNode(operatorNode) != Operator.SignInMode.SINGLE_SIGN_ON &&
                    operatorNode.getExpectedChild("operator_exempt").getValueString().equalsIgnoreCase("false"))
                {
                    String loginName = operatorNode.getAttribute(CoreNode.KEY);
                    Operator oper = passwordNode.getSession().getOperator();
                    // This call signals a policy violation by throwing a CJException. A normal
                    // return means the password is accepted.
                    PasswordPolicyManager.getInstance().validatePassword(operatorNode, loginName, value, oper.isAdministrator());
                }
            }
            catch (CJException e)
            {
                // When the policy is disabled, control falls through to VALID.
                return generateError(((CoreAssociation) assoc).getNode().getSession().getUserSession(), value, e);
            }
        }
        return ValidationDetails.VALID;
    }

    /**
     * Builds a failure result that runs two browser actions: first the policy panel opens, then
     * the localized error text is shown.
     */
    ValidationDetails generateError(UserSession us, String value, CJException e) {
        List<JscriptMsg> failureActions = new ArrayList<>();
        failureActions.add(new JscriptSimple("window.showPwdPolicy();"));

        String message = new ValidationDetails(e.getErrorNumber(), new String[] {value}).createFailureMessage(us);
        // CJIO.js escapes the message so it can sit inside the single-quoted JavaScript string
        // literal.
        failureActions.add(new JscriptSimple("window.showInvalidPasswordMessage('" + CJIO.js(message) + "');"));

        return new ValidationDetails(failureActions);
    }

    public boolean canWrite(boolean canWriteFlag)
    {
        return canWriteFlag;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}

/*
 * Checks an operator password against a login name and turns the numeric result into either a
 * valid result or a list of browser script actions to run on failure.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.SimpleConverter;

import java.util.ArrayList;
import java.util.List;

public class AuditPasswordValidationValueBinder extends PasswordValidationAgainstLoginName {
    public static final String LOCKED_OUT_TEXT = "locked_out";

    /**
     * This text is embedded in a single-quoted script string, so it must contain no single quote.
     */
    public static final String INVALID_PASSWORD_TEXT = "Operator authentication failed. Invalid password.";

    public ValidationDetails validatePassword(String loginName, String password, UserSession wbs)
    {
        SimpleConverter converter = new SimpleConverter();
        // The password is passed through SimpleConverter.revert before it is validated.
        int errorNumber = validatePasswordAgainstLoginName(loginName, converter.revert(password));

        // 1030 means the password was validated successfully
        if (errorNumber==1030)
        {
            return ValidationDetails.VALID;
        }
        else
        {
            List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();
            // Only 1017 keeps the session: it shows the invalid-password alert and asks for the
            // credentials again. 1021 and every other code except 1030 log the user out with the
            // locked_out reason.
            if (errorNumber==1017)
            {
                failureActions.add(new JscriptSimple("alert('" + INVALID_PASSWORD_TEXT + "');"));
                failureActions.add(new JscriptSimple("window.promptAndRepost();"));                // initiates the reinput of the login credentials
            }
            else if (errorNumber==1021)
            {
                failureActions.add(new JscriptSimple("main.performLogout('" + LOCKED_OUT_TEXT + "','logout',null);"));
            }
            else // call logout for most all other errors
            {
                failureActions.add(new JscriptSimple("main.performLogout('" + LOCKED_OUT_TEXT + "','logout',null);"));
            }
            return new ValidationDetails(failureActions);
        }
    }

}

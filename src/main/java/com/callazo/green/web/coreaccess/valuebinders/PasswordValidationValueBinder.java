/*
 * Validates a typed password for the operator of the association node's session. The login name
 * comes from the session, not from the value. The parent's numeric check supplies the error
 * number, and anything other than 1030 becomes one browser script, chosen by the same three-way
 * mapping as generateError.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

public class PasswordValidationValueBinder extends PasswordValidationAgainstLoginName 
{
	private int errorNumber;

	@Override
	public String getValue(Association assoc) 
	{
		return "";
	}

	@Override
	public void setValue(Association assoc, String value)
	{
	}

	@Override
	public ValidationDetails validate(Association assoc, String value)
	{
		errorNumber = -1;
		CoreAssociation realAssoc = (CoreAssociation) assoc;
		// The operator and user session both come from the association node's session, so the
		// association must be a CoreAssociation.
		Operator operator = realAssoc.getNode().getSession().getOperator();

		return validatePassword(operator.getLoginName(), value,
				realAssoc.getNode().getSession().getUserSession());
	}

	private ValidationDetails validatePassword(String loginName, String password, UserSession us) {
		int errorNumber = validatePasswordAgainstLoginName(loginName, password);
		
		// 1030 is the number the parent returns when both checks complete, so it alone yields
		// VALID.
		if (errorNumber == 1030) {
			return ValidationDetails.VALID;
		}
		
		List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();
		// 1021 adds a logout script and 1017 adds showInvalidPassword. Any other number creates a
		// message from the number with the password as its argument, escaped for a single-quoted
		// script string.
		if ( errorNumber == 1021 )
		{
			failureActions.add(new JscriptSimple("frameManager.performLogout('locked_out');"));
		}
		else if (errorNumber == 1017)
		{
			failureActions.add(new JscriptSimple("window.showInvalidPassword();"));
		}
		else
		{
			ValidationDetails details = new ValidationDetails(errorNumber, new String[]{password});
			String message = details.createFailureMessage( us );
			failureActions.add(new JscriptSimple("window.showInvalidPasswordMessage('" + CJIO.js(message) + "');"));
		}

		return new ValidationDetails(failureActions);
	}
	
	public int getErrorNumber() {
		return errorNumber;
	}
}

/*
 * Checks a password against a login name, first the lockout check and then the password itself,
 * and reports failures as browser scripts for the client. getValue always returns an empty string
 * and setValue does nothing, so this binder only validates. Subclasses use either the numeric
 * variant or the variant that returns ValidationDetails.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

public class PasswordValidationAgainstLoginName  extends ValueBinder 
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

	/**
	 * Returns 1030 when both calls complete, and otherwise returns the thrown CJException's error
	 * number, so callers compare against 1030. A null password throws NullPointerException, which
	 * is not caught here.
	 */
	protected int validatePasswordAgainstLoginName(String loginName, String password) {
		try {
			Operator.assertNotLockedOut(loginName);
			Operator.validateOperator(loginName, password.toCharArray(), null);
        	return 1030;
		} catch (CJException cje) {
			return cje.getErrorNumber();
		}
	}
	
	/**
	 * Validates through the operator object found by login name rather than validateOperator, and
	 * maps any CJException through generateError.
	 */
	protected ValidationDetails validatePasswordAgainstLoginName(String loginName, String password, UserSession us) {
		try {
			Operator.assertNotLockedOut(loginName);
			Operator.getOperator(loginName).validatePassword(password.toCharArray(), null);
		} catch (CJException cje) {
			return generateError(password, us, cje);
		}
		return ValidationDetails.VALID;
	}

	ValidationDetails generateError(String password, UserSession us,
			CJException cje) {
		List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();

		// Error 1021 yields a logout script and 1017 yields showInvalidPassword. Any other number
		// builds a localized message with the password as its argument, escaped by CJIO.js before
		// being placed inside single quotes.
		if ( cje.getErrorNumber() == 1021)
		{
			failureActions.add(new JscriptSimple("frameManager.performLogout('locked_out');"));
		}
		else if (cje.getErrorNumber() == 1017)
		{
			failureActions.add(new JscriptSimple("window.showInvalidPassword();"));
		}
		else
		{
			ValidationDetails details = new ValidationDetails(cje.getErrorNumber(), new String[]{password});
			String message = details.createFailureMessage( us );
			failureActions.add(new JscriptSimple("window.showInvalidPasswordMessage('" + CJIO.js(message) + "');"));
		}

		return new ValidationDetails(failureActions);
	}

}

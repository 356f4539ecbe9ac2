/*
 * Checks a user name and password against core operator records and turns a match into a
 * WebOperator, mapping each failure to a ValidationException subtype; the nested WebProvider adds
 * request hooks that do nothing.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicCoreOperatorProvider {
	@NotNull
	public WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException {
		// Failures are delayed by default; the flag is cleared only around validatePassword, so a
		// CJException from that call is not delayed here, while sign-in mode and policy failures
		// are.
		boolean doDelayOnFailure = true;

		try {
			Operator.assertNotLockedOut(username);

			Operator coreOperator = Operator.getOperator(username);
			// Only operators with LOCAL sign-in mode may use this check; others fail through the
			// CJException handler below.
			if(coreOperator.getSignInMode() != Operator.SignInMode.LOCAL)
				throw new CJException("Operator '" + username + "' is not designated for 'Local' sign on mode");
			doDelayOnFailure = false;
			coreOperator.validatePassword(password, host);
			doDelayOnFailure = true;
			// Policy is checked only after the password matched, and a CJException from it gets
			// the delay.
			coreOperator.validatePasswordAgainstPolicy(password);
			return WebOperatorFactory.createFromCoreOperator(coreOperator);
		} catch (CoreNotFoundException e) {
			// An unknown user name gives the same InvalidCredentialsException as a wrong password,
			// without a delay.
			throw new InvalidCredentialsException();
		} catch (PasswordPolicyException.LockedOut e) {
			// A lockout is delayed, then its attempt limit, start time and duration are passed on
			// to the caller.
			PolicyUtils.delayFailedAttempt();
			throw new ExcessiveAttemptsException(e.getAttemptLimit(), e.getLockoutStartTime(), e.getLockoutDuration());
		} catch (CJException e) {
			if (doDelayOnFailure){
				PolicyUtils.delayFailedAttempt();
			}

			// Error number 1017 is reported as invalid credentials rather than as a general
			// validation failure.
			if (e.getErrorNumber() == 1017) {
				throw new InvalidCredentialsException();
			}
			throw new ValidationException(e);
		}
	}

	/**
	 * login returns null and the other two hooks do nothing; validate is inherited from the outer
	 * class.
	 */
	public static class WebProvider extends BasicCoreOperatorProvider implements WebOperatorProvider {
		@Override
		public @Nullable WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws ValidationException, IOException, ServletException {
			// The request and response objects are ignored in our implementation.
			return null;
		}

		@Override
		public void loginError(@NotNull ValidationException error, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
			// The request and response objects are ignored in our implementation.
		}

		@Override
		public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
			// The request and response objects are ignored in our implementation.
		}
	}
}
